// Stand-in for the wheel picker library, which no reachable registry serves.
package com.super_rabbit.wheel_picker

interface OnValueChangeListener {
    fun onValueChange(picker: WheelPicker, oldVal: String, newVal: String)
}
