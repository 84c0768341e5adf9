/*
 * Runs a foreground countdown in seconds that pauses music when it runs out. onStartCommand takes
 * the duration from the intent built by start() and posts timerRunnable, which runs once a second
 * to decrement timer, report the tick, refresh the notification and repost itself. When timer is
 * zero or less, it sends a play-pause key if music is playing and stops the service. onDestroy
 * reports the stop and cancels the handler. A bound client attaches through LocalBinder.
 */
package com.jalvotra.mostafa.ma.saleh.musicsleeptimer.services

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.os.Binder
import android.os.Build
import android.os.Handler
import android.view.KeyEvent

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat

import com.jalvotra.mostafa.ma.saleh.musicsleeptimer.R
import com.jalvotra.mostafa.ma.saleh.musicsleeptimer.activities.MainActivity
import com.jalvotra.mostafa.ma.saleh.musicsleeptimer.extensions.toReadableTime
import com.jalvotra.mostafa.ma.saleh.musicsleeptimer.utils.TimerListener

import java.lang.ref.WeakReference
import java.util.concurrent.TimeUnit

class WorkerService : Service() {

    companion object {
        private const val EXTRA_TIMER = "TimerExtra"
        private const val CHANNEL_ID = "TimerChannel"
        private const val NOTIFICATION_ID = 1

        /**
         * Helper to start this service and return the intent used.
         */
        fun start(context: Context, timer: Long): Intent {
            val intent = Intent(context, WorkerService::class.java)
            intent.putExtra(EXTRA_TIMER, timer)
            context.startService(intent)
            return intent
        }
    }

    private val binder = LocalBinder()
    inner class LocalBinder : Binder() {
        // Held as a weak reference, so every callback site dereferences it with get() and skips
        // the call when the reference is null.
        var timerListener: WeakReference<TimerListener>? = null
            private set

        fun setTimerListener(listener: TimerListener?) {
            timerListener = if (listener != null) WeakReference(listener) else null
            // if the timer is already started then call onTimerStart and onTimerTick callbacks in the listener
            if (timerHandler != null) {
                listener?.onTimerStart(originalDuration)
                listener?.onTimerTick(timer, originalDuration)
            }
        }
    }

    override fun onBind(intent: Intent?): LocalBinder {
        return binder
    }

    override fun onStartCommand(intent: Intent, flags: Int, startId: Int): Int {
        // A missing extra yields -1, and for that value stopSelf is requested.
        originalDuration = intent.getLongExtra(EXTRA_TIMER, -1)
        timer = originalDuration
        if (originalDuration == -1L) {
            stopSelf()
        }
        startForeground(NOTIFICATION_ID, createNotification())

        binder.timerListener?.get()?.onTimerStart(originalDuration)
        // A repeated start cancels the pending runnable first, so two countdowns never run side by
        // side and the count restarts from the new duration.
        timerHandler?.removeCallbacks(timerRunnable)
        timerHandler = Handler()
        timerHandler!!.postDelayed(timerRunnable, 1000)
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        binder.timerListener?.get()?.onTimerStop(timer, originalDuration)
        timerHandler?.removeCallbacks(timerRunnable)
        // A null handler is also the signal setTimerListener checks to decide that no countdown is
        // running.
        timerHandler = null
        super.onDestroy()
    }

    private fun createNotification(): Notification {
        createNotificationChannel()
        val pendingIntent = PendingIntent.getActivity(
            this, 0, Intent(this, MainActivity::class.java), 0
        )
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle("Sleep Timer")
            .setContentText(timer.toReadableTime(TimeUnit.SECONDS))
            .setSmallIcon(R.mipmap.ic_launcher)
            .setBadgeIconType(NotificationCompat.BADGE_ICON_NONE)
            .setPriority(NotificationCompat.PRIORITY_MIN)
            .setContentIntent(pendingIntent)
            .build()
    }

    private var timerHandler: Handler? = null
    private var timer = 0L
    private var originalDuration = 0L
    /**
     * Worked case with a 3 s duration: runs at 1, 2 and 3 s report ticks 2, 1 and 0, and the run
     * at 4 s finds timer at 0, pauses music and stops.
     */
    private val timerRunnable: Runnable by lazy {
        Runnable {
            if (timer <= 0) {
                pauseMusic()
                stopSelf()
            } else {
                timer--
                binder.timerListener?.get()?.onTimerTick(timer, originalDuration)
                timerHandler?.postDelayed(timerRunnable, 1000)

                // update the notification
                val notification = createNotification()
                with(NotificationManagerCompat.from(this)) {
                    notify(NOTIFICATION_ID, notification)
                }
            }
        }
    }

    private fun createNotificationChannel() {
        // Create the NotificationChannel, but only on API 26+
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel whose id already exists changes nothing, so calling this on every
            // notification rebuild has no effect after the first time.
            val channel = NotificationChannel(
                CHANNEL_ID,
                "Timer",
                NotificationManager.IMPORTANCE_MIN
            )
            ContextCompat.getSystemService(this, NotificationManager::class.java)
                ?.createNotificationChannel(channel)
        }
    }


    private fun pauseMusic() {
        // If the audio service cannot be obtained, nothing is paused, but the service still stops.
        val mAudioManager = ContextCompat.getSystemService(this, AudioManager::class.java)
        mAudioManager?.apply {
            // Check if music is actually playing
            if (isMusicActive) {
                // Simulate a press of the play-pause hardware button
                dispatchMediaKeyEvent(
                    KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE)
                )
                dispatchMediaKeyEvent(
                    KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE)
                )
            }
        }
    }
}
