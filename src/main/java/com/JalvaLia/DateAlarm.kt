/*
 * Provides the main screen and the shared alarm store. The activity shows the decoded label of the
 * alarm that just rang and binds three seek bars for widget opacity, letter spacing and text size.
 * Its companion is an AlarmHelper, exposed as instance, which every receiver, service and widget
 * uses. The helper loads up to 400 alarm slots from the "alarms" SharedPreferences, picks the
 * earliest enabled alarm still ahead, arms a single exact AlarmManager broadcast for it, and
 * redraws both widget kinds. WidgetPrefs reads and writes the same preferences file, and
 * loadAlarms is what hands it that store.
 */
package com.JalvaLia

import android.app.Activity
import android.app.AlarmManager
import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.graphics.Typeface
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.widget.SeekBar
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import java.net.URLDecoder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * The main screen: the label of the alarm that just rang and the widget look settings. Its
 * companion is the AlarmHelper that the receivers, services and widgets call.
 */
class DateAlarm : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.date_alarm)
        // This must run before getPrefs is read, because loadAlarms is what fills WidgetPrefs from
        // storage.
        loadAlarms(this)
        val prefs = getPrefs()
        initSeekBar(R.id.opacity_seek, OpacitySeekListener(), prefs.getOpacity())
        initSeekBar(R.id.spacing_seek, SpacingSeekListener(), prefs.getSpacing())
        initSeekBar(R.id.text_size_seek, TextSizeSeekListener(), prefs.getFontSize().toInt())
        // Also called from onNewIntent, so an alarm that rings while this screen is already open
        // still updates the label.
        showRungAlarm(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        showRungAlarm(intent)
    }

    override fun onResume() {
        super.onResume()
        // A receiver on API 31+ may not start the countdown service itself: it counts the start.
        if (getPendingServiceStarts() > 0) {
            // The count is cleared before the start, so the next resume does not start the service
            // again.
            setPendingServiceStarts(0)
            startCountdownService(this)
        }
    }

    private fun initSeekBar(id: Int, listener: SeekBar.OnSeekBarChangeListener, value: Int) {
        // The listener is set before the progress, so it gets a change callback when value differs
        // from the bar's current progress.
        findViewById<SeekBar>(id)!!.apply {
            setOnSeekBarChangeListener(listener)
            progress = value
        }
    }

    /**
     * Acts only when the ring path set the fromReceiver flag, and clears it so later intents leave
     * the label alone. A missing alarmindex gives -1, which matches no slot, so the label becomes
     * empty.
     */
    private fun showRungAlarm(intent: Intent) {
        val state = getAlarmState()
        if (state.isFromReceiver()) {
            state.setFromReceiver(false)
            findViewById<TextView>(R.id.alarm_label)!!.text = getAlarmName(intent.getIntExtra("alarmindex", -1))
        }
    }

    /** One alarm. The id is its slot, 0..399; the label is kept URL-encoded. */
    class AlarmItem(
        private val id: Int = -1,
        private val label: String = "",
        private val alarmMode: Int = 0,
        private val volume: Int = 100,
        private val time: Long = 0,
        private var enabled: Boolean = false
    ) {
        fun getId() = id
        fun getLabel() = label
        fun getAlarmMode() = alarmMode
        fun getVolume() = volume
        /**
         * Epoch milliseconds, compared against System.currentTimeMillis.
         */
        fun getTime() = time
        fun isEnabled() = enabled
        fun setEnabled(on: Boolean) {
            enabled = on
        }
    }

    /**
     * The ring path sets this to true when it opens the activity. showRungAlarm, refreshAlarmState
     * and the -4 dismiss clear it.
     */
    class AlarmState {
        private var fromReceiver = false

        fun isFromReceiver() = fromReceiver

        fun setFromReceiver(value: Boolean) {
            fromReceiver = value
        }
    }

    /** The widget look. Each change is saved at once. */
    class WidgetPrefs {
        /**
         * Null until load is called; a setter called before that only changes the value in memory.
         */
        private var store: SharedPreferences? = null
        private var opacity = 100
        private var spacing = 0
        private var textSize = 14

        // 0-3 the shadow's ARGB, 4-7 the text's ARGB
        private val colors = intArrayOf(255, 0, 0, 0, 255, 255, 255, 255)

        /**
         * The defaults 100, 0 and 14 apply when a key was never saved.
         */
        fun load(store: SharedPreferences) {
            this.store = store
            opacity = store.getInt("opacity", 100)
            spacing = store.getInt("spacing", 0)
            textSize = store.getInt("textSize", 14)
        }

        fun getOpacity() = opacity

        /**
         * No range check is done here; the seek bar limits the values.
         */
        fun setOpacity(value: Int) {
            opacity = value
            save("opacity", value)
        }

        fun getSpacing() = spacing

        fun setSpacing(value: Int) {
            spacing = value
            save("spacing", value)
        }

        fun getFontSize() = textSize.toFloat()

        fun setTextSize(value: Int) {
            textSize = value
            save("textSize", value)
        }

        /**
         * Returns the live array, so writes through it are seen by every reader. These colours are
         * never saved.
         */
        fun getColors() = colors

        private fun save(key: String, value: Int) {
            store?.edit()?.putInt(key, value)?.apply()
        }
    }

    open class AlarmHelper {
        private val alarms = ArrayList<AlarmItem>()
        private var store: SharedPreferences? = null
        private val state = AlarmState()
        private val settings = Settings()
        private val prefs = WidgetPrefs()
        /**
         * Kept only in memory, so the count is lost if the process dies.
         */
        private var pendingServiceStarts = 0
        private var spokenAlarmCount = 0
        private var primaryTypeface: Typeface? = null
        private var secondaryTypeface: Typeface? = null
        private var screenReceiver: ScreenStateReceiver? = null

        /**
         * An inner class, so it reads the outer helper's live alarm list.
         */
        inner class Settings {
            /** How many enabled alarms are still ahead. */
            fun getCountdownCount() = alarms.count { isAhead(it) }
        }

        /**
         * A slot exists only if its "time" key is stored. The list is cleared first, so a reload
         * replaces the alarms instead of appending to them. Slots are scanned from 0 up, so a
         * fresh load is in id order.
         */
        fun loadAlarms(context: Context) {
            val store = context.getSharedPreferences("alarms", Context.MODE_PRIVATE)
            this.store = store
            alarms.clear()
            for (id in 0 until 400) {
                if (store.contains("time$id")) {
                    alarms.add(
                        AlarmItem(
                            id, store.getString("label$id", "")!!, store.getInt("mode$id", 0),
                            store.getInt("volume$id", 100), store.getLong("time$id", 0), store.getBoolean("enabled$id", false)
                        )
                    )
                }
            }
            spokenAlarmCount = store.getInt("spokenAlarmCount", 0)
            prefs.load(store)
        }

        /**
         * Writes the keys of every listed alarm in one editor; it removes no keys. apply writes to
         * disk asynchronously.
         */
        fun saveAlarms(context: Context) {
            val editor = context.getSharedPreferences("alarms", Context.MODE_PRIVATE).edit()
            for (alarm in alarms) {
                val id = alarm.getId()
                editor.putString("label$id", alarm.getLabel())
                    .putInt("mode$id", alarm.getAlarmMode())
                    .putInt("volume$id", alarm.getVolume())
                    .putLong("time$id", alarm.getTime())
                    .putBoolean("enabled$id", alarm.isEnabled())
            }
            editor.putInt("spokenAlarmCount", spokenAlarmCount).apply()
        }

        /** The alarms in id order. */
        fun getAlarms(): MutableList<AlarmItem> = alarms

        /**
         * Looks the alarm up by its slot id, not its list position, and returns null when no slot
         * matches.
         */
        fun getAlarm(index: Int) = alarms.firstOrNull { it.getId() == index }

        /**
         * The label is URL-decoded, so "Wake%20up" becomes "Wake up". A missing alarm gives "".
         */
        fun getAlarmName(id: Int): String = URLDecoder.decode(getAlarm(id)?.getLabel() ?: "", "UTF-8")

        fun formatAlarm(id: Int, format: String): String {
            val alarm = getAlarm(id) ?: return ""
            // Uses the default locale and time zone.
            return SimpleDateFormat(format, Locale.getDefault()).format(Date(alarm.getTime()))
        }

        /**
         * Changes only the in-memory item; saveAlarms must run to keep the change. Disabling
         * cancels the broadcast that alarmIntent builds with the same request code and action.
         * Enabling arms nothing.
         */
        fun setAlarmEnabled(context: Context, index: Int, on: Boolean) {
            getAlarm(index)?.setEnabled(on)
            if (!on) {
                (context.getSystemService(Context.ALARM_SERVICE) as AlarmManager).cancel(alarmIntent(context, index))
            }
        }

        /** The alarm id that a widget's list starts at, or -1. */
        fun getAlarmFilter(widgetId: Int) = store?.getInt("filter$widgetId", -1) ?: -1

        /**
         * The time must be strictly later than now, so an alarm due exactly now is not counted as
         * ahead.
         */
        private fun isAhead(alarm: AlarmItem) = alarm.isEnabled() && alarm.getTime() > System.currentTimeMillis()

        /** The enabled alarm, other than except, with the earliest time still ahead. */
        fun getNextAlarm(except: Int = -1) =
            alarms.filter { it.getId() != except && isAhead(it) }.minByOrNull { it.getTime() }

        /**
         * The request code is the alarm id, so each slot has its own PendingIntent, and
         * setAlarmEnabled can cancel it by rebuilding the same one.
         */
        private fun alarmIntent(context: Context, id: Int): PendingIntent {
            val intent = Intent("com.JalvaLia.gogogo").apply {
                setClass(context, AlarmReceiver::class.java)
                putExtra("requestCode", id)
            }
            return PendingIntent.getBroadcast(context, id, intent, ClockWidgetProvider.broadcastIntentFlags())
        }

        /**
         * Arms only the earliest alarm still ahead and does nothing when there is none. For
         * example, with alarm 3 just rung and disabled and alarm 5 an hour ahead, only alarm 5 is
         * armed. RTC_WAKEUP wakes the device at that wall-clock time.
         */
        fun rescheduleAlarms(context: Context) {
            val next = getNextAlarm() ?: return
            val am = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            am.setExact(AlarmManager.RTC_WAKEUP, next.getTime(), alarmIntent(context, next.getId()))
        }

        fun scheduleAlarms(context: Context) {
            // Reloads first, so the choice is based on the saved state rather than on edits made
            // only in memory.
            loadAlarms(context)
            rescheduleAlarms(context)
        }

        /**
         * True when some alarm other than index is still ahead.
         */
        @Suppress("UNUSED_PARAMETER")
        fun needsReschedule(context: Context, index: Int) = getNextAlarm(index) != null

        fun getAlarmState() = state

        /**
         * The CPU stays awake for at most 10 s while the alarm starts.
         */
        fun prepareAlarmLaunch(context: Context) = acquireWakeLock(context, PowerManager.PARTIAL_WAKE_LOCK)

        @Suppress("DEPRECATION")
        fun prepareAlarmScreen(context: Context) =
            acquireWakeLock(context, PowerManager.SCREEN_BRIGHT_WAKE_LOCK or PowerManager.ACQUIRE_CAUSES_WAKEUP)

        /**
         * acquire with a timeout releases the lock by itself after 10 s.
         */
        private fun acquireWakeLock(context: Context, levelAndFlags: Int) {
            val pm = context.getSystemService(Context.POWER_SERVICE) as PowerManager
            pm.newWakeLock(levelAndFlags, "JalvaLia:alarm").acquire(10_000)
        }

        /**
         * Clears the rung flag, then arms the next alarm and redraws the widgets.
         */
        fun refreshAlarmState(context: Context) {
            state.setFromReceiver(false)
            rescheduleAlarms(context)
            refreshWidgets(context)
        }

        fun getPendingServiceStarts() = pendingServiceStarts

        fun setPendingServiceStarts(count: Int) {
            pendingServiceStarts = count
        }

        fun getSpokenAlarmCount() = spokenAlarmCount

        fun setSpokenAlarmCount(count: Int) {
            spokenAlarmCount = count
        }

        fun getSettings() = settings

        /**
         * Looks the string up by its resource name. An unknown name resolves to 0, and getString
         * then throws Resources.NotFoundException.
         */
        fun getStringByName(context: Context, name: String): String =
            context.getString(context.resources.getIdentifier(name, "string", context.packageName))

        /**
         * On API 26 and later the started service has to call startForeground soon after it
         * starts.
         */
        fun startCountdownService(context: Context) =
            ContextCompat.startForegroundService(context, Intent(context, OnLock_ServiceCountdown::class.java))

        fun startLockService(context: Context) {
            context.startService(Intent(context, OnLock_Service::class.java))
        }

        /**
         * Registers at most once per process, on the application context so the receiver outlives
         * any activity. Screen on and off broadcasts only reach receivers registered at runtime.
         */
        fun registerScreenReceiver(context: Context) {
            if (screenReceiver == null) {
                screenReceiver = ScreenStateReceiver()
                val filter = IntentFilter(Intent.ACTION_SCREEN_ON).apply { addAction(Intent.ACTION_SCREEN_OFF) }
                context.applicationContext.registerReceiver(screenReceiver, filter)
            }
        }

        fun getPrefs() = prefs

        fun getPrimaryTypeface() = primaryTypeface

        fun setPrimaryTypeface(typeface: Typeface) {
            primaryTypeface = typeface
        }

        fun getSecondaryTypeface() = secondaryTypeface

        fun setSecondaryTypeface(typeface: Typeface) {
            secondaryTypeface = typeface
        }

        /** Loads the fonts until the drawer is ready; then redraws every widget. */
        fun refreshWidgets(context: Context) {
            // While the drawer is not ready, this requests the fonts that are not loaded yet,
            // asynchronously with callbacks on the main looper, and returns without redrawing.
            if (!ClockWidgetProvider.drawer.ready) {
                val handler = Handler(Looper.getMainLooper())
                if (!titleFontLoaded) ResourcesCompat.getFont(context, R.font.title_font, FontLoadedWithContextCallback(context), handler)
                if (!bodyFontLoaded) ResourcesCompat.getFont(context, R.font.body_font, FontLoadedCallback(), handler)
                return
            }
            val manager = AppWidgetManager.getInstance(context)
            val ids = manager.getAppWidgetIds(ComponentName(context, ClockWidgetProvider::class.java))
            // Makes every list widget reload its rows through Widget_Service.
            manager.notifyAppWidgetViewDataChanged(ids, R.id.widget_list)
            AfterminWidgetProvider.updateWidgets(context, manager)
        }
    }

    /**
     * Because the companion is itself an AlarmHelper, the activity's own calls such as loadAlarms
     * and getPrefs reach the same object as instance.
     */
    companion object : AlarmHelper() {
        @JvmField
        val instance: AlarmHelper = this

        /**
         * Checked by refreshWidgets, so a font that is already loaded is not requested again.
         */
        private var titleFontLoaded = false
        private var bodyFontLoaded = false
        private var opacityStep = 0
        private var spacingStep = 0
        private var textSizeStep = 0

        @JvmStatic
        fun setTitleFontLoaded(loaded: Boolean) {
            titleFontLoaded = loaded
        }

        @JvmStatic
        fun setBodyFontLoaded(loaded: Boolean) {
            bodyFontLoaded = loaded
        }

        @JvmStatic
        fun getOpacityStep() = opacityStep

        @JvmStatic
        fun setOpacityStep(step: Int) {
            opacityStep = step
        }

        @JvmStatic
        fun getSpacingStep() = spacingStep

        @JvmStatic
        fun setSpacingStep(step: Int) {
            spacingStep = step
        }

        @JvmStatic
        fun getTextSizeStep() = textSizeStep

        @JvmStatic
        fun setTextSizeStep(step: Int) {
            textSizeStep = step
        }
    }
}
