package com.jalvotra.mostafa.ma.saleh.musicsleeptimer.utils

import android.content.Context
import android.media.MediaPlayer
import androidx.annotation.RawRes

/**
 * Plays short sound effects from res/raw, each on its own player that is released when done.
 */
object SoundFX {
    fun play(context: Context, @RawRes sound: Int) {
        MediaPlayer.create(context, sound)?.apply {
            setOnCompletionListener { it.release() }
            start()
        }
    }
}
