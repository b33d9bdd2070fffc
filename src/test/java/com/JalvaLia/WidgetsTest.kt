/*
 * Robolectric tests of the home-screen widgets: ClockWidgetProvider's list, served by
 * Widget_Service's factory, its font loading, and AfterminWidgetProvider's countdown. createWidget
 * on the shadow AppWidgetManager keeps each widget's last RemoteViews. Reflection reads private
 * fields of that shadow and of RemoteViews to reach the adapter intent. Native graphics give the
 * row bitmaps real pixels.
 */
package com.JalvaLia

import android.appwidget.AppWidgetHostView
import android.appwidget.AppWidgetManager
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Typeface
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.os.Parcel
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RemoteViews
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class WidgetsTest {
    private val app = RuntimeEnvironment.getApplication()
    private val now = System.currentTimeMillis()
    private val widgets = shadowOf(AppWidgetManager.getInstance(app))

    @Test
    fun listWidgetRowsAreTheStoredAlarmsFromItsFilterOnDrawnWithTheLookSettings() {
        // Stores fifteen enabled alarms, ids 0 to 14, one minute apart.
        storeAlarms(*Array(15) { DateAlarm.AlarmItem(it, "Alarm%20$it", 0, 100, now + it * 60_000L, true) })
        val widgetId = widgets.createWidget(ClockWidgetProvider::class.java, R.layout.clock_widget)
        // The adapter intent that the provider gave the widget's list, as a widget host applies it.
        val info = ReflectionHelpers.getField<Map<Int, Any>>(widgets, "widgetInfos")[widgetId]
        val list = ReflectionHelpers.getField<RemoteViews>(info, "lastRemoteViews").apply(app, AppWidgetHostView(app))
        val intent = ReflectionHelpers.getField<Intent>(ReflectionHelpers.getField(list, "mRemoteAdapter"), "mIntent")
        val factory = Robolectric.buildService(Widget_Service::class.java, intent).create().get().onGetViewFactory(intent)
        assertEquals(13, factory.count)
        // Each row travels to the host alone: asking for the others first adds nothing to row 0.
        fun parcelSize(views: RemoteViews) = Parcel.obtain().run { views.writeToParcel(this, 0); dataSize().also { recycle() } }
        val firstRow = parcelSize(factory.getViewAt(0))
        (1 until factory.count).forEach { factory.getViewAt(it) }
        assertEquals(firstRow, parcelSize(factory.getViewAt(0)))

        fun nameBitmap(): Bitmap {
            // Inflates row 0 and takes the bitmap of its name view, so the name is checked as an
            // image, not as text.
            val row = factory.getViewAt(0).apply(app, FrameLayout(app))
            return (row.findViewById<ImageView>(R.id.tv_ingredient_name)!!.drawable as BitmapDrawable).bitmap
        }
        val plain = nameBitmap()
        val prefs = DateAlarm.instance.getPrefs()
        // The look settings take effect on the next getViewAt with no onDataSetChanged call in
        // between. Opacity 40 must change the pixels but not the width.
        prefs.setOpacity(40)
        val faint = nameBitmap()
        assertEquals(plain.width, faint.width)
        assertFalse(plain.sameAs(faint))
        // A text size of 30 must give a taller bitmap than the one drawn at the default size.
        prefs.setTextSize(30)
        assertTrue(nameBitmap().height > faint.height)

        // The filter is kept per widget id and read again by onDataSetChanged, which cuts the rows
        // from 13 to 5.
        app.getSharedPreferences("alarms", 0).edit().putInt("filter$widgetId", 10).apply()
        factory.onDataSetChanged()
        assertEquals(5, factory.count)
    }

    @Test
    fun fontsLoadUntilTheDrawerIsReady() {
        val helper = DateAlarm.instance
        // Primary starts plain and secondary starts bold, so the later checks (primary bold,
        // secondary plain) can only pass once both typefaces have been replaced.
        helper.setPrimaryTypeface(Typeface.DEFAULT)
        helper.setSecondaryTypeface(Typeface.DEFAULT_BOLD)
        DateAlarm.setTitleFontLoaded(false)
        DateAlarm.setBodyFontLoaded(false)
        ClockWidgetProvider.drawer.ready = false

        helper.refreshWidgets(app)
        // Runs the callbacks posted to the main looper before the checks.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(ClockWidgetProvider.drawer.ready)
        assertTrue(helper.getPrimaryTypeface()!!.isBold)
        assertFalse(helper.getSecondaryTypeface()!!.isBold)
    }

    @Test
    fun countdownWidgetShowsTheMinutesToTheNextAlarmOrDashes() {
        storeAlarms()
        val widgetId = widgets.createWidget(AfterminWidgetProvider::class.java, R.layout.afterm_widget)
        fun shown() = (widgets.getViewFor(widgetId) as TextView).text.toString()
        assertEquals("--", shown())

        // The extra 30 seconds keep the shown whole minutes at 25 even if a few seconds pass
        // before the count.
        storeAlarms(DateAlarm.AlarmItem(1, "", 0, 100, now + 25 * 60_000 + 30_000, true))
        // Creating the countdown service, with no start command, must be enough to update the
        // widget.
        val countdown = Robolectric.buildService(OnLock_ServiceCountdown::class.java).create()
        assertEquals("25", shown())
        countdown.destroy()
    }
}
