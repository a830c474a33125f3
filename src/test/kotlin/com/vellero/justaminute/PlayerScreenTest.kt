/*
 * Robolectric tests of the player's screen in MainActivity, facing a JamChairman on a second phone
 * (its own Context) linked over the Radio shadows. setUp clears the sound and media recordings,
 * launches the app, starts the chairman and opens the player screen. Each test joins by name,
 * waits on the chairman's seats and the visible texts, and checks the sounds played. tearDown
 * stops any extra buzzers, then the screen, then the chairman.
 */
package com.vellero.justaminute

import android.bluetooth.BluetoothManager
import com.vellero.justaminute.Phones.newPhone
import com.vellero.justaminute.RecordingSoundPool.Played
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowMediaPlayer

/** The player's screen as MainActivity shows it, with a JamChairman on another phone. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp", shadows = [RecordingSoundPool::class])
class PlayerScreenTest {
    private lateinit var ui: ComposeDriver<MainActivity>
    private lateinit var chairman: JamChairman
    /**
     * Extra buzzers that occupy seats; tearDown stops each one.
     */
    private val others = mutableListOf<JamBuzzer>()
    private val media = mutableListOf<ShadowMediaPlayer>()

    @Before fun setUp() {
        RecordingSoundPool.played.clear()
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(20_000, 0) }
        ShadowMediaPlayer.setCreateListener { _, player -> media += player }
        ui = Phones.launchApp()
        chairman = JamChairman(newPhone()).apply { start() }
        ui.tap(ui.onText("Player"))
    }

    @After fun tearDown() { others.forEach { it.stop() }; ui.close(); chairman.stop() }

    /**
     * typeText taps the field before committing the name, so the field has an input session.
     */
    private fun join(name: String) {
        ui.typeText(ui.textField(), name)
        ui.tap(ui.onText("Join the game"))
    }

    @Test
    fun aNamedPlayerIsSeatedAndSeesTheSubjectAndTheSpeaker() {
        join("Zoe")
        // The first phone to join takes seat 0.
        ui.until("seated") { chairman.seats.value[0].name == "Zoe" && ui.exists("Player 1") }
        ui.onText("Connected")
        chairman.sendSubject("The Thames")
        chairman.sendSpeaker(0, "Zoe", true)
        ui.until("the subject") { ui.exists("“The Thames”") && ui.exists("Speaking: you — the clock is running") }
        ui.onText("First used in: Series 1, Episode 1")
        chairman.sendSpeaker(3, "Bob", false)
        ui.until("another speaker") { ui.exists("Speaking: Bob — the clock is stopped") }
    }

    @Test
    fun theBuzzerReachesTheChairmanAndLeavingEndsTheBuzzer() {
        // An empty name is seated under "Player".
        join("")
        ui.until("seated") { chairman.seats.value[0].name == "Player" }
        val buzzes = mutableListOf<Int>()
        chairman.onBuzz = { buzzes += it }
        ui.tap(ui.onText("BUZZ"))
        // tap sends DOWN then UP, so the chairman hears one buzz from seat 0 and then sees the
        // seat no longer buzzing.
        ui.until("the press and release") { buzzes == listOf(0) && !chairman.seats.value[0].buzzing }
        assertTrue(Played(R.raw.buzzer, 0, 1f) in RecordingSoundPool.played)
        ui.tap(ui.onText("‹ Back"))
        ui.onText("About the Player")
        // Going back must disconnect the phone, so the seat is freed.
        ui.until("the seat freed") { !chairman.seats.value[0].connected }
    }

    @Test
    fun anUninterruptedWhistlePlaysTheWhistleAndTheClosingTune() {
        join("Zoe")
        ui.until("seated") { chairman.seats.value[0].connected }
        chairman.sendWhistle(2, uninterrupted = true)
        ui.until("the whistle and the tune") { media.any { it.sourceResId == R.raw.whistle_c } && media.any { it.sourceResId == R.raw.minute_waltz } }
        assertEquals(ShadowMediaPlayer.State.STARTED, media.last { it.sourceResId == R.raw.minute_waltz }.state)
    }

    @Test
    fun aFullGameAndBluetoothOffShowTheirWords() {
        // Six buzzers fill every seat, so the late join must be turned away.
        repeat(6) { i -> others += JamBuzzer(newPhone()).apply { start("P$i") } }
        ui.until("six seated") { chairman.seats.value.all { it.connected && it.name.startsWith("P") } }
        join("Late")
        ui.until("rejected") { ui.exists("The game is full") }
        ui.tap(ui.onText("‹ Back"))
        // Switches off the adapter of the phone running the screen.
        shadowOf(ui.activity.getSystemService(BluetoothManager::class.java)!!.adapter).setEnabled(false)
        ui.tap(ui.onText("Player"))
        join("Zoe")
        // onText throws unless exactly one node shows this text.
        ui.onText("Bluetooth is off")
    }
}
