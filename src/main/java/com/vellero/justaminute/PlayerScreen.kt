/*
 * Runs the player's side of a game. A name is typed and Join pressed, which asks for Bluetooth and
 * starts a JamBuzzer under that name. From then on the screen draws what the buzzer's state flows
 * hold: phase, seat, subject, speaker, banner and a diagnostic line. Effects keyed on the whistle
 * and uninterrupted-tick flows play a sound each time the chairman sends one. The buzzer and a
 * two-stream SoundPool live as long as the screen, and leaving it by any route stops the buzzer
 * and disposes the pool. Presses on the round button go to playBuzzer with the pool, the buzzer,
 * the seat state and the pressed flag.
 */
package com.vellero.justaminute

import android.media.AudioAttributes
import android.media.MediaPlayer
import android.media.SoundPool
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

private val SLATE = Color(0xFF2C3E50)
private val RED = Color(0xFFC9584A)

// The player's buzzer screen: a name to join with, then what the chairman sends and the big buzzer.
@Composable
fun PlayerScreen(onExit: () -> Unit) {
    val ctx = LocalContext.current
    // One JamBuzzer per screen; it stays unstarted until Join is pressed and permission is
    // granted.
    val buzzer = remember { JamBuzzer(ctx) }
    var name by remember { mutableStateOf("") }
    // Once joined is true, the name field and Join button are not shown again on this screen.
    var joined by remember { mutableStateOf(false) }
    // The name is read when the grant arrives, not when this line runs, so the buzzer starts with
    // whatever was typed before Join.
    val join = askBluetooth { buzzer.start(name) }
    val phase by buzzer.phase.collectAsState()
    // The State object is kept as well as its value, because the pointerInput(Unit) handler is set
    // up once and has to read the current seat at each press, not the seat captured at setup.
    val playerState = buzzer.playerNumber.collectAsState()
    val player by playerState
    val subject by buzzer.subject.collectAsState()
    val speaker by buzzer.speaker.collectAsState()
    val speakerName by buzzer.speakerName.collectAsState()
    val clockRunning by buzzer.speakerClockRunning.collectAsState()
    val banner by buzzer.buzzedBanner.collectAsState()
    val diag by buzzer.diag.collectAsState()
    val whistle by buzzer.whistle.collectAsState()
    val tick by buzzer.uninterruptedTick.collectAsState()
    val pressed = remember { mutableStateOf(false) }
    // At most two sounds play at once; the attributes mark them as game sonification.
    val soundPool = remember {
        SoundPool.Builder().setMaxStreams(2).setAudioAttributes(AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_GAME).setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build()).build()
    }
    // Remembered so the buzzer sound is loaded once; load returns the id straight away while
    // loading continues in the background.
    val buzzSound = remember { soundPool.load(ctx, R.raw.buzzer, 1) }
    // The returned object's dispose runs when the screen leaves the composition.
    DisposableEffect(soundPool) { SoundPoolDisposable(soundPool) }
    // Leaving the screen, by the pill, back or otherwise, ends the buzzer.
    DisposableEffect(buzzer) { onDispose { buzzer.stop() } }
    // Back calls stop before leaving, and the disposal above calls it again once the screen is
    // gone, so stop runs twice on this path.
    BackHandler { buzzer.stop(); onExit() }
    // Keyed on the whistle value, so each new nonzero value plays one whistle chosen by
    // whistleIndex from the three sounds. The value starts at 0, so nothing plays when the screen
    // first appears.
    LaunchedEffect(whistle) {
        if (whistle == 0L) return@LaunchedEffect
        val sound = listOf(R.raw.whistle_a, R.raw.whistle_b, R.raw.whistle_c)[buzzer.whistleIndex]
        // Each whistle gets its own player, which releases itself when done; if create returns
        // null, nothing plays.
        MediaPlayer.create(ctx, sound)?.apply { setOnCompletionListener { it.release() }; start() }
    }
    // Plays the closing tune whenever the count changes to a positive value, and also on first
    // composition if it is already positive.
    LaunchedEffect(tick) { if (tick > 0) Tune.playClosing(ctx) }

    val cream = Color(0xFFFFF5E0)
    Box(Modifier.fillMaxSize()) {
        Image(painterResource(R.drawable.jam_london), null, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
        Column(
            Modifier.fillMaxSize().statusBarsPadding().padding(horizontal = 18.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Row(Modifier.fillMaxWidth().padding(top = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                BackPill { buzzer.stop(); onExit() }
                Spacer(Modifier.weight(1f))
                // Seats 0..5 show as Player 1..6; any other value, such as the unassigned one,
                // shows Buzzer.
                Text(if (player in 0..5) "Player ${player + 1}" else "Buzzer", color = cream, fontSize = 24.sp, fontWeight = FontWeight.Black)
                Spacer(Modifier.weight(1f))
            }
            // Before joining, return@Column skips the rest of the column, so no status and no
            // buzzer are drawn.
            if (!joined) {
                OutlinedTextField(value = name, onValueChange = { name = it }, singleLine = true, placeholder = { Text("Your name") })
                // joined is set before the permission request, so the status view appears whether
                // or not the request is then granted.
                Button(onClick = { joined = true; join() }, colors = ButtonDefaults.buttonColors(containerColor = RED)) {
                    Text("Join the game", fontSize = 18.sp, fontWeight = FontWeight.Bold)
                }
                return@Column
            }
            // The when has no else, so adding a value to JamBuzzer.Phase will not compile until it
            // gets a status text here.
            val status = when (phase) {
                JamBuzzer.Phase.IDLE -> "Starting\u2026"
                JamBuzzer.Phase.ADVERTISING -> "Waiting for the chairman\u2026"
                // Linked to the chairman but not yet given a seat in 0..5.
                JamBuzzer.Phase.CONNECTED -> if (player in 0..5) "Connected" else "Connected, waiting for a seat\u2026"
                JamBuzzer.Phase.REJECTED -> "The game is full"
                JamBuzzer.Phase.BLUETOOTH_OFF -> "Bluetooth is off"
            }
            Text(status, color = cream, fontSize = 17.sp)
            // A blank subject hides the whole card.
            if (subject.isNotBlank()) Column(
                Modifier.fillMaxWidth().background(Color.White.copy(alpha = 0.92f), RoundedCornerShape(16.dp)).padding(14.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Text("\u201c$subject\u201d", color = SLATE, fontSize = 21.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
                // Looked up again only when the subject changes; a null or blank result leaves out
                // the episode line.
                val episode = remember(subject) { Episodes.of(ctx, subject) }
                if (!episode.isNullOrBlank()) Text("First used in: $episode", color = Color(0xFF59595E), fontSize = 11.sp, fontStyle = FontStyle.Italic)
            }
            // A negative speaker hides this line; when the speaker is this phone's own seat, it
            // reads "you".
            if (speaker >= 0) Text(
                "Speaking: " + (if (speaker == player) "you" else speakerName) + if (clockRunning) " \u2014 the clock is running" else " \u2014 the clock is stopped",
                color = cream, fontSize = 17.sp, fontWeight = FontWeight.Bold
            )
            // A null banner shows nothing; any text appears in a yellow strip.
            banner?.let {
                Text(it, Modifier.fillMaxWidth().background(Color(0xFFFFD400), RoundedCornerShape(12.dp)).padding(8.dp),
                    color = Color.Black, fontSize = 18.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
            }
            // The weighted spacer pushes the buzzer and the diagnostic line to the bottom of the
            // screen.
            Spacer(Modifier.weight(1f))
            // The buzzer: press and release go to the chairman; it looks pressed while held.
            Box(
                Modifier
                    .size(220.dp)
                    .background(if (pressed.value) Color(0xFF8E2F25) else RED, CircleShape)
                    .pointerInput(Unit) { awaitEachGesture { playBuzzer(soundPool, buzzSound, buzzer, playerState, pressed) } },
                contentAlignment = Alignment.Center
            ) { Text("BUZZ", color = Color.White, fontSize = 36.sp, fontWeight = FontWeight.Black) }
            // The diagnostic text is always shown, faded, under the buzzer.
            Text(diag, color = cream.copy(alpha = 0.7f), fontSize = 11.sp)
            Spacer(Modifier.height(10.dp))
        }
    }
}
