// Stand-in for the wave view library, which no reachable registry serves: a circle filled with
// water up to progress/max, whose surface waves while the wave motion is started.
package com.yangp.ypwaveview

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.util.AttributeSet
import android.view.View
import android.view.animation.LinearInterpolator

class YPWaveView(context: Context, attrs: AttributeSet?) : View(context, attrs) {

    var max = 100
        set(value) { field = value; invalidate() }
    var progress = 0
        set(value) { field = value; invalidate() }

    private var phase = 0f
    private val water = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFF29B6F6.toInt() }
    private val border = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = 0xFF81D4FA.toInt(); style = Paint.Style.STROKE; strokeWidth = 6f
    }
    private val path = Path()
    private val wave = ValueAnimator.ofFloat(0f, (2 * Math.PI).toFloat()).apply {
        duration = 1500
        repeatCount = ValueAnimator.INFINITE
        interpolator = LinearInterpolator()
        addUpdateListener { phase = it.animatedValue as Float; invalidate() }
    }

    fun startAnimation() = wave.start()

    fun stopAnimation() {
        wave.cancel()
        phase = 0f
        invalidate()
    }

    override fun onDetachedFromWindow() {
        wave.cancel()
        super.onDetachedFromWindow()
    }

    override fun onDraw(canvas: Canvas) {
        val radius = Math.min(width, height) / 2f
        val cx = width / 2f
        val cy = height / 2f
        val level = cy + radius - 2 * radius * progress.coerceIn(0, max) / max.coerceAtLeast(1)
        path.reset()
        path.addCircle(cx, cy, radius, Path.Direction.CW)
        canvas.save()
        canvas.clipPath(path)
        path.reset()
        path.moveTo(0f, height.toFloat())
        for (x in 0..width step 8) {
            path.lineTo(x.toFloat(), level + radius / 12 * Math.sin(x / radius * Math.PI + phase).toFloat())
        }
        path.lineTo(width.toFloat(), height.toFloat())
        canvas.drawPath(path, water)
        canvas.restore()
        canvas.drawCircle(cx, cy, radius - border.strokeWidth / 2, border)
    }
}
