/*
 * Keeps one process-wide SoundPool for the remote-key click. init() builds it and starts loading
 * the sound once, and playClick() does nothing while soundPool is still null.
 */
package com.example.testemultiplo.util

import android.content.Context
import android.media.AudioAttributes
import android.media.SoundPool
import com.example.testemultiplo.R

/** Som de clique das teclas do controle remoto (raw/click). */
object SoundManager {
    internal var soundPool: SoundPool? = null
        /**
         * Tests in the module can read it; only init() assigns it.
         */
        private set
    private var clickSoundId = 0

    /** Carrega o som uma única vez; chamadas seguintes são ignoradas. */
    fun init(context: Context) {
        if (soundPool != null) return
        val pool = SoundPool.Builder()
            .setMaxStreams(2)
            .setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_ASSISTANCE_SONIFICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build()
            )
            .build()
        // SoundPool.load is asynchronous, so a playClick() before loading finishes may play
        // nothing.
        clickSoundId = pool.load(context.applicationContext, R.raw.click, 1)
        soundPool = pool
    }

    fun playClick() {
        soundPool?.play(clickSoundId, CLICK_VOLUME, CLICK_VOLUME, 1, 0, 1f)
    }

    private const val CLICK_VOLUME = 0.5f
}
