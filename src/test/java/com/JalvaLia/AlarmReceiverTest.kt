/*
 * Tests AlarmReceiver with Robolectric by calling onReceive directly with built intents. The
 * results are checked through shadows: started activities and services, posted notifications, and
 * AlarmManager's scheduled alarms. Alarms are seeded through DateAlarm's shared helper, so they
 * are stored the way the app stores them. The helper is a singleton, so a test that relies on its
 * counter or rung flag sets them first.
 */
package com.JalvaLia

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.speech.tts.TextToSpeech
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager
import org.robolectric.shadows.ShadowTextToSpeech
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.abs

/** Stores the alarms through the app's own helper, as the app keeps them. */
fun storeAlarms(vararg items: DateAlarm.AlarmItem) {
    // Loads first, so alarms already stored stay and the new items are appended, then everything
    // is saved.
    val helper = DateAlarm.instance
    val context = RuntimeEnvironment.getApplication()
    helper.loadAlarms(context)
    helper.getAlarms().addAll(items)
    helper.saveAlarms(context)
}

fun scheduledAlarms(): List<ShadowAlarmManager.ScheduledAlarm> =
    shadowOf(RuntimeEnvironment.getApplication().getSystemService(AlarmManager::class.java)).scheduledAlarms

/** The (action, requestCode) of each armed broadcast. */
fun armed() = scheduledAlarms().map { shadowOf(it.operation).savedIntent.let { i -> i.action to i.getIntExtra("requestCode", -1) } }

@RunWith(RobolectricTestRunner::class)
class AlarmReceiverTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Taken when the test instance is built; time checks allow up to 2 s of slack from it.
     */
    private val now = System.currentTimeMillis()

    /**
     * A null action is allowed, and requestCode is put only when it is given.
     */
    private fun receive(action: String?, requestCode: Int? = null) =
        AlarmReceiver().onReceive(app, Intent(action).apply { requestCode?.let { putExtra("requestCode", it) } })

    /**
     * Returns the next started activity and removes it from the queue; null when none is left.
     */
    private fun started() = shadowOf(app).nextStartedActivity

    private fun notificationTitle(id: Int): String {
        val nm = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        return shadowOf(nm).getNotification(id).extras.getCharSequence(Notification.EXTRA_TITLE).toString()
    }

    @Test
    fun safetyAlarmOpensAlarmScreenAndRearmsItselfThirtySecondsAhead() {
        // A null action is expected to behave like the safety action.
        for (action in listOf("com.JalvaLia.safealarm", null)) {
            receive(action)
            assertEquals(SimpleAlarmView::class.java.name, started().component!!.className)
        }
        val safety = scheduledAlarms().single { shadowOf(it.operation).savedIntent.action == "com.JalvaLia.safealarm" }
        // The safety alarm has to be within 2 s of now + 30 s.
        assertTrue(abs(safety.triggerAtTime - (now + 30_000)) < 2_000)
    }

    @Test
    fun ringAlarmOpensDateAlarmAndPostsItsDecodedLabel() {
        // Alarm 3 keeps the defaults, time 0 and disabled, with an empty label; it is used below
        // for the fallback title.
        storeAlarms(DateAlarm.AlarmItem(2, "Wake%20up", 0, 80, now + 60_000, true), DateAlarm.AlarmItem(3, "", 1))
        receive("com.JalvaLia.gogogo", 2)
        val opened = started()
        assertEquals(DateAlarm::class.java.name, opened.component!!.className)
        assertEquals(2, opened.getIntExtra("alarmindex", -1))
        assertTrue(DateAlarm.instance.getAlarmState().isFromReceiver())
        assertEquals("Wake up", notificationTitle(5830))

        receive("com.JalvaLia.gogogo", 3)
        // An empty label falls back to the app name as the notification title.
        assertEquals(app.getString(R.string.app_name), notificationTitle(5830))
    }

    @Test
    fun ringWithoutRequestCodeOpensNothingButRearmsTheSafetyAlarm() {
        receive("com.JalvaLia.gogogo")
        assertNull(started())
        // With no code, the receiver reads -1; the only armed broadcast is the safety alarm, with
        // code -583.
        assertEquals(listOf("com.JalvaLia.safealarm" to -583), armed())
    }

    @Test
    fun spokenAlarmIsDisabledCountedAndTheTimeSpokenAtItsVolume() {
        // Alarm 3 uses spoken mode 4 and is due now; alarm 5 is an hour ahead.
        storeAlarms(DateAlarm.AlarmItem(3, "Talk", 4, 70, now, true), DateAlarm.AlarmItem(5, "Later", 0, 100, now + 3_600_000, true))
        receive("com.JalvaLia.gogogo", 3)

        // Once the spoken alarm is disabled, only alarm 5 is still armed.
        assertEquals(listOf("com.JalvaLia.gogogo" to 5), armed())
        val helper = DateAlarm.instance
        // Reloading from storage shows that the disable and the count were saved, not just changed
        // in memory.
        helper.loadAlarms(app)
        assertFalse(helper.getAlarm(3)!!.isEnabled())
        assertEquals(1, helper.getSpokenAlarmCount())
        val speech = shadowOf(app).nextStartedService
        assertEquals(OnLock_ServiceSpeak::class.java.name, speech.component!!.className)
        assertEquals(70, speech.getIntExtra("nvolume", -1))

        val service = Robolectric.buildService(OnLock_ServiceSpeak::class.java, speech).create().startCommand(0, 1).get()
        val tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
        tts.onInitListener.onInit(TextToSpeech.SUCCESS)
        assertEquals(SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date()), tts.lastSpokenText)
        // Volume 70 reaches the engine as 0.7.
        assertEquals(0.7f, ShadowTextToSpeech.getLastParams()!!.getFloat(TextToSpeech.Engine.KEY_PARAM_VOLUME), 0.001f)
        // Runs the queued main-looper work before checking that the service stopped itself.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(shadowOf(service).isStoppedBySelf)
    }

    @Test
    fun homeKeyOpensDateAlarmWithTheUniqidOfItsCode() {
        // Code -2 maps to "gogogohomekey" and -3 to "gogogohomekey1"; any other code, such as 7,
        // adds no Uniqid.
        for ((code, uniqid) in listOf(-2 to "gogogohomekey", -3 to "gogogohomekey1", 7 to null)) {
            receive("com.JalvaLia.gogogohomekey", code)
            val opened = started()
            assertEquals(DateAlarm::class.java.name, opened.component!!.className)
            assertEquals(uniqid, opened.getStringExtra("Uniqid"))
        }
    }

    @Test
    fun homeKeyDismissCountsTheServiceStartAndCancelsTheSafetyAlarm() {
        val helper = DateAlarm.instance
        // The helper is a singleton, so the count is reset before it is checked.
        helper.setPendingServiceStarts(0)
        helper.getAlarmState().setFromReceiver(true)
        // The -4 dismiss opens nothing, counts one pending service start for DateAlarm.onResume,
        // clears the rung flag, and leaves no broadcast armed.
        receive("com.JalvaLia.gogogohomekey", -4)
        assertNull(started())
        assertEquals(1, helper.getPendingServiceStarts())
        assertFalse(helper.getAlarmState().isFromReceiver())
        assertEquals(emptyList<Pair<String, Int>>(), armed())
    }
}
