/*
 * Robolectric tests of DateAlarm's settings bars, the label it shows when opened by the alarm
 * receiver and the service it starts on resume, and of SimpleAlarmView's ringing and stop button.
 * Flags go on the shared DateAlarm.instance helper before buildActivity(...).setup(), because
 * setup runs create, start and resume and the screen reads the flags there.
 */
package com.JalvaLia

import android.content.Intent
import android.media.MediaPlayer
import android.os.Looper
import android.view.MotionEvent
import android.widget.Button
import android.widget.SeekBar
import android.widget.TextView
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
import org.robolectric.shadows.ShadowMediaPlayer

@RunWith(RobolectricTestRunner::class)
class ScreensTest {
    private val app = RuntimeEnvironment.getApplication()
    private val helper = DateAlarm.instance

    /**
     * Sends a down event and then an up event at x = width × fraction, mid-height, so the bar sees
     * a user touch. For example, fraction 0.5 on a 200-pixel bar touches x = 100.
     */
    private fun drag(bar: SeekBar, fraction: Float) {
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
            bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, bar.width * fraction, bar.height / 2f, 0))
        }
    }

    @Test
    fun seekBarSavesWhatTheUserDragsButNotProgrammaticChanges() {
        val activity = Robolectric.buildActivity(DateAlarm::class.java).setup().get()
        val prefs = app.getSharedPreferences("alarms", 0)
        val opacity = activity.findViewById<SeekBar>(R.id.opacity_seek)!!
        assertEquals(100, opacity.progress)

        // A progress set from code must not be saved, so the key stays absent until a touch.
        opacity.progress = 40
        assertFalse(prefs.contains("opacity"))

        drag(opacity, 0.5f)
        assertEquals(opacity.progress, prefs.getInt("opacity", -1))
        // The bar's padding makes a touch map to progress only roughly, so any value near the
        // midpoint 50 passes.
        assertTrue(opacity.progress in 30..70)
        val textSize = activity.findViewById<SeekBar>(R.id.text_size_seek)!!
        drag(textSize, 1f)
        assertEquals(40f, helper.getPrefs().getFontSize())
    }

    @Test
    fun openedByTheReceiverItShowsTheRungAlarmLabelOnce() {
        storeAlarms(DateAlarm.AlarmItem(2, "Wake%20up", 0, 80, 0, true))
        // The flag is set before the screen is built and is expected to be cleared afterwards, so
        // a later opening shows no label. The extra alarmindex 2 matches the stored item's first
        // field.
        helper.getAlarmState().setFromReceiver(true)
        val intent = Intent(app, DateAlarm::class.java).putExtra("alarmindex", 2)
        val activity = Robolectric.buildActivity(DateAlarm::class.java, intent).setup().get()
        assertEquals("Wake up", activity.findViewById<TextView>(R.id.alarm_label)!!.text.toString())
        assertFalse(helper.getAlarmState().isFromReceiver())
    }

    @Test
    fun resumeStartsTheCountdownServiceOnceWhenStartsArePending() {
        // Two pending starts still give a single start and reset the count to 0, so the later
        // resume starts nothing.
        helper.setPendingServiceStarts(2)
        val controller = Robolectric.buildActivity(DateAlarm::class.java).setup()
        assertEquals(OnLock_ServiceCountdown::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        assertEquals(0, helper.getPendingServiceStarts())
        controller.pause().resume()
        assertNull(shadowOf(app).nextStartedService)
    }

    @Test
    fun alarmScreenRingsUntilStopDismissesTheAlarm() {
        val players = ArrayList<MediaPlayer>()
        // Each data source gets a default MediaInfo, which ShadowMediaPlayer needs before it
        // accepts the source. The listener collects every player the screen creates.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo() }
        ShadowMediaPlayer.setCreateListener { player, _ -> players.add(player) }
        SimpleAlarmView.setalarmsound(4)
        Robolectric.buildActivity(SimpleAlarmView::class.java).setup()
        assertTrue(players.isEmpty())

        SimpleAlarmView.setalarmsound(0)
        AlarmReceiver.scheduleAlarmAfter(app, 30_000)
        val activity = Robolectric.buildActivity(SimpleAlarmView::class.java).setup().get()
        assertTrue(players.single().isPlaying)

        activity.findViewById<Button>(R.id.stop_button)!!.performClick()
        // Runs the work that the click posted before the checks. END is the state that a released
        // player reaches.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(activity.isFinishing)
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.single()).state)
        assertEquals(emptyList<Pair<String, Int>>(), armed())
    }
}
