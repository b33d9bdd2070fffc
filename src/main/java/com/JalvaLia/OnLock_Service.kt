/*
 * Keeps an ongoing notification, id 584, whose title is the clock time and whose text is the next
 * alarm or the no_alarm string. All state lives in the companion's ServiceHelper. onCreate
 * registers the service there; onStartCommand calls tick, which redraws and then reposts itself on
 * the main looper every 60 s. onDestroy stops that loop and clears the reference, after which tick
 * does nothing. The helper also keeps the current time, calendar and hour for the countdown
 * service.
 */
package com.JalvaLia

import android.annotation.SuppressLint
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Build.VERSION.SDK_INT
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import androidx.core.app.NotificationCompat
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/**
 * Keeps a notification with the current time and the next alarm, refreshed every minute while the
 * screen is on. Tapping it sends "com.JalvaLia.gogogohomekey" to AlarmReceiver.
 */
class OnLock_Service : Service() {

    override fun onBind(intent: Intent): IBinder? {
        return null
    }

    override fun onCreate() {
        super.onCreate()
        helper.setService(this)
    }

    /**
     * START_STICKY lets the system recreate the service after it is killed. The intent may then be
     * null, and it is not read. Each start restarts the minute cycle.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        helper.tick()
        return START_STICKY
    }

    override fun onDestroy() {
        // Removes the pending tick before the reference is cleared.
        helper.stopTicking()
        helper.setService(null)
        super.onDestroy()
    }

    class ServiceHelper {
        @SuppressLint("StaticFieldLeak")
        private var service: OnLock_Service? = null
        @SuppressLint("StaticFieldLeak")
        private var countdownService: Context? = null
        /**
         * Tied to the main looper, so tick and every notification refresh run on the main thread.
         */
        private val handler = Handler(Looper.getMainLooper())
        private var currentTime = 0L
        private val calendar = Calendar.getInstance()
        private var currentHour = -1
        /**
         * Fixed at -1, which matches no slot, so a refresh with selected set to true shows the
         * no_alarm text.
         */
        private val selectedIndex = -1
        private val ticker = Runnable { tick() }

        fun setService(service: OnLock_Service?) {
            this.service = service
        }

        /** The running lock service, or null. */
        fun getServiceContext(): Context? = service

        fun isRunning() = service != null

        /** Refreshes the notification now and every minute after. */
        fun tick() {
            // Removing any queued tick first keeps repeated starts from stacking a second minute
            // loop.
            handler.removeCallbacks(ticker)
            val context = service ?: return
            // Request code -2 means a tap on the notification opens DateAlarm with Uniqid
            // "gogogohomekey".
            refreshNotification(context, -2, false)
            handler.postDelayed(ticker, 60_000)
        }

        fun stopTicking() {
            handler.removeCallbacks(ticker)
        }

        /** Shows the current time and the next alarm, or the selected one when selected. */
        fun refreshNotification(context: Context, requestCode: Int, selected: Boolean) {
            val helper = DateAlarm.instance
            val alarm = if (selected) helper.getAlarm(selectedIndex) else helper.getNextAlarm()
            val text = if (alarm == null) {
                context.getString(R.string.no_alarm)
            } else {
                // The alarm time uses the drawer's pattern, for example "Mon 07:30".
                context.getString(R.string.next_alarm, helper.getAlarmName(alarm.getId()), helper.formatAlarm(alarm.getId(), ClockWidgetProvider.drawer.format))
            }
            val intent = Intent("com.JalvaLia.gogogohomekey").apply {
                setClass(context, AlarmReceiver::class.java)
                putExtra("requestCode", requestCode)
            }
            // The request code keeps PendingIntents for different codes distinct.
            val pendingIntent = PendingIntent.getBroadcast(context, requestCode, intent, ClockWidgetProvider.notificationIntentFlags())
            val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            if (SDK_INT >= Build.VERSION_CODES.O) {
                // Creating a channel that already exists does not change its importance.
                notificationManager.createNotificationChannel(NotificationChannel("584", "Channel Lock", NotificationManager.IMPORTANCE_LOW))
            }
            val builder = NotificationCompat.Builder(context, "584")
                .setSmallIcon(R.drawable.ic_notificationsmallicon)
                .setContentTitle(SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date()))
                .setContentText(text)
                .setContentIntent(pendingIntent)
                .setOngoing(true)
            // Reusing id 584 replaces the earlier notification instead of adding a new one.
            notificationManager.notify(584, builder.build())
        }

        fun getSelectedIndex() = selectedIndex

        fun setCountdownService(context: Context) {
            countdownService = context
        }

        /** Brings the current time, the calendar and the current hour to now. */
        @Suppress("UNUSED_PARAMETER")
        fun syncCountdownService(context: Context) {
            // Takes one reading of the clock, so the time, the calendar and the hour all agree.
            currentTime = System.currentTimeMillis()
            calendar.timeInMillis = currentTime
            // Calendar.HOUR is the 12-hour field, 0 to 11, so 15:20 gives 3.
            currentHour = calendar[Calendar.HOUR]
        }

        fun getCurrentTime() = currentTime

        fun setCurrentTime(time: Long) {
            currentTime = time
        }

        fun getCalendar(): Calendar = calendar

        fun getCurrentHour() = currentHour

        fun setCurrentHour(hour: Int) {
            currentHour = hour
        }
    }

    companion object {
        @JvmField
        val helper = ServiceHelper()
    }
}
