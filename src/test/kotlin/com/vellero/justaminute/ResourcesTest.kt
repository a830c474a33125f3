/*
 * Checks the episodes asset and that the committed drawables, sounds and theme exist and can be
 * opened.
 */
package com.vellero.justaminute

import android.graphics.BitmapFactory
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ResourcesTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun episodesComeFromTheAsset() {
        assertEquals("Series 1, Episode 1", Episodes.of(app, "The Thames"))
        // A subject whose episode is blank yields an empty string, while an unknown subject yields
        // null.
        assertEquals("", Episodes.of(app, "Snow"))          // a blank episode is kept, blank
        assertNull(Episodes.of(app, "Not a subject"))
    }

    @Test
    fun everyCommittedIdOpens() {
        val res = app.resources
        for (id in listOf(R.drawable.jam_audience, R.drawable.jam_hero, R.drawable.jam_logo, R.drawable.jam_london,
                R.drawable.jam_minute_hand, R.drawable.jam_second_hand, R.drawable.jam_watch, R.mipmap.ic_launcher)) {
            // decodeResource gives null for an image it cannot decode; the resource name labels
            // the failure.
            assertNotNull(res.getResourceName(id), BitmapFactory.decodeResource(res, id))
        }
        // the stopwatch art is drawn at its own pixel geometry
        val dial = BitmapFactory.decodeResource(res, R.drawable.jam_watch)
        assertEquals(533, dial.height)
        assertEquals(392, dial.width)
        for (id in listOf(R.raw.buzzer, R.raw.minute_waltz, R.raw.stopwatch_end, R.raw.stopwatch_loop_a,
                R.raw.stopwatch_start, R.raw.whistle_a, R.raw.whistle_b, R.raw.whistle_c)) {
            // Each sound must begin with the four bytes "RIFF", the header of a RIFF container
            // such as WAV.
            assertEquals("RIFF", res.openRawResource(id).use { String(it.readBytes().copyOf(4)) })
        }
        // The theme must resolve under the style type with its own name.
        assertTrue(res.getResourceName(R.style.Theme_JustAMinute).endsWith("style/Theme_JustAMinute"))
    }
}
