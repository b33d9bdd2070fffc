/*
 * Foreground service that keeps an ongoing, silent, minimum-priority notification whose small icon
 * shows the current 12-hour hour. It runs a one-second ticker on a Handler that refreshes the
 * AfterminWidgetProvider widgets. When the hour changes, the ticker asks OnLock_Service.helper to
 * refresh its notification. State lives in companion fields shared across instances: the context,
 * the screen receiver, the handler and the running flag. onCreate registers the screen and time
 * receiver and starts ticking. onStartCommand links the service with the helper, and onDestroy
 * starts the service again while countdowns remain.
 */
package com.JalvaLia

import android.annotation.SuppressLint
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.appwidget.AppWidgetManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Build.VERSION.SDK_INT
import android.os.Handler
import android.os.IBinder
import androidx.core.app.NotificationCompat
import java.util.Calendar

@SuppressLint("Registered")
class OnLock_ServiceCountdown : Service() {

    override fun onBind(intent: Intent): IBinder? {
        return null
    }

    /**
     * context must be set before runTicker, because each tick reads getContext()!!. Any leftover
     * receiver is unregistered first, so only one registration stays active.
     */
    override fun onCreate() {
        super.onCreate()
        running = true
        context = this
        unregisterScreenReceiver()
        val mFilter = IntentFilter().apply {
            addAction(Intent.ACTION_SCREEN_ON)
            addAction(Intent.ACTION_SCREEN_OFF)
            addAction(Intent.ACTION_TIME_TICK)
        }
        if (screenReceiver == null) {
            screenReceiver = ScreenStateReceiver()
        }
        registerReceiver(screenReceiver, mFilter)
        // A no-argument Handler binds to the calling thread's looper, here the main thread, so
        // ticks run on the main thread.
        handler = Handler()
        // Runs the first tick now; each tick then reposts itself one second later.
        runTicker()
    }

    /**
     * The receiver and ticker stop before running is cleared. If any countdown remains, the
     * service is started again.
     */
    override fun onDestroy() {
        super.onDestroy()
        unregisterScreenReceiver()
        stopTicker()
        running = false
        val app = DateAlarm.Companion
        if (app.getSettings().getCountdownCount() > 0) {
            app.startCountdownService(this)
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // startForeground is reached through this call at the start of every start command.
        updateNotification(this)

        // Runs only when the helper has a service context. It refreshes the helper's notification
        // with -2 and false if countdowns exist, and with true if an index is selected. Both
        // refreshes can run in one call.
        val instance = OnLock_Service.helper
        if (instance.getServiceContext() != null) {
            instance.setCountdownService(this)
            instance.syncCountdownService(this)
            if (DateAlarm.Companion.getSettings().getCountdownCount() > 0) {
                instance.refreshNotification(instance.getServiceContext()!!, -2, false)
            }
            if (instance.getSelectedIndex() != -1) {
                instance.refreshNotification(instance.getServiceContext()!!, -2, true)
            }
        }

        runTicker()

        // Under START_STICKY a null intent means the system recreated the service, so the receiver
        // is registered again.
        if (intent == null) {
            unregisterScreenReceiver()
            val mFilter = IntentFilter().apply {
                addAction(Intent.ACTION_SCREEN_ON)
                addAction(Intent.ACTION_SCREEN_OFF)
                addAction(Intent.ACTION_TIME_TICK)
            }
            screenReceiver = ScreenStateReceiver()
            registerReceiver(screenReceiver, mFilter)
        } else {
            val extras = intent.extras
            if (extras != null) {
                // An "isend" extra set to true stops the service. onDestroy may then start it
                // again if countdowns remain.
                if (extras.getBoolean("isend")) {
                    stopForeground(true)
                    stopSelf()
                }
            }
        }

        return START_STICKY
    }

    private fun updateNotification(context: Service) {
        notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        // Below Jelly Bean, this returns before startForeground.
        if (SDK_INT < Build.VERSION_CODES.JELLY_BEAN) return

        if (SDK_INT >= Build.VERSION_CODES.O) {
            // Channel id "583" matches the builder below. Low importance with no sound keeps the
            // ongoing notification quiet.
            val viewChannel = NotificationChannel(
                583.toString(),
                "Channel Countdown",
                NotificationManager.IMPORTANCE_LOW
            ).apply {
                setSound(null, null)
            }
            notificationManager!!.createNotificationChannel(viewChannel)
        }

        // Opens the app when the notification is tapped
        val appIntent = Intent(context, DateAlarm::class.java).apply {
            putExtra("addNotification", true)
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        val pendingIntent = PendingIntent.getActivity(context, 1, appIntent, ClockWidgetProvider.foregroundIntentFlags())

        val builder = NotificationCompat.Builder(context, 583.toString()).apply {
            setContentIntent(pendingIntent)
        }

        // Set icon
        when (Calendar.getInstance().get(Calendar.HOUR)) {
            0 -> builder.setSmallIcon(R.drawable.ic_twelve01242)
            1 -> builder.setSmallIcon(R.drawable.ic_one01242)
            2 -> builder.setSmallIcon(R.drawable.ic_two01242)
            3 -> builder.setSmallIcon(R.drawable.ic_three01242)
            4 -> builder.setSmallIcon(R.drawable.ic_four01242)
            5 -> builder.setSmallIcon(R.drawable.ic_five01242)
            6 -> builder.setSmallIcon(R.drawable.ic_six01242)
            7 -> builder.setSmallIcon(R.drawable.ic_seven01242)
            8 -> builder.setSmallIcon(R.drawable.ic_eight01242)
            9 -> builder.setSmallIcon(R.drawable.ic_nine01242)
            10 -> builder.setSmallIcon(R.drawable.ic_ten01242)
            11 -> builder.setSmallIcon(R.drawable.ic_eleven01242)
        }

        builder.setContentText(DateAlarm.Companion.getStringByName(context, "widgetnoti"))
        builder.setAutoCancel(true)
        builder.setOngoing(true)
        builder.setAutoCancel(false)
        builder.priority = NotificationCompat.PRIORITY_MIN

        val notification = builder.build()
        // FLAG_NO_CLEAR and FLAG_ONGOING_EVENT keep the user from dismissing the notification.
        notification.flags = notification.flags or Notification.FLAG_NO_CLEAR or Notification.FLAG_ONGOING_EVENT

        // Notification id 583 is shared with the channel id above.
        context.startForeground(583, notification)
    }

    /**
     * Exceptions, such as for a receiver that was never registered, are ignored. The field is
     * cleared only after a successful unregister.
     */
    private fun unregisterScreenReceiver() {
        try {
            screenReceiver?.let {
                unregisterReceiver(it)
                screenReceiver = null
            }
        } catch (e: Exception) {
            // ignore
        }
    }

    companion object {

        /**
         * These fields outlive any single service object. context holds the service most recently
         * created.
         */
        @SuppressLint("StaticFieldLeak")
        private var context: Context? = null
        private var screenReceiver: BroadcastReceiver? = null
        /**
         * Set in onCreate and cleared in onDestroy; read through isRunning.
         */
        private var running: Boolean = false
        private var handler: Handler? = null
        private var notificationManager: NotificationManager? = null

        // Refreshes the widgets every second and updates the notification when the hour changes
        private val ticker = object : Runnable {
            override fun run() {
                try {
                    AfterminWidgetProvider.updateWidgets(getContext()!!, AppWidgetManager.getInstance(getContext()))
                    val instance = OnLock_Service.helper
                    if (instance.getServiceContext() != null) {
                        instance.setCurrentTime(System.currentTimeMillis())
                        instance.getCalendar().timeInMillis = instance.getCurrentTime()
                        // The hour is compared with the stored one, so the refresh runs once per
                        // hour change, for example once at 3:00.
                        val hour = instance.getCalendar()[Calendar.HOUR]

                        if (hour != instance.getCurrentHour()) {
                            instance.setCurrentHour(hour)
                            instance.refreshNotification(instance.getServiceContext()!!, -2, false)
                        }
                    }

                } finally {
                    // The finally reposts the next tick even when the body throws.
                    handler?.postDelayed(this, 1000)
                }
            }
        }

        fun getContext(): Context? {
            return context
        }

        fun isRunning(): Boolean {
            return running
        }

        /**
         * The first tick runs directly on the caller's thread. If handler is null, no repeat is
         * scheduled.
         */
        fun runTicker() {
            ticker.run()
        }

        fun stopTicker() {
            // Removes the pending tick callback, which ends the one-second loop.
            handler?.removeCallbacks(ticker)
        }
    }
}
