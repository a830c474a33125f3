package com.vellero.justaminute

import android.content.Context
import android.media.MediaPlayer
import android.os.Handler
import android.os.Looper
import kotlin.math.PI
import kotlin.math.sin

// Shared playback of the waltz: an opening cue and a closing cue, never both at once.
// Call from the main thread.
object Tune {

    private val h = Handler(Looper.getMainLooper())

    private var opening: MediaPlayer? = null
    private var closing: MediaPlayer? = null
    private var playedThisLaunch = false

    /** Plays the opening from the start, once per process, and fades it out after 8 seconds. */
    fun playOpening(ctx: Context) {
        if (playedThisLaunch) return
        // This is set before the player is created, so a failed create still counts as the one
        // play.
        playedThisLaunch = true
        runCatching { closing?.stop(); closing?.release() }   // only one is audible: the new one wins
        closing = null

        val mp = (MediaPlayer.create(ctx, R.raw.minute_waltz) ?: return).apply {
            opening = this
            setVolume(1f, 1f)
        }
        mp.start()
        // The identity check skips the fade if this player was replaced or stopped before the 8
        // seconds ran out.
        h.postDelayed({ if (opening === mp) fadeOpening() }, 8000L)
    }

    fun fadeOpening() {
        val mp = opening ?: return
        opening = null                       // the fade now owns the player
        val dur = 3000L                      // total length of the fade
        val steps = 60
        val step = dur / steps
        for (i in 1..steps) h.postDelayed({
            // Steps are 50 ms apart; step 30 gives cos(π/2)·0.5+0.5 = 0.5, and step 60 reaches 0
            // before stopping.
            val v = (Math.cos(PI * i / steps) * 0.5 + 0.5).toFloat()    // cosine fade from full volume to silence
            runCatching { mp.setVolume(v, v); if (i == steps) { mp.stop(); mp.release() } }
        }, step * i)
    }

    /** Plays the last 13 seconds with a fade-in. Ignores [playedThisLaunch]. */
    fun playClosing(ctx: Context) {
        if (closing?.isPlaying == true) return
        runCatching { opening?.stop(); opening?.release() }   // only one is audible: the new one wins
        opening = null

        val mp = (MediaPlayer.create(ctx, R.raw.minute_waltz) ?: return).apply {
            closing = this
            seekTo(duration - 13_000)        // start 13 seconds before the end
            setVolume(0f, 0f)
            setOnCompletionListener {
                runCatching { it.release() }
                if (closing === this) closing = null
            }
        }
        mp.start()
        val steps = 20
        val step = 100L
        for (i in 1..steps) h.postDelayed({
            // Step 10 gives sin(π/4) ≈ 0.71; full volume arrives after 2 seconds.
            val v = sin(PI / 2 * i / steps).toFloat()         // quarter sine: swells instead of rising a flat line
            // The identity check leaves a replaced player alone, so a newer cue is never pushed to
            // full volume by this ramp.
            runCatching { if (closing === mp) mp.setVolume(v, v) }
        }, step * i)
    }
}
