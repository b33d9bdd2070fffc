/*
 * Supplies a home screen collection widget with rows drawn as bitmaps, one per alarm.
 * onGetViewFactory and the factory's onDataSetChanged both call refreshWidget. It reads the widget
 * id and alarm filter from the intent, claims the shared ClockWidgetProvider.drawer through its
 * busy flag, collects up to 13 alarm ids and rebuilds the rows list. getViewAt claims the same
 * drawer to render one row's name and time bitmaps. Once a call has claimed the flag it clears it
 * before returning, even after a caught exception; a wait longer than 10 seconds returns without
 * drawing.
 */
package com.JalvaLia;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import kotlin.jvm.internal.Intrinsics;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Builds the rows of a collection widget from the alarm list. The inner factory reads the same
 * rows list.
 */
public final class Widget_Service extends RemoteViewsService {
    /**
     * Taken from the intent's appWidgetId extra, 0 when that key is absent; it seeds every bitmap
     * id this widget draws.
     */
    private int widgetId;
    /**
     * Start of the current wait for the drawer. Both wait loops measure their 10 second timeout
     * from it, and refreshWidget and getViewAt each overwrite it.
     */
    private long lastRequestTime;
    /**
     * Views filled by the latest build; refreshWidget and getViewAt each replace it with a new
     * instance.
     */
    private RemoteViews remoteViews;
    /**
     * Alarm id at which the row list starts; -1 means start at the first alarm. It changes only
     * when the intent carries extras.
     */
    private int alarmFilterId = -1;
    /**
     * Rows shown by the widget. refreshWidget rebuilds the list, and the factory reads it by
     * position for getCount and getViewAt.
     */
    private final ArrayList<AlarmRow> rows = new ArrayList<AlarmRow>();

    /**
     * Static bridges the inner factory uses to reach the private refresh and the rows list.
     */
    public static final void refreshWidgetFromService(Widget_Service service, Context context, Intent intent) {
        service.refreshWidget(context, intent);
    }

    public static final ArrayList<AlarmRow> getRows(Widget_Service service) {
        return service.rows;
    }

    public final int getWidgetId() {
        return this.widgetId;
    }

    public final long getLastRequestTime() {
        return this.lastRequestTime;
    }

    public final RemoteViews getRemoteViews() {
        return this.remoteViews;
    }

    public final void setLastRequestTime(long val) {
        this.lastRequestTime = val;
    }

    public final void setRemoteViews(RemoteViews val) {
        this.remoteViews = val;
    }

    @Override
    public RemoteViewsService.RemoteViewsFactory onGetViewFactory(Intent intent) {
        // Rows are refreshed before the factory is handed out, so getCount has data when the host
        // first asks; the factory keeps the application context and intent for later refreshes.
        Intrinsics.checkNotNull(intent);
        this.refreshWidget(this, intent);
        Context applicationContext = this.getApplicationContext();
        Intrinsics.checkNotNullExpressionValue(applicationContext, "this.applicationContext");
        return new WidgetFactory(applicationContext, intent);
    }

    @SuppressLint({"ResourceType"})
    private final void refreshWidget(Context context, Intent intent) {
        // Without extras, the previous widget id and filter stay in force.
        if (intent.getExtras() != null) {
            Bundle extras = intent.getExtras();
            Intrinsics.checkNotNull(extras);
            this.widgetId = extras.getInt("appWidgetId", 0);
            this.alarmFilterId = DateAlarm.instance.getAlarmFilter(this.widgetId);
        }

        // This timestamp is the start point for the wait below.
        this.lastRequestTime = System.currentTimeMillis();

        // wait up to 10 seconds for the drawer to become free, then claim it
        while (true) {
            ClockWidgetProvider.WidgetDrawer drawer = ClockWidgetProvider.drawer;
            // The check and the set happen as one step under the drawer's lock, as in getViewAt,
            // so two callers can't both take the flag.
            synchronized (drawer) {
                if (!drawer.isBusy()) {
                    drawer.setBusy(true);
                    break;
                }
            }

            // On timeout the drawer is still another caller's, so the previous rows stay.
            long elapsed = System.currentTimeMillis() - this.lastRequestTime;
            if (elapsed > 10000) {
                return;
            }
        }

        // The old views are emptied and then replaced by a new instance with the same layout.
        if (this.remoteViews != null) {
            this.remoteViews.removeAllViews(R.layout.ingredients_adapter_layout);
        }

        this.remoteViews = new RemoteViews(context.getPackageName(), R.layout.ingredients_adapter_layout);

        try {
            // The drawer's id list is shared state; it is cleared and refilled only while this
            // call holds the busy flag.
            ClockWidgetProvider.drawer.getIds().clear();
            Iterator<DateAlarm.AlarmItem> alarmIterator = DateAlarm.instance.getAlarms().iterator();
            boolean started = false;
            int added = 0;

            // collect ids starting at the filtered alarm (or the first one), at most 13 of them
            while (alarmIterator.hasNext()) {
                DateAlarm.AlarmItem alarm = alarmIterator.next();
                int alarmId = alarm.getId();
                // Once the filter id is met, started stays true, so every later alarm is collected
                // too. With filter -1 collection begins at the first alarm; if no alarm has the
                // filter id, no ids are collected and the rows end up empty.
                if (this.alarmFilterId < 0 || this.alarmFilterId == alarmId) {
                    started = true;
                }

                if (started) {
                    ClockWidgetProvider.drawer.getIds().add(alarmId);
                    ++added;
                    // The test follows the increment, so the thirteenth id is added (added becomes
                    // 13) and then the loop stops.
                    if (added > 12) {
                        break;
                    }
                }
            }

            // Rows are rebuilt from the collected ids: the name comes from the helper, and the
            // time is formatted with the drawer's format. A null name or time fails its not-null
            // check and ends the build in the catch below.
            this.rows.clear();
            Iterator<Integer> idIterator = ClockWidgetProvider.drawer.getIds().iterator();
            Intrinsics.checkNotNullExpressionValue(idIterator, "ClockWidgetProvider.drawer.ids.iterator()");

            while (idIterator.hasNext()) {
                Integer next = idIterator.next();
                Intrinsics.checkNotNullExpressionValue(next, "it.next()");
                int id = next;
                AlarmRow row = new AlarmRow();
                DateAlarm.AlarmHelper helper = DateAlarm.instance;
                String text = helper.getAlarmName(id);
                Intrinsics.checkNotNull(text);
                row.setName(text);
                text = helper.formatAlarm(id, ClockWidgetProvider.drawer.getFormat());
                Intrinsics.checkNotNull(text);
                row.setTime(text);
                this.rows.add(row);
            }

            int count = this.rows.size();
            // The loop below reads a row before testing the bound, so an empty list must skip it.
            if (count > 0) {
                int next = 0;

                while (true) {
                    // index gets the old value and next the new one; the bottom test stops once
                    // next reaches count, so a count of 3 runs indexes 0, 1, 2.
                    int index = next++;
                    AlarmRow row = this.rows.get(index);
                    Intrinsics.checkNotNullExpressionValue(row, "rows[i]");
                    DateAlarm.AlarmHelper helper = DateAlarm.instance;
                    // Entries 4 to 7 of the preference array give the first ARGB color, and
                    // entries 0 to 3 give the second, each read as alpha, red, green, blue.
                    int firstAlpha = helper.getPrefs().getColors()[4];
                    int firstRed = helper.getPrefs().getColors()[5];
                    int firstGreen = helper.getPrefs().getColors()[6];
                    int firstBlue = helper.getPrefs().getColors()[7];
                    int secondAlpha = helper.getPrefs().getColors()[0];
                    int secondRed = helper.getPrefs().getColors()[1];
                    int secondGreen = helper.getPrefs().getColors()[2];
                    int secondBlue = helper.getPrefs().getColors()[3];
                    int firstColor = Color.argb(firstAlpha, firstRed, firstGreen, firstBlue);
                    int secondColor = Color.argb(secondAlpha, secondRed, secondGreen, secondBlue);
                    RemoteViews views = this.remoteViews;
                    Intrinsics.checkNotNull(views);
                    ClockWidgetProvider.WidgetDrawer drawer = ClockWidgetProvider.drawer;
                    String label = row.getName();
                    float fontSize = helper.getPrefs().getFontSize();
                    // Bitmap ids are widgetId*100 + index*10, plus 1 for the name. For example,
                    // widget 3, row 2 gives name 321 and time 320.
                    int nameBase = this.widgetId * 100 + 1;
                    int nameBitmapId = 10 * index + nameBase;
                    views.setImageViewBitmap(R.id.tv_ingredient_name, drawer.createBitmap(context, label, fontSize, firstColor, secondColor, nameBitmapId, 3, 102));
                    views.setImageViewBitmap(R.id.tv_ingredient_quantity, ClockWidgetProvider.drawer.createBitmap(context, row.getTime(), helper.getPrefs().getFontSize(), firstColor, secondColor, index * 10 + this.widgetId * 100, 0, 102));
                    // Every pass writes to the same views and view ids, so after the loop they
                    // hold the last row's bitmaps and its index as EXTRA_ID.
                    Intent fillInIntent = new Intent();
                    fillInIntent.putExtra("EXTRA_ID", index);
                    views.setOnClickFillInIntent(R.id.layout_listview, fillInIntent);
                    if (next >= count) {
                        break;
                    }
                }
            }
        } catch (Exception exception) {
            // The exception is only logged; rows added before it stay in the list.
            Log.e("Widget_Service", "Widget rows not built", exception);
        }

        // Any exception above ends the build early and is logged. The drawer is still released
        // here.
        ClockWidgetProvider.drawer.setBusy(false);
    }

    /**
     * Serves rows from the service's rows list. Each row is built in new RemoteViews.
     */
    public final class WidgetFactory implements RemoteViewsService.RemoteViewsFactory {
        /**
         * Application context from onGetViewFactory, used for the package name and bitmap drawing;
         * the intent is passed back to refreshWidget on every data change.
         */
        private final Context context;
        private final Intent intent;



        public WidgetFactory(Context context, Intent intent) {
            
             Intrinsics.checkNotNullParameter(context, "context");
             Intrinsics.checkNotNullParameter(intent, "intent");

            this.context = context;
            this.intent = intent;
        }

        @Override
        public int getCount() {
            // The count follows the last rows build and changes when onDataSetChanged rebuilds the
            // list.
            return Widget_Service.getRows(Widget_Service.this).size();
        }

        @Override
        public int getViewTypeCount() {
            // Every row uses the same layout.
            return 1;
        }

        @Override
        public RemoteViews getLoadingView() {
            // Returning null makes the host use its default loading view.
            return null;
        }

        @Override
        public long getItemId(int position) {
            // The item id is the position. A refresh can put another alarm there, so ids aren't stable.
            return position;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public RemoteViews getViewAt(int position) {
           
            // Stamping the shared time starts the 10 second window that the loop below measures.
            setLastRequestTime(System.currentTimeMillis());

            // wait up to 10 seconds for the drawer to become free, then claim it
            while (true) {
                ClockWidgetProvider.WidgetDrawer drawer = ClockWidgetProvider.drawer;
                synchronized (drawer) {
                    if (!drawer.isBusy()) {
                        drawer.setBusy(true);
                        break;
                    }
                }

                // On timeout the drawer is still another caller's; the host keeps its loading view.
                long elapsed = System.currentTimeMillis() - getLastRequestTime();
                if (elapsed > 10000) {
                    return null;
                }
            }

            // Each row gets fresh views, so no other row's bitmaps travel with it.
            setRemoteViews(new RemoteViews(context.getPackageName(), R.layout.ingredients_adapter_layout));

            try {
                // get throws for a position beyond the current rows, for example after a rebuild
                // shortened the list; the catch then returns the new views without row bitmaps.
                AlarmRow row = Widget_Service.getRows(Widget_Service.this).get(position);
                Intrinsics.checkNotNullExpressionValue(row, "rows[i]");
                DateAlarm.AlarmHelper helper = DateAlarm.instance;
                int firstAlpha = helper.getPrefs().getColors()[4];
                int firstRed = helper.getPrefs().getColors()[5];
                int firstGreen = helper.getPrefs().getColors()[6];
                int firstBlue = helper.getPrefs().getColors()[7];
                int secondAlpha = helper.getPrefs().getColors()[0];
                int secondRed = helper.getPrefs().getColors()[1];
                int secondGreen = helper.getPrefs().getColors()[2];
                int secondBlue = helper.getPrefs().getColors()[3];
                int firstColor = Color.argb(firstAlpha, firstRed, firstGreen, firstBlue);
                int secondColor = Color.argb(secondAlpha, secondRed, secondGreen, secondBlue);
                RemoteViews views = getRemoteViews();
                Intrinsics.checkNotNull(views);
                ClockWidgetProvider.WidgetDrawer drawer = ClockWidgetProvider.drawer;
                String text = row.getName();
                float fontSize = helper.getPrefs().getFontSize();
                // Same id scheme as refreshWidget: widget 2 at position 1 gives name 211 and time
                // 210.
                int nameBase = getWidgetId() * 100 + 1;
                int rowOffset = position * 10;
                views.setImageViewBitmap(R.id.tv_ingredient_name, drawer.createBitmap(context, text, fontSize, firstColor, secondColor, nameBase + rowOffset, 3, 102));
                text = row.getTime();
                fontSize = helper.getPrefs().getFontSize();
                views.setImageViewBitmap(R.id.tv_ingredient_quantity, ClockWidgetProvider.drawer.createBitmap(context, text, fontSize, firstColor, secondColor, getWidgetId() * 100 + rowOffset, 0, 102));
                Intent fillInIntent = new Intent();
                // Each row's fill-in intent carries its own position as EXTRA_ID.
                fillInIntent.putExtra("EXTRA_ID", position);
                views.setOnClickFillInIntent(R.id.layout_listview, fillInIntent);
            } catch (Exception exception) {
                // On failure the error is logged, the drawer is released and this row's views are
                // returned as they stand.
                Log.e("Widget_Service", "Widget row " + position + " not drawn", exception);
                RemoteViews views = Widget_Service.this.getRemoteViews();
                ClockWidgetProvider.drawer.setBusy(false);
                Intrinsics.checkNotNull(views);
                return views;
            }

            // The views are read before the flag is released, because after release another claim
            // may replace the field.
            RemoteViews views = Widget_Service.this.getRemoteViews();
            ClockWidgetProvider.drawer.setBusy(false);
            Intrinsics.checkNotNull(views);
            return views;
        }

        @Override
        public void onCreate() {
        }

        @Override
        public void onDestroy() {
        }

        @Override
        public void onDataSetChanged() {
            // A data change from the host reruns the full refresh with the intent this factory was
            // created with.
            Widget_Service.refreshWidgetFromService(Widget_Service.this, this.context, this.intent);
        }
    }

    /**
     * One widget row: an alarm name and its formatted time.
     */
    public static final class AlarmRow {
        /**
         * Name and time start empty, and the setters reject null, so the getters never return
         * null.
         */
        private String name = "";

        public final String getName() {
            return this.name;
        }

        public final void setName(String name) {
            Intrinsics.checkNotNullParameter(name, "<set-?>");
            this.name = name;
        }

        private String time = "";

        public final String getTime() {
            return this.time;
        }


        public final void setTime(String time) {
            Intrinsics.checkNotNullParameter(time, "<set-?>");
            this.time = time;
        }
    }
}
