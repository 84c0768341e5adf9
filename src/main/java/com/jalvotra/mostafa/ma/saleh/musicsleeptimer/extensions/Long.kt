/*
 * Formats a duration as a clock string, showing hours only when there is at least one.
 */
package com.jalvotra.mostafa.ma.saleh.musicsleeptimer.extensions

import java.util.concurrent.TimeUnit

/**
 * Whole hours, then whole minutes, are subtracted so each field holds only its remainder; 3 725
 * 000 ms gives 01:02:05, and 65 000 ms gives 01:05.
 */
fun Long.toReadableTime(timeUnit: TimeUnit = TimeUnit.MILLISECONDS): String {
    var ms = timeUnit.toMillis(this)
    val builder = StringBuilder()

    val hours = TimeUnit.MILLISECONDS.toHours(ms)
    ms -= TimeUnit.HOURS.toMillis(hours)
    val minutes = TimeUnit.MILLISECONDS.toMinutes(ms)
    ms -= TimeUnit.MINUTES.toMillis(minutes)
    val seconds = TimeUnit.MILLISECONDS.toSeconds(ms)

    if (hours > 0) {
        builder.append(addZeroPadding(hours))
        builder.append(":")
    }
    builder.append(addZeroPadding(minutes))
    builder.append(":")
    builder.append(addZeroPadding(seconds))

    return builder.toString()
}

private fun addZeroPadding(value: Long): String {
    // Pads to two characters and replaces the space with a zero, so 5 becomes 05 and 123 stays
    // 123.
    return "%2s".format("%d".format(value)).replace(' ', "%d".format(0).first())
}
