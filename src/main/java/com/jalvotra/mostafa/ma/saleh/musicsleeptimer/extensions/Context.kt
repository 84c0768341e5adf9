/*
 * Helpers for this app's battery optimization exemption: one reads it from PowerManager, the other
 * opens the system dialog that asks the user to grant it.
 */
package com.jalvotra.mostafa.ma.saleh.musicsleeptimer.extensions

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.PowerManager
import android.provider.Settings

import androidx.core.content.ContextCompat

/**
 * Returns false when the PowerManager service is unavailable, so a missing service reads as not
 * exempt.
 */
fun Context.isIgnoringBatteryOptimizations(): Boolean {
    val powerManager = ContextCompat.getSystemService(this, PowerManager::class.java)
    return powerManager?.isIgnoringBatteryOptimizations(this.packageName) ?: false
}

fun Context.requestIgnoreBatteryOptimization(): Unit? {
    val intent = Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS)
    // The package URI names this app as the subject of the request.
    intent.data = Uri.parse("package:${this.packageName}")

    // returns null when no activity can handle the request
    return if (intent.resolveActivity(this.packageManager) != null) {
        startActivity(intent)
    } else {
        null
    }
}
