/*
 * Shows a splash screen whose progress bar fills to 100 over two seconds, then closes itself and
 * opens MainActivity with a fade.
 */
package com.jalvotra.mostafa.ma.saleh.musicsleeptimer.activities

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import androidx.appcompat.app.AppCompatActivity
import com.jalvotra.mostafa.ma.saleh.musicsleeptimer.R
import com.jalvotra.mostafa.ma.saleh.musicsleeptimer.extensions.setProgressAnimated
import kotlinx.android.synthetic.main.activity_splash.*

class SplashActivity : AppCompatActivity() {

    private val duration = 2000L

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)

        // finish() runs before the new activity starts so the splash is not left on the back
        // stack.
        Handler().postDelayed({
            finish()
            startActivity(Intent(this, MainActivity::class.java))
            overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
        }, duration)

        // Uses the same duration as the delayed launch so the bar completes as MainActivity opens.
        progressBar.setProgressAnimated(100, duration)
    }
}
