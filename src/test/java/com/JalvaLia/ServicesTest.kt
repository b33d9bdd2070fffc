/*
 * Robolectric tests of DeviceBootReceiver, OnLock_Service and its notification 584,
 * OnLock_ServiceCountdown and ScreenStateReceiver. Alarm times are offsets from now, which is read
 * once per test instance. Services are built by hand and destroyed at the end of each test.
 */
package com.JalvaLia

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
class ServicesTest {
    private val app = RuntimeEnvironment.getApplication()
    private val now = System.currentTimeMillis()
    private val notificationManager = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    private val notifications = shadowOf(notificationManager)

    /**
     * Drains Robolectric's queue of started services. nextStartedService removes each intent it
     * returns and gives null once the queue is empty, so each call lists only the starts since the
     * previous call.
     */
    private fun startedServices() = generateSequence { shadowOf(app).nextStartedService?.component?.className }.toList()

    @Test
    fun bootArmsTheEarliestFutureAlarmAndStartsTheServices() {
        // Only "Soon" should be armed: "Past" is behind now, "Off" is disabled, and "Late" comes
        // after "Soon".
        storeAlarms(
            DateAlarm.AlarmItem(1, "Past", 0, 100, now - 60_000, true),
            DateAlarm.AlarmItem(2, "Off", 0, 100, now + 60_000, false),
            DateAlarm.AlarmItem(6, "Late", 0, 100, now + 7_200_000, true),
            DateAlarm.AlarmItem(8, "Soon", 0, 100, now + 3_600_000, true)
        )
        // Any action other than boot completed must arm nothing and start nothing.
        DeviceBootReceiver().onReceive(app, Intent(Intent.ACTION_MAIN))
        assertEquals(emptyList<Pair<String, Int>>(), armed())
        assertEquals(emptyList<String>(), startedServices())

        DeviceBootReceiver().onReceive(app, Intent(Intent.ACTION_BOOT_COMPLETED))
        assertEquals(listOf("com.JalvaLia.gogogo" to 8), armed())
        assertEquals(AlarmManager.RTC_WAKEUP, scheduledAlarms().single().type)
        assertEquals(now + 3_600_000, scheduledAlarms().single().triggerAtTime)
        // List equality also checks the order: the countdown service must start before the lock
        // service.
        assertEquals(listOf(OnLock_ServiceCountdown::class.java.name, OnLock_Service::class.java.name), startedServices())
        assertTrue(shadowOf(app).registeredReceivers.any { it.broadcastReceiver is ScreenStateReceiver })
    }

    @Test
    fun lockNotificationNamesTheNextAlarmAndItsTapSendsTheHomeKey() {
        storeAlarms(DateAlarm.AlarmItem(4, "Gym%20class", 0, 100, now + 3_600_000, true))
        val lock = Robolectric.buildService(OnLock_Service::class.java).create().startCommand(0, 1)
        val notification = notifications.getNotification(584)
        // The label is stored with %20 and must appear decoded in the notification text.
        assertTrue(notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString().contains("Gym class"))
        val tap = shadowOf(notification.contentIntent)
        assertTrue(tap.isBroadcast)
        assertEquals("com.JalvaLia.gogogohomekey", tap.savedIntent.action)
        // The tap is a broadcast, not an activity start, and it carries requestCode -2 as an
        // extra.
        assertEquals(-2, tap.savedIntent.getIntExtra("requestCode", 0))
        lock.destroy()
    }

    @Test
    fun countdownServiceShowsTheHourIconTicksAndRestartsWhileAlarmsAreAhead() {
        storeAlarms(DateAlarm.AlarmItem(4, "Gym", 0, 100, now + 3_600_000, true))
        val lock = Robolectric.buildService(OnLock_Service::class.java).create()
        val countdown = Robolectric.buildService(OnLock_ServiceCountdown::class.java).create().startCommand(0, 1)
        val hours = listOf("twelve", "one", "two", "three", "four", "five", "six", "seven", "eight", "nine", "ten", "eleven")
        val icon = shadowOf(countdown.get()).lastForegroundNotification.smallIcon.resId
        // The icon name uses the word for the 12-hour clock. At 15:10 Calendar.HOUR is 3, so the
        // name is ic_three01242, while hour 0 maps to twelve.
        assertEquals("ic_${hours[Calendar.getInstance()[Calendar.HOUR]]}01242", app.resources.getResourceEntryName(icon))

        val helper = OnLock_Service.helper
        // -1 is never a real hour, so after one second of looper time the tick must have written
        // the current hour.
        helper.setCurrentHour(-1)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        val tickTime = Calendar.getInstance().apply { timeInMillis = System.currentTimeMillis() }
        assertEquals(tickTime[Calendar.HOUR], helper.getCurrentHour())

        countdown.withIntent(Intent().putExtra("isend", true)).startCommand(0, 2)
        assertTrue(shadowOf(countdown.get()).isStoppedBySelf)
        // Empties the queue so the next check sees only what destroy started. With an alarm still
        // an hour ahead, the countdown service restarts itself.
        startedServices()
        countdown.destroy()
        assertEquals(listOf(OnLock_ServiceCountdown::class.java.name), startedServices())
        lock.destroy()
    }

    @Test
    fun screenOffStopsBothTickersAndScreenOnStartsThemAgain() {
        storeAlarms()
        val lock = Robolectric.buildService(OnLock_Service::class.java).create().startCommand(0, 1)
        val countdown = Robolectric.buildService(OnLock_ServiceCountdown::class.java).create().startCommand(0, 1)
        val helper = OnLock_Service.helper

        ScreenStateReceiver().onReceive(app, Intent(Intent.ACTION_SCREEN_OFF))
        // Clears the notification posted at start and zeroes the time. If two idle minutes leave
        // both unchanged, each ticker has stopped.
        notificationManager.cancelAll()
        helper.setCurrentTime(0)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2))
        assertEquals(0, helper.getCurrentTime())
        assertNull(notifications.getNotification(584))

        ScreenStateReceiver().onReceive(app, Intent(Intent.ACTION_SCREEN_ON))
        // Screen on must set the time and repost notification 584 at once, without idling the
        // looper.
        assertTrue(helper.getCurrentTime() > 0)
        assertNotNull(notifications.getNotification(584))
        countdown.destroy()
        lock.destroy()
    }
}
