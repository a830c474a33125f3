/*
 * Releases the given SoundPool when a Compose DisposableEffect that returns this result leaves
 * composition or restarts.
 */
package com.vellero.justaminute

import android.media.SoundPool
import androidx.compose.runtime.DisposableEffectResult

class SoundPoolDisposable(private val soundPool: SoundPool) : DisposableEffectResult {
    override fun dispose() {
        soundPool.release()
    }
}
