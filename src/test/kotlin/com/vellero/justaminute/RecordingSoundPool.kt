/*
 * Robolectric shadow that logs each SoundPool play as the resource, loop count and rate it was
 * played with.
 */
package com.vellero.justaminute

import android.content.Context
import android.media.SoundPool
import java.util.Collections
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowSoundPool

/** Test shadow: records what every SoundPool plays, by resource (the pools live inside the screens). */
@Implements(SoundPool::class)
class RecordingSoundPool : ShadowSoundPool() {
    data class Played(val resId: Int, val loop: Int, val rate: Float)

    /**
     * Maps the sound id that load returns to its resource; it is kept per pool.
     */
    private val resources = HashMap<Int, Int>()

    @Implementation
    override fun load(context: Context, resId: Int, priority: Int): Int =
        super.load(context, resId, priority).also { resources[it] = resId }

    @Implementation
    override fun _play(soundId: Int, left: Float, right: Float, priority: Int, loop: Int, rate: Float, playerIId: Int): Int {
        // A sound id this pool never loaded is logged as resource 0.
        played += Played(resources[soundId] ?: 0, loop, rate)
        return super._play(soundId, left, right, priority, loop, rate, playerIId)
    }

    companion object {
        /**
         * One static list for all pools, synchronized because app threads may play sounds; tests
         * clear it before use.
         */
        val played: MutableList<Played> = Collections.synchronizedList(mutableListOf())
    }
}
