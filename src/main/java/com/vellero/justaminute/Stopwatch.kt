package com.vellero.justaminute

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.graphics.drawscope.scale
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.res.imageResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

private val SLATE = Color(0xFF2C3E50)
private val RED = Color(0xFFC9584A)
internal val GREEN = Color(0xFF6CAB5E)
private val AMBER = Color(0xFFFFD278)

// ---------------------------------------------------------------------------
// Hero widgets
// ---------------------------------------------------------------------------

/**
 * The stopwatch hero.
 *
 * The watch art is drawn at its own pixel geometry (533 px high) and scaled to
 * the canvas height. Each hand is a separate image placed at a fixed offset
 * and re-angled by [rotate] about its pivot at draw time.
 */
@Composable
fun Stopwatch(seconds: Float, modifier: Modifier = Modifier) {
    val dial = ImageBitmap.imageResource(R.drawable.jam_watch)
    val sw = ImageBitmap.imageResource(R.drawable.jam_second_hand)
    val mh = ImageBitmap.imageResource(R.drawable.jam_minute_hand)
    // Width is 0.7354597 of the height, about 392 px at the art's 533 px height, so a single
    // height-based scale cannot distort the art.
    Canvas(modifier.aspectRatio(0.7354597f)) {
        val s = size.height / 533f
        // Scaling about the origin keeps every offset and pivot below in unscaled art pixels.
        scale(s, s, pivot = Offset.Zero) {
            // the dial
            drawImage(dial)

            // minute hand: one mark per 60 seconds
            val minDeg = seconds / 60f * 6f
            // Rotation wraps the translation, so each pivot is in dial coordinates. At 90 s this
            // is 9°, while the second hand turns 540°.
            rotate(minDeg, pivot = Offset(193f, 279f)) {
                translate(178.5f, 232f) {
                    drawImage(mh)
                }
            }

            // second hand
            val secDeg = 6f * seconds
            rotate(secDeg, pivot = Offset(193f, 341f)) {
                translate(179f, 170f) {
                    drawImage(sw)
                }
            }
        }
    }
}

/** The small pill at the top left that leaves the screen. */
@Composable
fun BackPill(onClick: () -> Unit) {
    Box(
        Modifier
            .width(72.dp)
            .height(34.dp)
            .background(SLATE.copy(alpha = 0.85f), RoundedCornerShape(17.dp))
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center
    ) { Text("‹ Back", color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.Bold) }
}
