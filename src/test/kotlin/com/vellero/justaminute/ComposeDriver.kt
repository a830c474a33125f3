package com.vellero.justaminute

import android.os.Looper
import android.os.SystemClock
import android.view.InputDevice
import android.view.MotionEvent
import android.view.inputmethod.EditorInfo
import androidx.activity.ComponentActivity
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowChoreographer

/**
 * A small stand-in for androidx.compose.ui:ui-test-junit4 (not served by the registry here):
 * launches an activity under Robolectric, finds Compose nodes through the semantics tree of every
 * Compose root (the activity's and each dialog's window), taps them with real MotionEvents and
 * types through the focused field's InputConnection, as a finger and a keyboard would.
 */
class ComposeDriver<A : ComponentActivity> private constructor(val controller: ActivityController<A>) {
    val activity: A get() = controller.get()


    class Found(val root: ViewRootForTest, val node: SemanticsNode) {
        val texts: List<String>
            get() = node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
                listOfNotNull(node.config.getOrNull(SemanticsProperties.EditableText)?.text) +
                node.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()
        override fun toString() = "#${node.id} $texts ${node.config.map { it.key.name }}"
    }

    /** Lets the main looper run what is due, frame by frame (Compose recomposes and lays out on frames). */
    fun idle(frames: Int = 5) = repeat(frames) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
        // as ui-test does: Robolectric draws no frame, and Compose lays out changed content when it draws
        roots.filter { it.view.isAttachedToWindow }.forEach { it.measureAndLayoutForTest() }
    }

    fun all(): List<Found> = roots.filter { it.view.isAttachedToWindow }.flatMap { root ->
        fun walk(n: SemanticsNode): List<Found> = listOf(Found(root, n)) + n.children.flatMap(::walk)
        walk(root.semanticsOwner.rootSemanticsNode)
    }

    /** Draws frame by frame until [done] holds (the radio and the app's threads run meanwhile). */
    fun until(what: String, done: () -> Boolean) = Phones.until(what, detail = { all() }) { idle(1); done() }

    fun find(predicate: (Found) -> Boolean): Found =
        all().filter(predicate).singleOrNull() ?: throw AssertionError("not exactly one such node in:\n" + all().joinToString("\n"))

    fun onText(text: String): Found = find { text in it.texts }
    fun exists(text: String): Boolean = all().any { text in it.texts }
    fun textField(): Found = find { SemanticsActions.SetText in it.node.config }

    /** DOWN and UP at the node's centre, in screen coordinates shifted into the root view, like ui-test does. */
    fun tap(found: Found) {
        val view = found.root.view
        val onScreen = IntArray(2).also(view::getLocationOnScreen)
        val c = found.node.boundsInRoot.center
        val down = SystemClock.uptimeMillis()
        for ((action, time) in listOf(MotionEvent.ACTION_DOWN to down, MotionEvent.ACTION_UP to down + 40)) {
            val event = MotionEvent.obtain(down, time, action, c.x + onScreen[0], c.y + onScreen[1], 0)
            event.source = InputDevice.SOURCE_TOUCHSCREEN
            event.offsetLocation(-onScreen[0].toFloat(), -onScreen[1].toFloat())
            view.dispatchTouchEvent(event)
            event.recycle()
            idle(2)
        }
        idle()
    }

    /** Taps the field (focus, text input session), then commits the text through its InputConnection. */
    fun typeText(found: Found, text: String) {
        tap(found)
        val connection = found.root.view.onCreateInputConnection(EditorInfo())
        if (connection != null) {
            connection.commitText(text, 1)
        } else { // no input session: fall back to the semantics action
            found.node.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(text))
        }
        idle()
    }

    /** Ends the activity and runs what it leaves, so no Compose work waits on a main looper that the next test resets. */
    fun close() {
        controller.pause().stop().destroy()
        idle()
    }

    fun pressBack() {
        activity.onBackPressedDispatcher.onBackPressed()
        idle()
    }

    companion object {
        private val roots = mutableListOf<ViewRootForTest>()

        fun <A : ComponentActivity> launch(activityClass: Class<A>): ComposeDriver<A> {
            // Robolectric's default Choreographer answers each vsync at once and moves the clock on, so an
            // infinite animation (rememberInfiniteTransition) would keep idle() busy forever. Paused, a
            // frame comes only when idleFor() moves the clock past the next vsync.
            ShadowChoreographer.setPaused(true)
            ShadowChoreographer.setFrameDelay(Duration.ofMillis(16))
            roots.clear()
            ViewRootForTest.onViewCreatedCallback = { roots += it }
            return ComposeDriver(Robolectric.buildActivity(activityClass).setup()).also { it.idle() }
        }
    }
}
