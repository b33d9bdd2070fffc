/*
 * Runs alarms from broadcasts and keeps a repeating safety alarm armed. Every onReceive first
 * schedules the safety alarm 30 seconds ahead, then acts on the action. The safety action itself,
 * a null action or any unknown action opens SimpleAlarmView. "gogogohomekey" opens DateAlarm or
 * starts the countdown. "gogogo" picks an alarm by index: it either opens DateAlarm with a
 * notification, or disables the alarm and starts the speech service. The companion builds one
 * PendingIntent, request code -583, for both scheduling and cancelling, so a cancel always matches
 * what was scheduled.
 */
package com.JalvaLia

import android.app.AlarmManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.media.RingtoneManager
import android.os.Build
import android.os.Build.VERSION.SDK_INT
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import java.net.URLDecoder

/**
 * Handles the safety alarm scheduled below, plus the "com.JalvaLia.gogogo" and
 * "com.JalvaLia.gogogohomekey" actions. A null or unrecognised action opens SimpleAlarmView.
 */
class AlarmReceiver : BroadcastReceiver() {

    /**
     * Runs the two DateAlarm preparation calls before the activity starts. NEW_TASK is needed to
     * start an activity from a receiver context, and SINGLE_TOP with CLEAR_TOP reuses an existing
     * SimpleAlarmView instead of stacking a new one.
     */
    private fun launchSimpleAlarmView(context: Context) {
        val app = DateAlarm.Companion
        app.prepareAlarmLaunch(context)
        app.prepareAlarmScreen(context)
        Intent().apply {
            setClass(context, SimpleAlarmView::class.java)
            addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
            context.startActivity(this)
        }
    }

    /**
     * requestCode is both the PendingIntent request code and the notification id, so a second call
     * with the same code replaces the first notification. Any exception is swallowed, leaving no
     * notification.
     */
    fun showNotification(context: Context, title: String, body: String, mainIntent: Intent, requestCode: Int) {
        try {
            val flags = ClockWidgetProvider.notificationIntentFlags()
            val pendingIntent = PendingIntent.getActivity(context, requestCode, mainIntent, flags)

            val app = DateAlarm.Companion
            // This id must equal the channel created below. Only the display name at the channel
            // differs, by its capital "Channel".
            val channelId = "${app.getStringByName(context, "app_name")} channel"
            val builder = NotificationCompat.Builder(context, channelId)
                .setSmallIcon(R.drawable.ic_notificationsmallicon)
                .setContentTitle(title)
                .setContentText(body)
                .setAutoCancel(true)
                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                .setContentIntent(pendingIntent)
                .setPriority(NotificationCompat.PRIORITY_MAX)

            val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

            // Channels exist only from Android O; creating one again with the same id adds no
            // duplicate.
            if (SDK_INT >= Build.VERSION_CODES.O) {
                val channelName = "${app.getStringByName(context, "app_name")} Channel"
                val channel = NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_HIGH)
                notificationManager.createNotificationChannel(channel)
            }

            notificationManager.notify(requestCode, builder.build())
        } catch (e: Exception) {
        }
    }

    companion object {
        /**
         * PendingIntent equality uses action, component and request code and ignores extras.
         * Keeping the action and -583 identical here is what lets cancelAlarm remove the alarm
         * that scheduleAlarm set.
         */
        private fun createAlarmPendingIntent(context: Context): PendingIntent {
            val intent = Intent("com.JalvaLia.safealarm").apply {
                setClass(context, AlarmReceiver::class.java)
                putExtra("requestCode", -583)
            }
            return PendingIntent.getBroadcast(
                context,
                -583,
                intent,
                ClockWidgetProvider.broadcastIntentFlags()
            )
        }

        /**
         * From Lollipop, setAlarmClock fires exactly and attaches pendingShowIntent, which opens
         * DateAlarm, as the alarm's info intent. From KitKat, set may be inexact, so setExact is
         * used. Older versions use set, which is exact there.
         */
        private fun scheduleAlarm(context: Context, alarmManager: AlarmManager, triggerTime: Long) {
            when {
                SDK_INT >= Build.VERSION_CODES.LOLLIPOP -> {
                    val showIntent = Intent("com.JalvaLia.safealarm").apply {
                        setClass(context, DateAlarm::class.java)
                    }
                    val pendingShowIntent = PendingIntent.getActivity(
                        context,
                        0,
                        showIntent,
                        ClockWidgetProvider.showIntentFlags()
                    )
                    alarmManager.setAlarmClock(AlarmManager.AlarmClockInfo(triggerTime, pendingShowIntent), createAlarmPendingIntent(context))
                }
                SDK_INT >= Build.VERSION_CODES.KITKAT -> alarmManager.setExact(AlarmManager.RTC_WAKEUP, triggerTime, createAlarmPendingIntent(context))
                else -> alarmManager.set(AlarmManager.RTC_WAKEUP, triggerTime, createAlarmPendingIntent(context))
            }

            // Only on pre-Lollipop versions, which lack setAlarmClock, is the alarm state
            // announced through this broadcast.
            if (SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                Intent("android.intent.action.ALARM_CHANGED").apply {
                    putExtra("alarmSet", true)
                    context.sendBroadcast(this)
                }
            }
        }

        /**
         * Trigger time is wall clock, for example now 1,000,000 ms plus 30000 gives 1,030,000 ms,
         * so changing the system clock moves the firing. Reusing the same PendingIntent replaces
         * any earlier schedule, so one safety alarm stays pending.
         */
        fun scheduleAlarmAfter(context: Context, triggerAfterMillis: Long) {
            val am = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            val triggerTime = System.currentTimeMillis() + triggerAfterMillis
            scheduleAlarm(context, am, triggerTime)
        }

        fun cancelAlarm(context: Context, alarmManager: AlarmManager) {
            alarmManager.cancel(createAlarmPendingIntent(context))
        }
    }

    override fun onReceive(context: Context, intent: Intent) {
        val intentaction = intent.action
        val app = DateAlarm.Companion

        scheduleAlarmAfter(context, 30000) // re-arm the safety alarm 30 seconds ahead

        // Stays -1 on every path except "gogogo". -1 fails the 0 until 400 check below, so those
        // paths end right after loadAlarms.
        var index = -1

        when (intentaction) {
            null -> {
                launchSimpleAlarmView(context)
            }

            "com.JalvaLia.gogogo" -> {
                index = intent.getIntExtra("requestCode", -1)
            }

            "com.JalvaLia.gogogohomekey" -> {
                // -2 and -3 open DateAlarm with a Uniqid marker, and any other code opens it with
                // no marker. -4 is handled in place. Every branch returns, so the index handling
                // below never runs.
                val requestCode = intent.getIntExtra("requestCode", -1)
                Intent().apply {
                    setClass(context, DateAlarm::class.java)
                    when (requestCode) {
                        -2 -> putExtra("Uniqid", "gogogohomekey")
                        -3 -> putExtra("Uniqid", "gogogohomekey1")
                        -4 -> {
                            app.loadAlarms(context)
                            // From Android 12, where background starts of foreground services are
                            // restricted, only the counter is raised. Earlier versions start the
                            // countdown service directly.
                            if (SDK_INT >= Build.VERSION_CODES.S) {
                                app.setPendingServiceStarts(app.getPendingServiceStarts() + 1)
                            } else {
                                app.startCountdownService(context)
                            }
                            app.refreshAlarmState(context)
                            val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
                            // Cancels the safety alarm re-armed at the top, so the 30-second loop
                            // stops on this path.
                            cancelAlarm(context, alarmManager)
                            return
                        }
                    }
                    addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    context.startActivity(this)
                    return
                }
            }

            else -> {
                launchSimpleAlarmView(context)
            }
        }

        var alarm: DateAlarm.AlarmItem? = null
        try {
            app.loadAlarms(context)
            // loadAlarms runs first even for out-of-range indices. Any index outside 0..399 ends
            // here without any action.
            if (index !in 0 until 400) return

            // A missing entry falls back to a default AlarmItem, so the steps below run with its
            // defaults.
            alarm = app.getAlarm(index) ?: DateAlarm.AlarmItem()
            SimpleAlarmView.setalarmsound(alarm.getAlarmMode())

            // Every mode except 4 opens DateAlarm with the index, marks the state as coming from
            // the receiver and posts a notification. It then returns, so the speech service starts
            // only for mode 4.
            if (alarm.getAlarmMode() != 4) {
                app.prepareAlarmLaunch(context)
                app.prepareAlarmScreen(context)
                Intent().apply {
                    setClass(context, DateAlarm::class.java)
                    putExtra("Uniqid", "AlarmReceiver")
                    app.getAlarmState().setFromReceiver(true)
                    putExtra("alarmindex", index)
                    addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    context.startActivity(this)
                }
                val mainIntent = Intent(context, DateAlarm::class.java)
                // The label is URL-decoded, for example "Wake%20up" becomes "Wake up". An empty
                // result falls back to app_name. A malformed label throws, and the catch below
                // returns after the activity has already started.
                showNotification(
                    context,
                    (URLDecoder.decode(alarm.getLabel(), "UTF-8").takeIf { it.isNotEmpty() }) ?: app.getStringByName(context, "app_name"),
                    "",
                    mainIntent,
                    5830
                )
                return
            }

            val am = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            // Mode 4 path: cancels the safety alarm, reschedules if DateAlarm reports the need,
            // then disables the alarm and counts it as spoken. saveAlarms comes last, so the
            // stored state includes both changes.
            cancelAlarm(context, am)
            if (app.needsReschedule(context, index)) {
                app.rescheduleAlarms(context)
            }
            // disable alarm
            app.setAlarmEnabled(context, index, false)
            app.setSpokenAlarmCount(app.getSpokenAlarmCount() + 1)
            app.saveAlarms(context)
        } catch (e: Exception) {
            // Any failure while loading or saving returns before the speech service starts.
            return
        }

        try {
            // Starts OnLock_ServiceSpeak in the foreground with one-shot, time-only speech flags
            // and the alarm's volume.
            Intent(context, OnLock_ServiceSpeak::class.java).apply {
                putExtra("isend", false)
                putExtra("isspeak", true)
                putExtra("bonce", true)
                putExtra("bonlytime", true)
                // alarm is non-null here, because reaching this point requires the try block to
                // finish after the assignment.
                putExtra("nvolume", alarm!!.getVolume())
                ContextCompat.startForegroundService(context, this)
            }
        } catch (e: Exception) {
            // ignore
        }
    }
}
