/*
 * Plays the device's default alarm ringtone on a loop, with alarm audio usage, while this screen
 * is in front, unless the static mode set through setalarmsound is 4. The sound starts in onResume
 * and is released in onPause, so leaving the screen silences it and returning starts it again from
 * the beginning. Stop sends the -4 dismiss to AlarmReceiver, releases the player and finishes.
 */
package com.JalvaLia

import android.app.Activity
import android.content.Intent
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.media.RingtoneManager
import android.os.Bundle
import android.widget.Button

/**
 * The alarm screen that the safety alarm opens. It rings while shown (the spoken mode 4 stays
 * silent); Stop dismisses the alarm with "com.JalvaLia.gogogohomekey" and requestCode -4.
 */
class SimpleAlarmView : Activity() {
    private var player: MediaPlayer? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.simple_alarm_view)
        findViewById<Button>(R.id.stop_button)!!.setOnClickListener {
            Intent("com.JalvaLia.gogogohomekey").apply {
                setClass(this@SimpleAlarmView, AlarmReceiver::class.java)
                putExtra("requestCode", -4)
                sendBroadcast(this)
            }
            stopSound()
            finish()
        }
    }

    override fun onResume() {
        super.onResume()
        // Checking player for null keeps a second resume from starting a second player.
        if (alarmMode != 4 && player == null) {
            player = try {
                MediaPlayer().apply {
                    setAudioAttributes(AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_ALARM).build())
                    setDataSource(this@SimpleAlarmView, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM))
                    isLooping = true
                    // Prepares synchronously, so start runs only once the source is ready.
                    prepare()
                    start()
                }
            } catch (e: Exception) {
                // No playable alarm sound on this device: the screen is shown silent.
                null
            }
        }
    }

    override fun onPause() {
        stopSound()
        super.onPause()
    }

    private fun stopSound() {
        // A released player cannot be used again, so the reference is cleared and onResume can
        // build a new one.
        player?.release()
        player = null
    }

    companion object {
        /**
         * Static, so it applies to the next resume of any instance and has to be set before the
         * screen opens.
         */
        private var alarmMode = 0

        @JvmStatic
        fun setalarmsound(mode: Int) {
            alarmMode = mode
        }
    }
}
