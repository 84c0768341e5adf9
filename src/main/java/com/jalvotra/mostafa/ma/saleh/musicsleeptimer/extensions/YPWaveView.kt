/*
 * Animates a YPWaveView toward a target progress by starting a ProgressBarAnimation, one second by
 * default.
 */
package com.jalvotra.mostafa.ma.saleh.musicsleeptimer.extensions

import com.jalvotra.mostafa.ma.saleh.musicsleeptimer.utils.ProgressBarAnimation
import com.yangp.ypwaveview.YPWaveView

fun YPWaveView.setProgressAnimated(progress: Int, duration: Long = 1000) {
    startAnimation(ProgressBarAnimation(this, progress, duration = duration))
}
