// Stand-in for the app rating dialog library, which no reachable registry serves. Each show()
// counts a launch in the app's preferences; the prompt appears at the trigger count, again
// repeatCount launches after "later", and never after "rate" (which opens the store page) or "never".
package com.shurajcodx.appratingdialog

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

class AppRatingDialog private constructor(private val builder: Builder) {

    private val context = builder.context
    private val prefs = context.getSharedPreferences("app_rating_dialog", Context.MODE_PRIVATE)

    fun show() {
        val launches = prefs.getInt(KEY_LAUNCHES, 0) + 1
        prefs.edit().putInt(KEY_LAUNCHES, launches).apply()
        if (prefs.getBoolean(KEY_NEVER, false) || launches < prefs.getInt(KEY_NEXT, builder.triggerCount)) return

        val layout = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(48, 48, 48, 24)
            setBackgroundColor(context.getColor(builder.backgroundColor))
        }
        val dialog = AlertDialog.Builder(context).setView(layout).setCancelable(false).create()
        for ((text, color, size) in listOf(
            Triple(builder.title, builder.titleColor, 22f), Triple(builder.message, builder.messageColor, 16f)
        )) {
            layout.addView(TextView(context).apply {
                setText(text)
                setTextColor(context.getColor(color))
                textSize = size
                setPadding(0, 0, 0, 24)
            })
        }
        fun button(choice: Pair<Int, View.OnClickListener?>, onClick: () -> Unit) = Button(context).apply {
            setText(choice.first)
            setOnClickListener {
                onClick()
                dialog.dismiss()
                choice.second?.onClick(it)
            }
            layout.addView(this)
        }
        button(builder.rate) {
            prefs.edit().putBoolean(KEY_NEVER, true).apply()
            context.startActivity(
                Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=${context.packageName}"))
            )
        }.setBackgroundColor(context.getColor(builder.rateBackground))
        button(builder.later) { prefs.edit().putInt(KEY_NEXT, launches + builder.repeatCount).apply() }
        button(builder.never) { prefs.edit().putBoolean(KEY_NEVER, true).apply() }
        dialog.show()
    }

    class Builder(internal val context: Context) {
        internal var triggerCount = 0
        internal var repeatCount = 0
        internal var backgroundColor = android.R.color.white
        internal var titleColor = android.R.color.black
        internal var messageColor = android.R.color.black
        internal var rateBackground = android.R.color.white
        internal var title = 0
        internal var message = 0
        internal var rate = Pair<Int, View.OnClickListener?>(0, null)
        internal var later = rate
        internal var never = rate

        fun setTriggerCount(count: Int) = apply { triggerCount = count }
        fun setRepeatCount(count: Int) = apply { repeatCount = count }
        fun setLayoutBackgroundColor(colorRes: Int) = apply { backgroundColor = colorRes }
        fun setTitleTextColor(colorRes: Int) = apply { titleColor = colorRes }
        fun setMessageTextColor(colorRes: Int) = apply { messageColor = colorRes }
        fun setRateButtonBackground(colorRes: Int) = apply { rateBackground = colorRes }
        fun setTitleText(textRes: Int) = apply { title = textRes }
        fun setMessageText(textRes: Int) = apply { message = textRes }
        fun setRateButtonText(textRes: Int, listener: View.OnClickListener?) = apply { rate = textRes to listener }
        fun setRateLaterButtonText(textRes: Int, listener: View.OnClickListener?) = apply { later = textRes to listener }
        fun setNeverRateButtonText(textRes: Int, listener: View.OnClickListener?) = apply { never = textRes to listener }
        fun build() = AppRatingDialog(this)
    }

    private companion object {
        const val KEY_LAUNCHES = "launches"
        const val KEY_NEVER = "never"
        const val KEY_NEXT = "next"
    }
}
