/*
 * Handles one press on the buzzer: on touch-down it plays the buzz at the player's pitch and marks
 * the press in both the pressed state and the JamBuzzer, then clears both when the pointer lifts
 * or the gesture is cancelled.
 */
package com.vellero.justaminute

import android.media.SoundPool
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.AwaitPointerEventScope

suspend fun AwaitPointerEventScope.playBuzzer(
    soundPool: SoundPool,
    buzzSound: Int,
    buzzer: JamBuzzer,
    player: State<Int>,
    pressed: MutableState<Boolean>
) {
    awaitFirstDown()
    // Each player buzzes at its own pitch; any other player index uses the normal rate.
    val pitchByPlayer = floatArrayOf(1.0f, 1.26f, 0.79f, 1.50f, 0.63f, 1.12f)
    val pitch = pitchByPlayer.getOrElse(player.value) { 1.0f }
    // Full volume on both channels, priority 1, and loop 0, so the sound plays once.
    soundPool.play(buzzSound, 1f, 1f, 1, 0, pitch)
    pressed.value = true
    buzzer.button(true)
    waitForUpOrCancellation()
    pressed.value = false
    buzzer.button(false)
}
