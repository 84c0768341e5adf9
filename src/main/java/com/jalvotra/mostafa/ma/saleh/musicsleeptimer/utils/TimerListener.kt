/*
 * Three callbacks: start with the total, each tick and stop with remaining and total.
 */
package com.jalvotra.mostafa.ma.saleh.musicsleeptimer.utils

/**
 * Receives WorkerService's countdown, in seconds.
 */
interface TimerListener {
    fun onTimerStart(duration: Long)
    fun onTimerTick(remaining: Long, duration: Long)
    fun onTimerStop(remaining: Long, duration: Long)
}
