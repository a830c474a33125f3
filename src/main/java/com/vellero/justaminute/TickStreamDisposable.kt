package com.vellero.justaminute

import android.media.SoundPool
import androidx.compose.runtime.DisposableEffectResult
import kotlin.jvm.internal.Ref

// Stops the running tick stream, if any, when the effect leaves.
internal class TickStreamDisposable(
    private val tickStream: Ref.IntRef,
    private val soundPool: SoundPool,
) : DisposableEffectResult {
    override fun dispose() {
        if (tickStream.element != 0) soundPool.stop(tickStream.element)
    }
}
