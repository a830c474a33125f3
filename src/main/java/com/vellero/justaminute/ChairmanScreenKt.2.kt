package com.vellero.justaminute

import android.content.Context
import android.media.MediaPlayer
import android.media.SoundPool
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlin.Pair
import kotlin.jvm.internal.Ref

// State readers and writers used by the chairman screen, the buzz handling,
// the tick sound effect and the move to the next round.

internal fun readSeats(seats: State<List<JamChairman.Seat>>): List<JamChairman.Seat> = seats.value
internal fun readRound(round: MutableState<Int>): Int = round.value
internal fun writeRound(round: MutableState<Int>, value: Int) { round.value = value }
internal fun readSubject(subject: MutableState<String>): String = subject.value
internal fun writeSubject(subject: MutableState<String>, value: String) { subject.value = value }
internal fun readSpeaker(speaker: MutableState<Int>): Int = speaker.value
internal fun writeSpeaker(speaker: MutableState<Int>, value: Int) { speaker.value = value }
internal fun readRunning(running: MutableState<Boolean>): Boolean = running.value
internal fun writeRunning(running: MutableState<Boolean>, value: Boolean) { running.value = value }
internal fun readChairmanName(chairmanName: MutableState<String>): String = chairmanName.value
internal fun writeChairmanName(chairmanName: MutableState<String>, value: String) { chairmanName.value = value }
internal fun readEditChairman(editChairman: MutableState<Boolean>): Boolean = editChairman.value
internal fun writeEditChairman(editChairman: MutableState<Boolean>, value: Boolean) { editChairman.value = value }
internal fun chairmanOr(chairmanName: MutableState<String>) =
    readChairmanName(chairmanName).ifBlank { "The Chairman" }
internal fun readTenthsUsed(tenthsUsed: MutableState<Int>): Int = tenthsUsed.value
internal fun writeTenthsUsed(tenthsUsed: MutableState<Int>, value: Int) { tenthsUsed.value = value }
internal fun readChallenger(challenger: MutableState<Int>): Int = challenger.value
internal fun writeChallenger(challenger: MutableState<Int>, value: Int) { challenger.value = value }
internal fun readInterrupted(interrupted: MutableState<Boolean>): Boolean = interrupted.value
internal fun writeInterrupted(interrupted: MutableState<Boolean>, value: Boolean) { interrupted.value = value }
internal fun readWhistled(whistled: MutableState<Boolean>): Boolean = whistled.value
internal fun writeWhistled(whistled: MutableState<Boolean>, value: Boolean) { whistled.value = value }
internal fun readBanner(banner: MutableState<String?>): String? = banner.value
internal fun writeBanner(banner: MutableState<String?>, value: String?) { banner.value = value }
internal fun readGameSubjects(gameSubjects: MutableState<List<Pair<String, String>>>): List<Pair<String, String>> = gameSubjects.value
internal fun writeGameSubjects(gameSubjects: MutableState<List<Pair<String, String>>>, value: List<Pair<String, String>>) { gameSubjects.value = value }
internal fun readGameIndex(gameIndex: MutableState<Int>): Int = gameIndex.value
internal fun writeGameIndex(gameIndex: MutableState<Int>, value: Int) { gameIndex.value = value }
internal fun readEpisode(episode: MutableState<String>): String = episode.value
internal fun writeEpisode(episode: MutableState<String>, value: String) { episode.value = value }

private fun playerName(seats: State<List<JamChairman.Seat>>, seat: Int): String {
    val name = readSeats(seats).getOrNull(seat)?.name
    // Seats are 0-based, but the fallback names are 1-based: seat 0 shows as "Player 1".
    return if (name.isNullOrBlank()) "Player ${seat + 1}" else name
}

/** Handle a player's buzz: ignored unless the clock runs and nobody has challenged yet. */
private fun onBuzz(
    soundPool: SoundPool, buzzSound: Int,
    pitch: FloatArray, chairman: JamChairman, running: MutableState<Boolean>, challenger: MutableState<Int>,
    interrupted: MutableState<Boolean>, seats: State<List<JamChairman.Seat>>, banner: MutableState<String?>,
    seat: Int
) {
    // A negative challenger means no buzz has been taken this round. nextRound resets it to -1, so
    // only the first buzz while the clock runs counts.
    if (readRunning(running) && readChallenger(challenger) < 0) {
        // Stopping the clock here also stops the looping tick, because ClockEffect is keyed on the
        // running flag.
        writeRunning(running, false)
        writeChallenger(challenger, seat)
        writeInterrupted(interrupted, true)
        // Buzz at the pitch of the player's seat.
        soundPool.play(buzzSound, 1f, 1f, 1, 0, pitch[seat])
        chairman.sendSomeoneBuzzed(seat, playerName(seats, seat))
        writeBanner(banner, null)
    }
}

@Composable
private fun ClockEffect(
    ctx: Context,
    soundPool: SoundPool,
    tickSound: Int,
    running: MutableState<Boolean>
) {
    // While the clock runs, play the start sound and loop the tick.
    DisposableEffect(readRunning(running)) {
        // The stream stays 0 when the clock is stopped or when SoundPool.play fails, and 0 is
        // never passed to stop.
        val tickStream = Ref.IntRef()
        if (readRunning(running)) {
            // create returns null when the player cannot be built, and then no start sound plays.
            // Each player releases itself when playback ends.
            MediaPlayer.create(ctx, R.raw.stopwatch_start)?.apply {
                setOnCompletionListener { it.release() }
                start()
            }
            // Loop the tick at normal rate.
            val rate = 1f
            // A loop count of -1 repeats the tick until the stream is stopped on dispose.
            tickStream.element = soundPool.play(tickSound, 1f, 1f, 1, -1, rate)
        }
        onDispose {
            if (tickStream.element != 0) soundPool.stop(tickStream.element)
        }
    }
}

private fun readNextRoundRef(nextRoundRef: MutableState<() -> Unit>): () -> Unit = nextRoundRef.value
private fun writeNextRoundRef(nextRoundRef: MutableState<() -> Unit>, value: () -> Unit) { nextRoundRef.value = value }

/**
 * Move to the next round: the next subject of the game becomes the round's
 * subject; once all subjects are used, the end of the game is announced.
 */
private fun nextRound(
    chairman: JamChairman, gameIndex: MutableState<Int>, gameSubjects: MutableState<List<Pair<String, String>>>, banner: MutableState<String?>,
    round: MutableState<Int>, subject: MutableState<String>, episode: MutableState<String>, tenthsUsed: MutableState<Int>,
    whistled: MutableState<Boolean>, interrupted: MutableState<Boolean>, challenger: MutableState<Int>,
    running: MutableState<Boolean>, seats: State<List<JamChairman.Seat>>, speaker: MutableState<Int>
) {
    // Past the last subject, nothing is reset. The round, subject and clock stay as they were. An
    // empty subject list ends silently with no banner.
    if (readGameIndex(gameIndex) >= readGameSubjects(gameSubjects).size) {
        if (readGameSubjects(gameSubjects).isNotEmpty()) writeBanner(banner, "🏁 That's the end of the game — final scores stand!")
        return
    }
    writeRound(round, readRound(round) + 1)
    // Subject and episode are read at the current index before it advances. Moving the increment
    // above these lines would skip a subject and can index past the end.
    writeSubject(subject, readGameSubjects(gameSubjects)[readGameIndex(gameIndex)].first)
    writeEpisode(episode, readGameSubjects(gameSubjects)[readGameIndex(gameIndex)].second)
    writeGameIndex(gameIndex, readGameIndex(gameIndex) + 1)
    writeTenthsUsed(tenthsUsed, 0)
    writeWhistled(whistled, false)
    writeInterrupted(interrupted, false)
    writeChallenger(challenger, -1)
    // A new round always begins with the clock stopped, so the speaker is announced as not
    // running.
    writeRunning(running, false)
    // Rotate round-robin through the players who are connected right now.
    val seated = readSeats(seats).indices.filter { readSeats(seats)[it].connected }
    // Pick by the round just incremented, so round 1 takes the first connected seat. With three
    // connected seats, round 5 gives (5 - 1) % 3 = 1, the second one. With nobody connected, the
    // previous speaker is kept.
    if (seated.isNotEmpty()) writeSpeaker(speaker, seated[(readRound(round) - 1) % seated.size])
    chairman.sendSubject(readSubject(subject))
    // A negative speaker means no seat has been assigned yet, and then no speaker is sent.
    if (readSpeaker(speaker) >= 0) chairman.sendSpeaker(readSpeaker(speaker), playerName(seats, readSpeaker(speaker)), readRunning(running))
}
