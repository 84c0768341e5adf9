/*
 * Lets the user pick a sleep-timer length on three wheel pickers for hours, minutes and seconds,
 * then starts and binds to WorkerService with that total in seconds. Once bound, the activity
 * registers itself as the service's TimerListener, and those callbacks alone drive timerRunning
 * and the countdown display. The chosen length is written to the activity's private preferences on
 * every wheel change and restored into the pickers on create. Binding is made in onStart and
 * released in onStop, and the start/stop button either stops the service or binds with the start
 * intent.
 */
package com.jalvotra.mostafa.ma.saleh.musicsleeptimer.activities

import android.annotation.TargetApi
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Build
import android.os.Bundle
import android.os.IBinder
import android.view.Menu
import android.view.MenuItem
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import com.jalvotra.mostafa.ma.saleh.musicsleeptimer.R
import com.jalvotra.mostafa.ma.saleh.musicsleeptimer.extensions.isIgnoringBatteryOptimizations
import com.jalvotra.mostafa.ma.saleh.musicsleeptimer.extensions.requestIgnoreBatteryOptimization
import com.jalvotra.mostafa.ma.saleh.musicsleeptimer.extensions.setProgressAnimated
import com.jalvotra.mostafa.ma.saleh.musicsleeptimer.extensions.toReadableTime
import com.jalvotra.mostafa.ma.saleh.musicsleeptimer.services.WorkerService
import com.jalvotra.mostafa.ma.saleh.musicsleeptimer.utils.SoundFX
import com.jalvotra.mostafa.ma.saleh.musicsleeptimer.utils.TimerListener
import com.shurajcodx.appratingdialog.AppRatingDialog
import com.super_rabbit.wheel_picker.OnValueChangeListener
import com.super_rabbit.wheel_picker.WheelPicker
import kotlinx.android.synthetic.main.activity_main.*
import java.util.concurrent.TimeUnit
import kotlin.properties.Delegates

class MainActivity : AppCompatActivity() , TimerListener, OnValueChangeListener {

    /**
     * Each assignment swaps the picker and countdown layouts, starts or stops the progress
     * animation and switches the button icon and its accessibility text.
     */
    private var timerRunning: Boolean by Delegates.observable(false) { _, _, running ->
        pickersLayout.visibility = if (running) View.INVISIBLE else View.VISIBLE
        countDownLayout.visibility = if (running) View.VISIBLE else View.INVISIBLE

        if (running)
            progressBar.startAnimation()
        else
            progressBar.stopAnimation()

        startStopButton.apply {
            setImageResource(if (running) R.drawable.ic_stop else R.drawable.ic_play_arrow)
            contentDescription = getString(if (running) R.string.action_stop else R.string.action_start)
        }
    }


    /**
     * Lazy because the synthetic picker views exist only after setContentView; the array is used
     * only to attach this activity as the change listener.
     */
    private val pickers: Array<WheelPicker> by lazy {
        return@lazy arrayOf(
            secondsNumberPicker,
            minutesNumberPicker,
            hoursNumberPicker
        )
    }

    /**
     * On connect, the binder registers this activity for timer callbacks; nothing is cleared on
     * disconnect.
     */
    private val serviceConnection = object : ServiceConnection {

        override fun onServiceDisconnected(name: ComponentName) {}

        override fun onServiceConnected(className: ComponentName, service: IBinder) {
            (service as WorkerService.LocalBinder).setTimerListener(this@MainActivity)
        }

    }


    /**
     * Sums the pickers into seconds, e.g. 1 h, 30 min and 15 s give 3600 + 1800 + 15 = 5415.
     */
    private fun getTotalTimeSelected(): Long {
        return TimeUnit.HOURS.toSeconds(hoursNumberPicker.currentItem.toLong()) +
                TimeUnit.MINUTES.toSeconds(minutesNumberPicker.currentItem.toLong()) +
                secondsNumberPicker.currentItem.toLong()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        checkBatteryOptimization()
        showRatingDialog()

        pickers.forEach { picker ->
            picker.setOnValueChangeListener(this)
        }

        // Restores the saved length first, then writes back whatever total the pickers now show.
        loadSavedTimerDuration()
        saveTimerDuration()
    }

    private fun showRatingDialog() {
        AppRatingDialog.Builder(this)
            .setTriggerCount(2)
            .setLayoutBackgroundColor(R.color.colorBackground)
            .setRepeatCount(5)
            .setTitleTextColor(R.color.colorContent)
            .setMessageTextColor(R.color.colorContent)
            .setRateButtonBackground(R.color.colorAccent)
            .setTitleText(R.string.rating_title)
            .setMessageText(R.string.rating_message)
            .setRateButtonText(R.string.sure, null)
            .setRateLaterButtonText(R.string.maybe_later, null)
            .setNeverRateButtonText(R.string.no_tanks, null)
            .build()
            .show()
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.menu_main, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.menu_settings -> {
                val intent = Intent(this, PreferencesActivity::class.java)
                startActivity(intent)
                overridePendingTransition(R.anim.slide_in_left, R.anim.scale_out)
            }

            else -> {
            }
        }

        return super.onOptionsItemSelected(item)
    }


    @TargetApi(Build.VERSION_CODES.M)
    private fun checkBatteryOptimization() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!isIgnoringBatteryOptimizations())
                requestIgnoreBatteryOptimization()
        }
    }

    private fun loadSavedTimerDuration() {
        getPreferences(Context.MODE_PRIVATE).apply {
            // Falls back to 30 seconds when nothing is saved; e.g. 3725 s splits into 1 hour,
            // toMinutes(125) = 2 minutes, and 3725 − 3720 = 5 seconds.
            val timeToSleep = getLong(KEY_SAVED_TIMER_DURATION, 30)// 30 seconds
            val hours = TimeUnit.SECONDS.toHours(timeToSleep)
            val minutes =
                TimeUnit.SECONDS.toMinutes(timeToSleep - TimeUnit.HOURS.toSeconds(hours))
            val seconds =
                timeToSleep -  (TimeUnit.HOURS.toSeconds(hours) + TimeUnit.MINUTES.toSeconds(minutes))


            // The wheel pickers are positioned by string value, not by index.
            hoursNumberPicker.scrollToValue("$hours")
            minutesNumberPicker.scrollToValue("$minutes")
            secondsNumberPicker.scrollToValue("$seconds")
        }
    }

    override fun onStart() {
        super.onStart()
        val intent = Intent(this, WorkerService::class.java)
        // Without BIND_AUTO_CREATE this binding does not create the service, so it only connects
        // when a timer service is already running, letting a reopened activity pick up the
        // countdown.
        bindService(intent, serviceConnection, BIND_ABOVE_CLIENT)
    }

    fun onPauseClick(view: View) {
        // The UI is not changed here; timerRunning changes only through the listener callbacks.
        if (timerRunning) {
            stopService(Intent(this, WorkerService::class.java))
        } else {
            // Binds with the intent returned by WorkerService.start so the same connection
            // registers this activity as the listener for the new timer.
            bindService(
                WorkerService.start(this, getTotalTimeSelected()), serviceConnection,
                BIND_ABOVE_CLIENT
            )
        }
    }

    override fun onStop() {
        // Pairs with the bind in onStart so the connection is released whenever the activity
        // leaves the foreground.
        unbindService(serviceConnection)
        super.onStop()
    }

    override fun onTimerStart(duration: Long) {
        timerRunning = true
        countDownTextView.text = duration.toReadableTime(TimeUnit.SECONDS)
    }

    override fun onTimerStop(remaining: Long, duration: Long) {
        timerRunning = false
    }

    override fun onTimerTick(remaining: Long, duration: Long) {
        // Progress is measured in milliseconds so the animated bar moves smoothly, e.g. a 90 s
        // timer sets max to 90000.
        progressBar.max = TimeUnit.SECONDS.toMillis(duration).toInt()
        progressBar.setProgressAnimated(TimeUnit.SECONDS.toMillis(remaining).toInt())
        countDownTextView.text = remaining.toReadableTime(TimeUnit.SECONDS)
    }

    /**
     * Every wheel movement plays a tick sound and persists the new total.
     */
    override fun onValueChange(picker: WheelPicker, oldVal: String, newVal: String) {
        SoundFX.play(this, R.raw.tick)
        saveTimerDuration()
    }

    private fun saveTimerDuration() {
        val durationTime = getTotalTimeSelected()
        getPreferences(Context.MODE_PRIVATE)
                .edit()
                .putLong(KEY_SAVED_TIMER_DURATION, durationTime)
                .apply()
    }

    companion object {
        private const val KEY_SAVED_TIMER_DURATION = "SavedTimerDurationKey"
    }

}
