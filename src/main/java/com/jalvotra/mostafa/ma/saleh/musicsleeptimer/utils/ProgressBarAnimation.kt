package com.jalvotra.mostafa.ma.saleh.musicsleeptimer.utils

import android.view.animation.Animation
import android.view.animation.Transformation
import com.yangp.ypwaveview.YPWaveView

/**
 * Moves the wave view's progress from its current value to [progress] over [duration] ms.
 */
class ProgressBarAnimation(
    private val waveView: YPWaveView,
    private val progress: Int,
    duration: Long
) : Animation() {

    private val from = waveView.progress

    init {
        this.duration = duration
    }

    override fun applyTransformation(interpolatedTime: Float, t: Transformation?) {
        waveView.progress = (from + (progress - from) * interpolatedTime).toInt()
    }
}
