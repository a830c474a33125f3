package com.vellero.justaminute

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlin.Pair
import kotlin.jvm.internal.Ref

// Game-start routines, the challenge ruling, and the small state accessors
// that the chairman screen's composables call.
private fun startGame(
    scores: Ref.ObjectRef<SnapshotStateList<Int>>,
    gameSubjects: MutableState<List<Pair<String, String>>>,
    gameIndex: MutableState<Int>,
    round: MutableState<Int>,
    banner: MutableState<String?>,
    chairman: JamChairman,
    subject: MutableState<String>,
    episode: MutableState<String>,
    tenthsUsed: MutableState<Int>,
    whistled: MutableState<Boolean>,
    interrupted: MutableState<Boolean>,
    challenger: MutableState<Int>,
    running: MutableState<Boolean>,
    seats: State<List<JamChairman.Seat>>,
    speaker: MutableState<Int>,
    name: String,
    subjects: List<Pair<String, String>>
) {
    // The subjects and index must be set before nextRound, which reads both.
    setGameSubjects(gameSubjects, subjects)
    setGameIndex(gameIndex, 0)
    setRound(round, 0)
    // Scores are zeroed element by element, keeping the same list and its size.
    for (i in scores.element.indices) {
        scores.element[i] = 0
    }
    setBanner(banner, "\uD83C\uDF99 $name")
    nextRound(
        chairman, gameIndex, gameSubjects,
        banner, round, subject,
        episode, tenthsUsed, whistled,
        interrupted, challenger, running,
        seats, speaker
    )
}

private fun startRandomGame(
    subjects: List<Pair<String, String>>,
    scores: Ref.ObjectRef<SnapshotStateList<Int>>,
    gameSubjects: MutableState<List<Pair<String, String>>>,
    gameIndex: MutableState<Int>,
    round: MutableState<Int>,
    banner: MutableState<String?>,
    chairman: JamChairman,
    subject: MutableState<String>,
    episode: MutableState<String>,
    tenthsUsed: MutableState<Int>,
    whistled: MutableState<Boolean>,
    interrupted: MutableState<Boolean>,
    challenger: MutableState<Int>,
    running: MutableState<Boolean>,
    seats: State<List<JamChairman.Seat>>,
    speaker: MutableState<Int>
) {
    val subjects2 = subjects
    val scores2 = scores
    val gameSubjects2 = gameSubjects
    val gameIndex2 = gameIndex
    val round2 = round
    val banner2 = banner
    val chairman2 = chairman
    val subject2 = subject
    val episode2 = episode
    val tenthsUsed2 = tenthsUsed
    val whistled2 = whistled
    val interrupted2 = interrupted
    val challenger2 = challenger
    val running2 = running
    val seats2 = seats
    val speaker2 = speaker

    // take(10) yields fewer subjects when fewer than ten exist; shuffled() leaves the source list
    // unchanged.
    startGame(
        scores2,
        gameSubjects2,
        gameIndex2,
        round2,
        banner2,
        chairman2,
        subject2,
        episode2,
        tenthsUsed2,
        whistled2,
        interrupted2,
        challenger2,
        running2,
        seats2,
        speaker2,
        "New game — ten subjects",
        subjects2.shuffled().take(10)
    )
}

internal fun rule(
    chairman: JamChairman,
    scores: Ref.ObjectRef<SnapshotStateList<Int>>,
    challenger: MutableState<Int>,
    speaker: MutableState<Int>,
    chairmanName: MutableState<String>,
    seats: State<List<JamChairman.Seat>>,
    banner: MutableState<String?>,
    running: MutableState<Boolean>,
    upheld: Boolean
) {
    // The challenger is read and then cleared before any branch returns, so every ruling path
    // leaves no challenge pending.
    val ch = getChallenger(challenger)
    setChallenger(challenger, -1)
    // A negative challenger means nothing is pending; the buzz is still resolved so the other side
    // is not left waiting.
    if (ch < 0) {
        chairman.sendBuzzResolved()
        return
    }
    // A self-challenge changes no score and keeps the current speaker.
    if (ch == getSpeaker(speaker)) {
        val note =
            "${chairmanOr(chairmanName)} notes that ${playerName(seats, ch)} challenged themselves — no points!"
        setBanner(banner, "🤨 $note")
        chairman.sendBuzzResolved(note)
        return
    }
    // An upheld challenge gives the challenger a point and the floor, and the new speaker is sent
    // before the ruling.
    if (upheld) {
        scores.element[ch]++
        setSpeaker(speaker, ch)
        chairman.sendSpeaker(ch, playerName(seats, ch), isRunning(running))
    } else {
        // On a rejected challenge the speaker earns the point, but only for a seat in 0..5; a
        // speaker of -1 scores nothing.
        val sp = getSpeaker(speaker)
        if (sp in 0..5) {
            scores.element[sp]++
        }
    }
    setBanner(banner, null)
    // This reads the speaker after any change above, so an upheld ruling names the challenger who
    // has just taken over.
    chairman.sendBuzzResolved(
        ChallengePhrases.ruling(
            upheld, chairmanOr(chairmanName),
            playerName(seats, getSpeaker(speaker))
        )
    )
}

private fun flashValue(flashT: State<Float>): Float {
    val thisFlash = flashT
    return thisFlash.value
}

private fun selectSeat(
    i: Int,
    chairman: JamChairman,
    running: MutableState<Boolean>,
    challenger: MutableState<Int>,
    speaker: MutableState<Int>,
    seats: State<List<JamChairman.Seat>>
) {
    // The speaker can be picked only between rounds and with no challenge pending.
    if (!isRunning(running) && getChallenger(challenger) < 0) {
        setSpeaker(speaker, i)
        chairman.sendSpeaker(i, playerName(seats, i), isRunning(running))
    }
}

private fun advanceGame(
    gameOver: Boolean,
    round: MutableState<Int>,
    chairman: JamChairman,
    gameIndex: MutableState<Int>,
    gameSubjects: MutableState<List<Pair<String, String>>>,
    banner: MutableState<String?>,
    subject: MutableState<String>,
    episode: MutableState<String>,
    tenthsUsed: MutableState<Int>,
    whistled: MutableState<Boolean>,
    interrupted: MutableState<Boolean>,
    challenger: MutableState<Int>,
    running: MutableState<Boolean>,
    seats: State<List<JamChairman.Seat>>,
    speaker: MutableState<Int>,
    subjects: List<Pair<String, String>>,
    scores: Ref.ObjectRef<SnapshotStateList<Int>>
) {
    val round2 = round
    val gameOver2 = gameOver
    val chairman2 = chairman
    val gameIndex2 = gameIndex
    val gameSubjects2 = gameSubjects
    val banner2 = banner
    val subject2 = subject
    val episode2 = episode
    val tenthsUsed2 = tenthsUsed
    val whistled2 = whistled
    val interrupted2 = interrupted
    val challenger2 = challenger
    val running2 = running
    val seats2 = seats
    val speaker2 = speaker
    val subjects2 = subjects
    val scores2 = scores

    // A game in progress moves on to its next subject; before the first round or once the game is
    // over, a fresh random game starts.
    if (getRound(round2) > 0 && !gameOver2)
        nextRound(
            chairman2, gameIndex2, gameSubjects2, banner2,
            round2, subject2, episode2, tenthsUsed2,
            whistled2, interrupted2, challenger2,
            running2, seats2, speaker2
        )
    else startRandomGame(
        subjects2, scores2, gameSubjects2, gameIndex2,
        round2, banner2, chairman2, subject2,
        episode2, tenthsUsed2, whistled2, interrupted2,
        challenger2, running2, seats2, speaker2
    )
}

private fun getDraft(draft: MutableState<String>): String {
    val thisDraft = draft
    return thisDraft.value
}

private fun setDraft(draft: MutableState<String>, value: String) {
    val thisDraft = draft
    thisDraft.value = value
}
