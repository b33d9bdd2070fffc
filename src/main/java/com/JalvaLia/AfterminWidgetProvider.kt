/*
 * Shows, in every placed copy of this widget, the whole minutes left until the earliest enabled
 * alarm still ahead, or "--" when there is none. onUpdate reloads the alarms from storage before
 * it redraws, and DateAlarm's refreshWidgets calls updateWidgets directly.
 */
package com.JalvaLia

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.widget.RemoteViews

/** The countdown widget: the minutes left until the next alarm, "--" when there is none. */
class AfterminWidgetProvider : AppWidgetProvider() {

    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        DateAlarm.instance.loadAlarms(context)
        updateWidgets(context, appWidgetManager)
    }

    companion object {
        fun updateWidgets(context: Context, manager: AppWidgetManager) {
            val next = DateAlarm.instance.getNextAlarm()
            // Integer division drops the remainder. For example, 90 s left shows "1" and 59 s left
            // shows "0".
            val text = if (next == null) "--" else ((next.getTime() - System.currentTimeMillis()) / 60_000).toString()
            val views = RemoteViews(context.packageName, R.layout.afterm_widget).apply {
                setTextViewText(R.id.afterm_text, text)
            }
            manager.updateAppWidget(manager.getAppWidgetIds(ComponentName(context, AfterminWidgetProvider::class.java)), views)
        }
    }
}
