/*
 * Checks the Bluetooth link between one JamChairman and several JamBuzzers, each on its own phone
 * from Phones.newPhone, with Radio holding the adverts the tests can reach. Each test gets a newly
 * started chairman with Bluetooth granted. Buzzers are built through buzzer(), which records them
 * so tearDown stops them before the chairman. Tests wait with until() for state flows on both
 * sides to reach expected values. advanceClock moves the main looper's clock to fire timed work
 * such as the seat-claim read, press retries and op timeouts without real waiting.
 */
package com.vellero.justaminute

import android.bluetooth.le.AdvertiseCallback
import android.os.Looper
import com.vellero.justaminute.Phones.newPhone
import com.vellero.justaminute.Phones.until
import com.vellero.justaminute.stubs.Radio
import java.time.Duration
import java.util.concurrent.atomic.AtomicBoolean
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** JamChairman and JamBuzzers on separate phones, talking through the Bluetooth LE stand-in. */
@RunWith(RobolectricTestRunner::class)
class BuzzerLinkTest {
    private lateinit var chairman: JamChairman
    private val buzzers = mutableListOf<JamBuzzer>()

    /**
     * Permissions are granted before the chairman starts, so each test begins with a chairman
     * already running.
     */
    @Before fun setUp() {
        Phones.grantBluetooth()
        chairman = JamChairman(newPhone()).apply { start() }
    }

    @After fun tearDown() { buzzers.forEach { it.stop() }; chairman.stop() }

    /**
     * prepare runs before start, so a test can preset buzzer state; for example,
     * aClaimOfATakenSeatGetsTheFirstFreeOne sets a held seat.
     */
    private fun buzzer(name: String, prepare: JamBuzzer.() -> Unit = {}) = JamBuzzer(newPhone()).also { it.prepare(); it.start(name); buzzers += it }

    /**
     * Waits until every buzzer has a seat in 0..5 and the chairman's seat at that number carries
     * the buzzer's name; detail passes both sides' diag text to until.
     */
    private fun seated(vararg names: String): List<JamBuzzer> {
        val bs = names.map { buzzer(it) }
        until("seats for ${names.toList()}", detail = { chairman.diag.value + " / " + bs.map { it.diag.value } }) {
            // The range test comes first, so seats.value is indexed only with a valid seat number.
            bs.all { b -> b.playerNumber.value in 0..5 && chairman.seats.value[b.playerNumber.value].name == b.playerName }
        }
        return bs
    }

    /**
     * Runs the main-looper tasks due within ms by moving the looper's clock rather than sleeping.
     */
    private fun advanceClock(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** Puts an op in flight for [b] whose callback never comes. */
    private fun stuckOp(b: JamChairman.Buzzer) {
        // Waiting for the flag means the op has started, not just been queued, before the caller
        // goes on.
        val running = AtomicBoolean()
        b.enqueue { running.set(true) }
        until("the op in flight") { running.get() }
    }

    /**
     * Six names fill seats 0..5 with no seat shared, and a seventh is refused and left unassigned.
     */
    @Test
    fun seatsEachBuzzerUnderItsNameAndRejectsTheSeventh() {
        val six = seated("Ann", "Bob", "Cy", "Di", "Ed", "Flo")
        assertEquals(setOf(0, 1, 2, 3, 4, 5), six.map { it.playerNumber.value }.toSet())
        assertEquals(6, chairman.seats.value.count { it.connected })
        six.forEach { assertEquals(JamBuzzer.Phase.CONNECTED, it.phase.value) }
        val late = buzzer("Gus")
        until("the seventh is rejected") { late.phase.value == JamBuzzer.Phase.REJECTED }
        assertEquals(JamBuzzer.PLAYER_UNASSIGNED, late.playerNumber.value)
    }

    /**
     * Seat 0 is already taken, so a buzzer claiming 0 is moved to the first free seat, 1, while
     * the first holder keeps seat 0.
     */
    @Test
    fun aClaimOfATakenSeatGetsTheFirstFreeOne() {
        seated("Ann")
        // a buzzer that still holds seat 0 asks for nothing; the chairman reads its claim after 2.5 s
        val back = buzzer("Bob") { playerNumber.value = 0 }
        until("connected") { back.phase.value == JamBuzzer.Phase.CONNECTED }
        // Just past the 2.5 s claim read, so it fires in this single step.
        advanceClock(2600)
        until("Bob seated") { back.playerNumber.value == 1 && chairman.seats.value[1].name == "Bob" }
        assertEquals("Ann", chairman.seats.value[0].name)
    }

    /**
     * One press reaches onBuzz once, and buzzing follows the press and the release. After 4 s of
     * looper time still only one buzz is recorded, which shows the ack ended the retries.
     */
    @Test
    fun aPressAndReleaseReachTheChairmanAndItsAckStopsTheRetries() {
        val (ann, bob) = seated("Ann", "Bob")
        val buzzes = mutableListOf<Int>()
        chairman.onBuzz = { buzzes += it }
        bob.button(true)
        until("the press") { chairman.seats.value[bob.playerNumber.value].buzzing }
        assertEquals(listOf(bob.playerNumber.value), buzzes)
        bob.button(false)
        until("the release") { !chairman.seats.value[bob.playerNumber.value].buzzing }
        advanceClock(4000) // retries would come at 100 ms .. 3.1 s
        // The always-true condition only lets work queued by the clock step run before the
        // assertions.
        until("settled") { true }
        assertEquals(listOf(bob.playerNumber.value), buzzes)
        assertEquals(false, chairman.seats.value[ann.playerNumber.value].buzzing)
    }

    /**
     * Sends each broadcast kind in turn and waits until every seated buzzer shows it; the buzz
     * banner reads differently for the challenger and the one challenged.
     */
    @Test
    fun broadcastsReachEverySeatedBuzzer() {
        val all = seated("Ann", "Bob")
        val (ann, bob) = all
        val subject = "The best way to spend a wet Sunday afternoon in Margate" // three 19-byte chunks
        chairman.sendSubject(subject)
        until("the subject") { all.all { it.subject.value == subject } }

        chairman.sendSpeaker(ann.playerNumber.value, "Ann", true)
        until("the speaker") { all.all { it.speakerName.value == "Ann" && it.speakerClockRunning.value } }
        // The speaker is sent as a seat number, so the other buzzer holds the first buzzer's seat.
        assertEquals(ann.playerNumber.value, bob.speaker.value)

        chairman.sendSomeoneBuzzed(bob.playerNumber.value, "Bob")
        until("the buzz banner") { ann.buzzedBanner.value != null && bob.buzzedBanner.value != null }
        assertEquals("🔔 Bob challenged you!", ann.buzzedBanner.value)
        assertEquals("🔔 You challenged Ann!", bob.buzzedBanner.value)

        chairman.sendBuzzResolved("Nick has upheld the challenge")
        until("the ruling") { all.all { it.buzzedBanner.value == "🎯 Nick has upheld the challenge" } }
        // With no text, the ruling clears the banner instead of showing one.
        chairman.sendBuzzResolved()
        until("the banner cleared") { all.all { it.buzzedBanner.value == null } }

        // An uninterrupted whistle raises the tick count to 1 and sets the whistle index to 2.
        chairman.sendWhistle(2, uninterrupted = true)
        until("the whistle") { all.all { it.whistle.value != 0L && it.uninterruptedTick.value == 1 } }
        all.forEach { assertEquals(2, it.whistleIndex) }
        chairman.sendWhistle(0, uninterrupted = false)
        until("the second whistle") { all.all { it.whistleIndex == 0 } }
        // An interrupted whistle changes the index but leaves the tick count at 1.
        all.forEach { assertEquals(1, it.uninterruptedTick.value) }
    }

    /**
     * Stopping one buzzer frees only its seat; stopping the chairman sends the other buzzer back
     * to advertising with no seat and no banner.
     */
    @Test
    fun aDisconnectFreesTheSeatAndTheBuzzerAdvertisesAgain() {
        val (ann, bob) = seated("Ann", "Bob")
        val bobSeat = bob.playerNumber.value
        bob.stop()
        until("Bob's seat freed") { !chairman.seats.value[bobSeat].connected }
        assertEquals("Ann", chairman.seats.value[ann.playerNumber.value].name)
        chairman.stop()
        until("Ann advertising again") { ann.phase.value == JamBuzzer.Phase.ADVERTISING }
        assertEquals(JamBuzzer.PLAYER_UNASSIGNED, ann.playerNumber.value)
        assertNull(ann.buzzedBanner.value)
    }

    /**
     * An op that never completes holds back the whistle queued after it, until 2.6 s of looper
     * time lets the stuck op time out.
     */
    @Test
    fun aTimedOutOpDoesNotBlockTheNext() {
        val (ann) = seated("Ann")
        chairman.buzzers.values.single().enqueue { /* never completes */ }
        chairman.sendWhistle(1)
        // A real pause plus idling gives an unblocked link time to deliver, so the zero whistle
        // checked next is a real hold-up.
        Thread.sleep(200); until("idle") { true }
        assertEquals(0L, ann.whistle.value)
        advanceClock(2600)
        until("the whistle after the timeout") { ann.whistle.value != 0L }
        assertEquals(1, ann.whistleIndex)
    }

    /**
     * A stuck op whose buzzer then leaves times out once; both later whistles to the remaining
     * buzzer then arrive with no further clock step.
     */
    @Test
    fun anOpLostWithItsBuzzerStallsNoLaterOp() {
        val (ann, bob) = seated("Ann", "Bob")
        val bobSeat = bob.playerNumber.value
        stuckOp(chairman.buzzers.values.single { it.seat == bobSeat })
        bob.stop()
        until("Bob's seat freed") { !chairman.seats.value[bobSeat].connected }
        advanceClock(2600) // the lost op times out
        chairman.sendWhistle(1)
        chairman.sendWhistle(2)
        until("both whistles, with no further timeout") { ann.whistleIndex == 2 }
    }

    /**
     * Stopping while an op is in flight must not keep the next start from seating the buzzer
     * again.
     */
    @Test
    fun aChairmanStoppedMidOpSeatsAgainOnItsNextStart() {
        val (ann) = seated("Ann")
        stuckOp(chairman.buzzers.values.single())
        chairman.stop()
        until("stopped") { chairman.seats.value.none { it.connected } }
        chairman.start()
        until("Ann seated again") { ann.playerNumber.value in 0..5 && chairman.seats.value[ann.playerNumber.value].name == "Ann" }
    }

    /**
     * A refused advert sets BLUETOOTH_OFF, and the next start puts up exactly one new advert.
     */
    @Test
    fun aBuzzerWhoseAdvertFailedAdvertisesOnItsNextStart() {
        chairman.stop() // no scan finds it meanwhile
        val ann = buzzer("Ann")
        until("advertising") { ann.phase.value == JamBuzzer.Phase.ADVERTISING }
        // Takes the pending advert out of Radio under its lock and fails it through the callback
        // the buzzer registered.
        val refused = synchronized(Radio) { Radio.adverts.removeAt(0) }
        refused.callback.onStartFailure(AdvertiseCallback.ADVERTISE_FAILED_INTERNAL_ERROR)
        // Checked without waiting, so the phase has to change within the failure callback itself.
        assertEquals(JamBuzzer.Phase.BLUETOOTH_OFF, ann.phase.value)
        ann.start("Ann")
        assertEquals(JamBuzzer.Phase.ADVERTISING, ann.phase.value)
        // removeAt left the list empty, so a size of 1 means the restart added exactly one advert.
        assertEquals(1, Radio.adverts.size)
    }
}
