/*
 * Speaks the time with TextToSpeech as a foreground service. Every start first posts notification
 * 585 to meet the foreground start, then reads the extras. The engine is created on the first
 * speak request, and speech waits for onInit; a later request speaks at once if the engine is
 * ready. With once set, the utterance's done or error callback stops the service, and onDestroy
 * shuts the engine down.
 */
package com.JalvaLia

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Build.VERSION.SDK_INT
import android.os.Bundle
import android.os.IBinder
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import androidx.core.app.NotificationCompat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Speaks the current time aloud (the spoken alarm mode). Extras: isend stops the service, isspeak
 * speaks, bonce stops once spoken, bonlytime speaks the time only (else date and time), nvolume is
 * the volume, 0-100.
 */
class OnLock_ServiceSpeak : Service(), TextToSpeech.OnInitListener {
    private var tts: TextToSpeech? = null
    private var ready = false
    private var once = true
    private var onlyTime = true
    private var volume = 100

    override fun onBind(intent: Intent): IBinder? {
        return null
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Started with startForegroundService: startForeground comes first.
        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        if (SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager.createNotificationChannel(NotificationChannel("585", "Channel Speak", NotificationManager.IMPORTANCE_LOW))
        }
        val builder = NotificationCompat.Builder(this, "585")
            .setSmallIcon(R.drawable.ic_notificationsmallicon)
            .setContentTitle(getString(R.string.app_name))
        startForeground(585, builder.build())

        val bd = intent?.extras
        // With no extras or with isend set, the service stops. START_NOT_STICKY means the system
        // does not restart it.
        if (bd == null || bd.getBoolean("isend")) {
            stopSelf()
            return START_NOT_STICKY
        }
        // Missing booleans read as false, so a request without bonlytime speaks the date as well
        // as the time, even though the field starts as true.
        once = bd.getBoolean("bonce")
        onlyTime = bd.getBoolean("bonlytime")
        volume = bd.getInt("nvolume", 100)
        if (bd.getBoolean("isspeak")) {
            // A second request that arrives before onInit speaks nothing itself, but its settings
            // replace the earlier ones, so onInit speaks once with the latest settings.
            if (tts == null) {
                tts = TextToSpeech(this, this)
            } else if (ready) {
                speak()
            }
        }
        return START_NOT_STICKY
    }

    override fun onInit(status: Int) {
        // If the engine fails to start, the service stops without speaking.
        if (status != TextToSpeech.SUCCESS) {
            stopSelf()
            return
        }
        ready = true
        speak()
    }

    private fun speak() {
        val pattern = if (onlyTime) "HH:mm" else "EEEE d MMMM yyyy HH:mm"
        val text = SimpleDateFormat(pattern, Locale.getDefault()).format(Date())
        // The 0-100 volume becomes the engine's 0 to 1 scale; 70 gives 0.7.
        val params = Bundle().apply { putFloat(TextToSpeech.Engine.KEY_PARAM_VOLUME, volume / 100f) }
        tts!!.setOnUtteranceProgressListener(object : UtteranceProgressListener() {
            override fun onStart(utteranceId: String) {}

            override fun onDone(utteranceId: String) {
                if (once) stopSelf()
            }

            @Deprecated("Deprecated in Java")
            override fun onError(utteranceId: String) {
                if (once) stopSelf()
            }
        })
        // QUEUE_FLUSH drops any speech still in progress and speaks this text at once.
        tts!!.speak(text, TextToSpeech.QUEUE_FLUSH, params, "time")
    }

    override fun onDestroy() {
        tts?.shutdown()
        super.onDestroy()
    }
}
