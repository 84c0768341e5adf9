// Stand-in for the wheel picker library, which no reachable registry serves: a number wheel over
// android:min..android:max from the layout. Dragging moves it one value per third of its height,
// wrapping around, and reports each value the user reaches.
package com.super_rabbit.wheel_picker

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View

class WheelPicker(context: Context, attrs: AttributeSet?) : View(context, attrs) {

    private val min: Int
    private val max: Int
    private var listener: OnValueChangeListener? = null
    private var lastY = 0f
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { textAlign = Paint.Align.CENTER }

    var currentItem = 0
        private set

    init {
        // obtainStyledAttributes wants the ids in ascending order: max is 0x01010136, min 0x01010583.
        context.obtainStyledAttributes(attrs, intArrayOf(android.R.attr.max, android.R.attr.min)).apply {
            max = getInt(0, 9)
            min = getInt(1, 0)
            recycle()
        }
        currentItem = min
    }

    fun setOnValueChangeListener(listener: OnValueChangeListener) {
        this.listener = listener
    }

    fun scrollToValue(value: String) {
        currentItem = value.toInt().coerceIn(min, max)
        invalidate()
    }

    private fun wrap(value: Int) = min + Math.floorMod(value - min, max - min + 1)

    override fun onTouchEvent(event: MotionEvent): Boolean {
        val step = height / 3f
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> lastY = event.y
            MotionEvent.ACTION_MOVE -> while (step > 0 && Math.abs(event.y - lastY) >= step) {
                // Dragging up brings the next value to the middle, as on a wheel.
                val up = event.y < lastY
                lastY += if (up) -step else step
                val old = currentItem
                currentItem = wrap(old + if (up) 1 else -1)
                listener?.onValueChange(this, "$old", "$currentItem")
                invalidate()
            }
        }
        return true
    }

    override fun onDraw(canvas: Canvas) {
        val step = height / 3f
        paint.textSize = step * 0.6f
        for (row in -1..1) {
            paint.color = if (row == 0) Color.WHITE else Color.GRAY
            val y = height / 2f + row * step - (paint.descent() + paint.ascent()) / 2
            canvas.drawText("%02d".format(wrap(currentItem + row)), width / 2f, y, paint)
        }
    }
}
