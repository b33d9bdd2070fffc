/*
 * Sets up the list widget and draws widget text. For each widget instance, onUpdate binds a remote
 * adapter intent to Widget_Service and a PendingIntent template that opens DateAlarm, then asks
 * the shared helper to redraw. WidgetDrawer renders text to bitmaps using the fonts held by
 * DateAlarm's helper and the opacity and spacing from WidgetPrefs. The companion holds the single
 * drawer and one flag set that the notification, broadcast, show and foreground PendingIntents all
 * reuse. The helper's refreshWidgets only loads fonts until drawer.ready is true.
 */
package com.JalvaLia

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.net.Uri
import android.os.Build
import android.os.Build.VERSION.SDK_INT
import android.text.TextPaint
import android.text.TextUtils
import android.util.TypedValue
import android.widget.RemoteViews
import kotlin.math.ceil

/**
 * The list widget: its ListView is filled by Widget_Service, and a tap on a row opens DateAlarm.
 */
class ClockWidgetProvider : AppWidgetProvider() {

    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        val helper = DateAlarm.instance
        helper.loadAlarms(context)
        for (widgetId in appWidgetIds) {
            val adapter = Intent(context, Widget_Service::class.java).apply {
                putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId)
                // The data makes each widget's intent distinct, so each gets its own adapter.
                data = Uri.parse(toUri(Intent.URI_INTENT_SCHEME))
            }
            // The rows fill in EXTRA_ID, so the template must stay mutable.
            val templateFlags = PendingIntent.FLAG_UPDATE_CURRENT or (if (SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0)
            // The request code is the widget id, so each widget keeps its own template instead of
            // overwriting another widget's template.
            val template = PendingIntent.getActivity(context, widgetId, Intent(context, DateAlarm::class.java), templateFlags)
            val views = RemoteViews(context.packageName, R.layout.clock_widget).apply {
                setRemoteAdapter(R.id.widget_list, adapter)
                setPendingIntentTemplate(R.id.widget_list, template)
            }
            appWidgetManager.updateAppWidget(widgetId, views)
        }
        // After the views are bound, this loads the fonts or notifies the list data and the
        // countdown widget, depending on drawer.ready.
        helper.refreshWidgets(context)
    }

    /** Draws widget text as bitmaps in the app's fonts, one caller at a time (isBusy). */
    class WidgetDrawer {
        /**
         * Volatile, so a change made on one thread is seen at once by another thread.
         */
        @Volatile
        var isBusy = false
        val ids = ArrayList<Int>()
        /**
         * The pattern that OnLock_Service uses to format the next alarm, for example "Mon 07:30".
         */
        var format = "EEE HH:mm"
        /**
         * DateAlarm's refreshWidgets redraws only when this is true; until then it only requests
         * the fonts.
         */
        var ready = false

        /**
         * Draws the text on one line and cuts it with an ellipsis to fit maxWidthDp. NORMAL style
         * uses the secondary font and any other style uses the primary font; when that font is not
         * loaded, Typeface.DEFAULT is used. The id parameter is not read.
         */
        @Suppress("UNUSED_PARAMETER")
        fun createBitmap(context: Context, text: String, textSize: Float, color: Int, shadowColor: Int, id: Int, style: Int, maxWidthDp: Int): Bitmap {
            val helper = DateAlarm.instance
            val prefs = helper.getPrefs()
            val metrics = context.resources.displayMetrics
            val paint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
                val family = if (style == Typeface.NORMAL) helper.getSecondaryTypeface() else helper.getPrimaryTypeface()
                typeface = Typeface.create(family ?: Typeface.DEFAULT, style)
                this.textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, textSize, metrics)
                // Opacity scales only the alpha. Alpha 255 at opacity 50 gives 255*50/100 = 127 in
                // integer math.
                this.color = Color.argb(Color.alpha(color) * prefs.getOpacity() / 100, Color.red(color), Color.green(color), Color.blue(color))
                setShadowLayer(2f, 1f, 1f, shadowColor)
                // Spacing is in hundredths of an em, so 5 gives 0.05.
                letterSpacing = prefs.getSpacing() / 100f
            }
            // The shadow's offset and radius need a few pixels beyond the text, within maxWidthDp.
            val shown = TextUtils.ellipsize(text, paint, maxWidthDp * metrics.density - 4, TextUtils.TruncateAt.END).toString()
            val fontMetrics = paint.fontMetricsInt
            // The 4 extra pixels leave room for the shadow: radius 2 plus an offset of 1.
            val width = ceil(paint.measureText(shown)).toInt() + 4
            // Ascent is negative, so ascent -30 and descent 8 give 38, plus 4 is 42 pixels.
            val height = fontMetrics.descent - fontMetrics.ascent + 4
            val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
            // The baseline is set at -ascent, so the tallest glyphs start at the top edge of the
            // bitmap.
            Canvas(bitmap).drawText(shown, 0f, -fontMetrics.ascent.toFloat(), paint)
            return bitmap
        }
    }

    companion object {
        @JvmField
        val drawer = WidgetDrawer()

        /**
         * UPDATE_CURRENT replaces the extras of a matching PendingIntent that already exists.
         * FLAG_IMMUTABLE only exists from API 23, so older devices get UPDATE_CURRENT alone.
         */
        private val intentFlags =
            PendingIntent.FLAG_UPDATE_CURRENT or (if (SDK_INT >= Build.VERSION_CODES.M) PendingIntent.FLAG_IMMUTABLE else 0)

        fun notificationIntentFlags() = intentFlags

        fun broadcastIntentFlags() = intentFlags

        fun showIntentFlags() = intentFlags

        fun foregroundIntentFlags() = intentFlags
    }
}
