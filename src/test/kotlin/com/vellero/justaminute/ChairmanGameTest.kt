/*
 * Drives the chairman's screen through MainActivity with ComposeDriver, while JamBuzzers on
 * separate phones join, press and read what the chairman sends. Sounds are checked through the
 * RecordingSoundPool shadow's played list and through ShadowMediaPlayer, whose create listener
 * collects each MediaPlayer made, in order. advance moves the main looper's clock, then settle
 * idles the looper with short real sleeps so the screen's clock coroutine catches up before the UI
 * is drawn. Helpers find the stopwatch as the clickable node with no text, and a player's card as
 * the clickable node with that name. Each test starts on the chairman screen.
 */
package com.vellero.justaminute

import android.os.Looper
import androidx.compose.ui.semantics.SemanticsActions
import com.vellero.justaminute.Phones.newPhone
import com.vellero.justaminute.RecordingSoundPool.Played
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowMediaPlayer

/** The chairman's screen as MainActivity shows it, with buzzers on other phones seated through the stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp", shadows = [RecordingSoundPool::class])
class ChairmanGameTest {
    /**
     * lateinit because it is set in setUp, and reassigned in one test that relaunches the app.
     */
    private lateinit var ui: ComposeDriver<MainActivity>
    private val buzzers = mutableListOf<JamBuzzer>()
    private val media = mutableListOf<ShadowMediaPlayer>()

    @Before fun setUp() {
        // played belongs to the class rather than an instance, so it is cleared before each test.
        RecordingSoundPool.played.clear()
        // Gives every media source a 1000 ms length and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(1000, 0) }
        // Shadows are added in creation order, so media.last() is the most recent sound started.
        ShadowMediaPlayer.setCreateListener { _, player -> media += player }
        ui = Phones.launchApp()
        ui.tap(ui.onText("Chairman"))
    }

    /**
     * Buzzers stop before the app closes, matching BuzzerLinkTest's order.
     */
    @After fun tearDown() { buzzers.forEach { it.stop() }; ui.close() }

    /** Lets the screen's clock coroutine tick in real time without moving the fake clock, then draws. */
    private fun settle() {
        // Fifty idles with 10 ms sleeps give about half a second of wall time for the coroutine.
        repeat(50) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(10) }
        ui.idle(2)
    }

    private fun advance(seconds: Double) {
        // For example, 12.05 s becomes 12050 ms; toLong drops any fraction of a millisecond.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis((seconds * 1000).toLong()))
        settle()
    }

    /**
     * Returns the buzzers in the order given, which is also their seat order.
     */
    private fun seat(vararg names: String): List<JamBuzzer> {
        return names.map { name -> // one at a time, so the seats go in this order
            JamBuzzer(newPhone()).also { it.start(name); buzzers += it; ui.until("$name's card") { ui.exists(name) } }
        }
    }

    private fun has(prefix: String) = ui.all().any { n -> n.texts.any { it.startsWith(prefix) } }
    private fun watch() = ui.find { SemanticsActions.OnClick in it.node.config && it.texts.isEmpty() }
    private fun card(name: String) = ui.find { name in it.texts && SemanticsActions.OnClick in it.node.config }
    /**
     * The score is the first text on the card made only of digits and minus signs, so a negative
     * score such as -1 parses as well.
     */
    private fun scoreOf(name: String) = card(name).texts.first { t -> t.all { it.isDigit() || it == '-' } }.toInt()
    /**
     * Every card has its own + and − signs, so the sign meant is the one whose centre is
     * vertically nearest the named card's centre.
     */
    private fun signOnCard(sign: String, name: String) = ui.all().filter { sign in it.texts }
        .minBy { Math.abs(it.node.boundsInRoot.center.y - card(name).node.boundsInRoot.center.y) }
    /**
     * The subject is the one text opening with a curly quote; both quotes are stripped.
     */
    private fun subjectShown() = ui.all().flatMap { it.texts }.single { it.startsWith("“") }.removeSurrounding("“", "”")
    private fun startGame(vararg names: String): List<JamBuzzer> {
        val seated = seat(*names)
        ui.tap(ui.onText("Start Game"))
        return seated
    }

    /**
     * Before any seat there is a waiting line and no Start Game; two seated players replace it and
     * start at 0.
     */
    @Test
    fun playersAppearWhenSeated() {
        ui.onText("Waiting for players\u2026")
        assertFalse(ui.exists("Start Game"))
        seat("Ann", "Bob")
        assertFalse(ui.exists("Waiting for players\u2026"))
        ui.onText("Start Game")
        assertEquals(0, scoreOf("Ann"))
    }

    @Test
    fun startingAGameDrawsASubjectAndASpeakerAndTellsTheBuzzers() {
        val (ann, bob) = startGame("Ann", "Bob")
        ui.onText("Round: 1")
        val subject = subjectShown()
        // !! fails the test if a shown subject has no entry.
        val episode = Episodes.of(ui.activity, subject)!!
        // The episode line is expected exactly when the entry is non-blank.
        assertEquals(episode.isNotBlank(), ui.exists("First used in: $episode"))
        ui.until("the subject and speaker on the buzzers") {
            listOf(ann, bob).all { it.subject.value == subject && it.speakerName.value == "Ann" && !it.speakerClockRunning.value }
        }
    }

    /**
     * Starting the watch plays the start sound and loops the loop sound (loop -1). At 12.05 s,
     * Used shows 12 and Left shows 47, both rounded down from 12.05 and 47.95.
     */
    @Test
    fun theStopwatchCountsFromTheClockStopsAndResumes() {
        val (ann) = startGame("Ann", "Bob")
        ui.onText("👆 Touch watch to start")
        ui.tap(watch())
        assertTrue(media.any { it.sourceResId == R.raw.stopwatch_start && it.state == ShadowMediaPlayer.State.STARTED })
        assertTrue(Played(R.raw.stopwatch_loop_a, -1, 1f) in RecordingSoundPool.played)
        ui.until("running on the buzzers") { ann.speakerClockRunning.value }
        advance(12.05)
        ui.onText("Used: 12"); ui.onText("Left: 47")
        ui.tap(watch())
        ui.onText("👆 Touch watch to restart")
        ui.until("stopped on the buzzers") { !ann.speakerClockRunning.value }
        // The 5 s spent stopped are not counted, so Used stays at 12.
        advance(5.0)
        ui.onText("Used: 12")
        ui.tap(watch())
        // 12.05 plus 3 running seconds is 15.05, shown as 15.
        advance(3.0)
        ui.onText("Used: 15")
    }

    /**
     * An uninterrupted minute gives the speaker 3 points, and the whistle goes only once per
     * round. In round 2, a denied challenge plus the whistle's extra point leaves the second
     * speaker on 2.
     */
    @Test
    fun theWhistleGoesOnceAtAMinuteAndScoresTheSpeaker() {
        val (ann) = startGame("Ann", "Bob")
        ui.tap(watch())
        advance(60.0)
        assertEquals(R.raw.whistle_b, media.last().sourceResId) // round 1 of a, b, c
        assertTrue(has("🏁 As Ann was speaking as the whistle went, 3 points"))
        assertEquals(3, scoreOf("Ann"))
        ui.until("the whistle on the buzzers") { ann.uninterruptedTick.value == 1 && ann.whistleIndex == 1 }
        ui.onText("Next round")
        advance(60.0) // once a round
        assertEquals(3, scoreOf("Ann"))
        // One whistle player in total across 120 s of round 1.
        assertEquals(1, media.count { it.sourceResId in listOf(R.raw.whistle_a, R.raw.whistle_b, R.raw.whistle_c) })

        ui.tap(ui.onText("Next round")) // round 2: Bob speaks, Ann interrupts and is denied
        ui.tap(watch())
        ann.button(true); ann.button(false)
        ui.until("the challenge") { has("Ann has challenged Bob") }
        // Tapping the denial button rules against the challenge.
        ui.tap(ui.onText("\u2715"))
        ui.tap(watch())
        advance(60.0)
        // Round 2 takes the next of the three whistles after round 1's.
        assertEquals(R.raw.whistle_c, media.last().sourceResId)
        assertTrue(has("🏁 As Bob was speaking as the whistle went, an extra point!"))
        assertEquals(2, scoreOf("Bob"))
        // The interrupted whistle moves the index to 2 but leaves the tick count at 1.
        ui.until("the interrupted whistle on the buzzers") { ann.whistleIndex == 2 && ann.uninterruptedTick.value == 1 }
    }

    /**
     * A press while the watch is stopped brings no challenge and no buzzer sound; one while it
     * runs brings both and stops the watch on the buzzers.
     */
    @Test
    fun aBuzzWhileTheClockRunsChallengesAndOneWhileStoppedIsIgnored() {
        val (ann, bob) = startGame("Ann", "Bob")
        bob.button(true); bob.button(false)
        settle()
        assertFalse(has("Bob has challenged"))
        assertFalse(RecordingSoundPool.played.any { it.resId == R.raw.buzzer })
        ui.tap(watch())
        bob.button(true); bob.button(false)
        ui.until("the challenge") { has("Bob has challenged Ann") }
        assertTrue(Played(R.raw.buzzer, 0, 1.26f) in RecordingSoundPool.played) // seat 2's pitch
        ui.until("the buzz on the buzzers, the watch stopped") {
            ann.buzzedBanner.value == "🔔 Bob challenged you!" && !ann.speakerClockRunning.value
        }
    }

    /**
     * Starts the watch first, because a buzz stops it and a press while it is stopped is ignored.
     */
    private fun challenge(challenger: JamBuzzer) {
        ui.tap(watch())
        challenger.button(true); challenger.button(false)
        ui.until("the challenge") { has("${challenger.playerName} has challenged") }
    }

    /**
     * Upheld, the challenger gains 1 and takes the subject; denied, the speaker gains 1 and the
     * challenger nothing. A speaker challenging themselves gains nothing and is noted.
     */
    @Test
    fun rulingsScoreAndAreAnnounced() {
        val (ann, bob) = startGame("Ann", "Bob")
        challenge(bob)
        ui.tap(ui.onText("Correct"))
        assertEquals(1, scoreOf("Bob"))
        ui.until("the ruling") { ann.buzzedBanner.value == "🎯 The Chairman has upheld the challenge — Bob takes the subject!" }
        challenge(ann)
        ui.tap(ui.onText("\u2715"))
        assertEquals(2, scoreOf("Bob"))
        assertEquals(0, scoreOf("Ann"))
        ui.until("the denial") { ann.buzzedBanner.value == "🎯 The Chairman has denied the challenge — Bob continues!" }
        challenge(bob)
        ui.tap(ui.onText("Correct"))
        // The challenger now holds the subject, so this challenge is against themselves.
        assertTrue(has("🤨 The Chairman notes that Bob challenged themselves"))
        assertEquals(2, scoreOf("Bob"))
    }

    /**
     * Two pluses and a minus leave 1. Tapping a card makes that player the speaker, but not while
     * the watch runs.
     */
    @Test
    fun scoresByHandAndTheSpeakerByTappingACard() {
        val (ann) = startGame("Ann", "Bob")
        ui.tap(signOnCard("+", "Bob")); ui.tap(signOnCard("+", "Bob")); ui.tap(signOnCard("−", "Bob"))
        assertEquals(1, scoreOf("Bob"))
        ui.tap(card("Bob"))
        ui.until("Bob speaking") { ann.speakerName.value == "Bob" }
        ui.tap(watch())
        ui.tap(card("Ann"))
        settle()
        // The card tap during the running watch left the speaker unchanged.
        assertEquals("Bob", ann.speakerName.value)
    }

    /**
     * Each change of subject and speaker moves the round on and draws a subject not yet used. The
     * tenth round's whistle, followed by a watch tap, ends the game, and Start Game then resets
     * round and scores.
     */
    @Test
    fun roundsMoveOnAndTheTenthWhistleEndsTheGame() {
        val (ann) = startGame("Ann", "Bob")
        val subjects = mutableListOf(subjectShown())
        for (round in 2..10) {
            ui.tap(ui.onText("Change subject & speaker"))
            ui.onText("Round: $round")
            subjects += subjectShown()
            val episode = Episodes.of(ui.activity, subjects.last())!!
            assertEquals(episode.isNotBlank(), ui.exists("First used in: $episode"))
        }
        assertEquals(10, subjects.toSet().size)
        // With two players, round 10 falls to the second seat.
        ui.until("Bob speaks in round 10") { ann.speakerName.value == "Bob" && ann.subject.value == subjects.last() }
        ui.tap(watch())
        advance(60.0)
        ui.tap(watch())
        assertTrue(has("🏁 That's the end of the game"))
        ui.onText("Round: 10")
        ui.tap(ui.onText("Start Game"))
        ui.onText("Round: 1")
        assertEquals(0, scoreOf("Bob"))
    }

    /**
     * Finds the name node by the fixed prefix the screen puts before the chairman's name.
     */
    private fun chairmanName() = ui.find { n -> n.texts.any { it.startsWith("\uD83E\uDE91 ") } }

    /**
     * The name is trimmed and then cut: the 20-character trimmed input keeps its first 17. The
     * second edit is abandoned and changes nothing, and the saved name outlives the activity and
     * appears in rulings.
     */
    @Test
    fun theChairmansNameIsCutTrimmedKeptAndAnnounced() {
        ui.tap(chairmanName())
        ui.typeText(ui.textField(), "  Jamie Q. Chairperson")
        ui.tap(ui.onText("\u0053\u0061\u0076\u0065"))
        assertEquals("\uD83E\uDE91 Jamie Q. Chairper", chairmanName().texts.single())
        ui.tap(chairmanName())
        ui.typeText(ui.textField(), "X")
        ui.tap(ui.onText("\u0043\u0061\u006E\u0063\u0065\u006C"))
        assertEquals("\uD83E\uDE91 Jamie Q. Chairper", chairmanName().texts.single())

        ui.close() // and the activity is created anew
        ui = Phones.launchApp()
        ui.tap(ui.onText("Chairman"))
        // The name survives a new activity, so it is held beyond the composition.
        assertEquals("\uD83E\uDE91 Jamie Q. Chairper", chairmanName().texts.single())
        val (ann, bob) = startGame("Ann", "Bob")
        challenge(bob)
        ui.tap(ui.onText("Correct"))
        ui.until("the ruling") { ann.buzzedBanner.value == "🎯 Jamie Q. Chairper has upheld the challenge — Bob takes the subject!" }
    }

    /**
     * The back pill and the system back both leave for the picker and stop the link, which sends a
     * seated buzzer back to advertising; choosing Chairman again seats it again.
     */
    @Test
    fun leavingStopsTheLinkAndReturnsToThePicker() {
        val (ann) = seat("Ann")
        ui.tap(ui.onText("‹ Back"))
        // The picker is recognised by the ? button's description.
        ui.onText("About the Chairman")
        ui.until("Ann sees the chairman go") { ann.phase.value == JamBuzzer.Phase.ADVERTISING }
        ui.tap(ui.onText("Chairman"))
        ui.until("Ann seated again") { ui.exists("Ann") }
        ui.pressBack()
        ui.onText("About the Chairman")
        ui.until("Ann sees the chairman go again") { ann.phase.value == JamBuzzer.Phase.ADVERTISING }
    }
}
