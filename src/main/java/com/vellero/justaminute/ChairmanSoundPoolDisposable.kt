/*
 * Releases a chairman's sound pool and clears its onBuzz callback when the Compose effect
 * returning it is disposed.
 */
package com.vellero.justaminute

import android.media.SoundPool
import androidx.compose.runtime.DisposableEffectResult

internal class ChairmanSoundPoolDisposable(
    private val soundPool: SoundPool,
    private val chairman: JamChairman,
) : DisposableEffectResult {
    override fun dispose() {
        soundPool.release()
        chairman.onBuzz = null
    }
}
