/*
 * Builds the settings screen in code with a battery optimization switch, a feedback entry and a
 * read-only version line. The switch is kept in a field so onResume can re-read the exemption,
 * which the user grants outside the app in a system dialog. Checked means exempt, and a checked
 * switch is disabled.
 */
package com.jalvotra.mostafa.ma.saleh.musicsleeptimer.fragments

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle

import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.SwitchPreferenceCompat

import com.jalvotra.mostafa.ma.saleh.musicsleeptimer.R
import com.jalvotra.mostafa.ma.saleh.musicsleeptimer.extensions.isIgnoringBatteryOptimizations
import com.jalvotra.mostafa.ma.saleh.musicsleeptimer.extensions.requestIgnoreBatteryOptimization

class PreferencesFragment : PreferenceFragmentCompat() {

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {

        preferenceManager.apply {
            val context = preferenceManager.context
            val screen = preferenceManager.createPreferenceScreen(context)

            // disable battery optimization
            val disableBatteryOptimization = SwitchPreferenceCompat(context).apply {
                setIcon(R.drawable.ic_battery)
                setTitle(R.string.disable_battery_optimization)
                // Below API 23 there is no battery optimization to escape, so the switch starts
                // checked and therefore disabled.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    isChecked = requireContext().isIgnoringBatteryOptimizations()
                    setOnPreferenceChangeListener { _, newValue ->
                        if (newValue == true) {
                            requireContext().requestIgnoreBatteryOptimization()
                        }
                        // The switch flips at once whatever the user later picks in the system
                        // dialog; onResume replaces it with the real state.
                        true
                    }
                } else {
                    isChecked = true
                }
                setSummary(R.string.disable_battery_optimization_summary)
                // Turning the switch off would do nothing, because the listener acts only on true,
                // so a checked switch is locked.
                isEnabled = isChecked.not()
            }
            screen.addPreference(disableBatteryOptimization)
            // onCreatePreferences runs before onResume, so the lateinit field is set before
            // onResume reads it.
            disableBatteryOptimizationSwitchPreference = disableBatteryOptimization

            // send feedback
            val sendFeedback = Preference(context).apply {
                setIcon(R.drawable.ic_feedback)
                setTitle(R.string.send_feedback)
                setSummary(R.string.send_feedback_summary)

                // ACTION_SENDTO with a mailto URI limits the chooser to apps that handle email.
                setOnPreferenceClickListener {
                    val intent = Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:feedback@sleeptimer.example"))
                    intent.putExtra(Intent.EXTRA_SUBJECT, "Music Sleep Timer Feedback")
                    startActivity(Intent.createChooser(intent, getString(R.string.send_feedback)))
                    true
                }
            }
            screen.addPreference(sendFeedback)

            // app version
            val appVersion = Preference(context).apply {
                val appInfo = requireContext().packageManager.getPackageInfo(requireContext().packageName, 0)
                isSelectable = false
                setIcon(R.drawable.ic_info)
                setTitle(R.string.app_version)
                // Shows versionName followed by the version code in parentheses, using
                // longVersionCode from API 28 on.
                summary = "${appInfo.versionName} (" + (
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) appInfo.longVersionCode else appInfo.versionCode
                        ) + ")"
            }
            screen.addPreference(appVersion)


            setPreferenceScreen(screen)
        }
    }

    private lateinit var disableBatteryOptimizationSwitchPreference: SwitchPreferenceCompat

    override fun onResume() {
        super.onResume()
        disableBatteryOptimizationSwitchPreference.apply {
            // Runs each time the screen returns to the foreground, for example after the system
            // dialog closes, and reapplies the same lock rule.
            isChecked = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                requireContext().isIgnoringBatteryOptimizations()
            } else {
                true
            }
            isEnabled = isChecked.not()
        }
    }
}
