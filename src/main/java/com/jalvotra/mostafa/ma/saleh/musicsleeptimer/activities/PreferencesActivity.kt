/*
 * Puts a PreferencesFragment into the window's content area on first creation only; after
 * recreation the fragment manager restores the old one, so the null check avoids adding a second.
 */
package com.jalvotra.mostafa.ma.saleh.musicsleeptimer.activities

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.jalvotra.mostafa.ma.saleh.musicsleeptimer.fragments.PreferencesFragment

class PreferencesActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .replace(android.R.id.content, PreferencesFragment())
                .commit()
        }
    }
}
