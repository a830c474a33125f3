/*
 * Runs the chairman's side of a timed speaking game. The screen keeps each piece of round state in
 * a remembered MutableState holder and passes those holders to top-level functions, so buzz
 * callbacks, button handlers and effects all read and write the same values. A LaunchedEffect
 * keyed on running advances a tenths counter against the elapsed-realtime clock up to 600, then
 * awards time-up points. A buzz from JamChairman stops the clock and opens a challenge dialog that
 * is settled through rule. The main button goes through advanceGame, which either starts a
 * shuffled game through startRandomGame and startGame or moves on with nextRound, which resets the
 * round and rotates the speaker.
 */
package com.vellero.justaminute

import androidx.activity.compose.BackHandler
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.interaction.MutableInteractionSource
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
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import android.content.Context
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.media.SoundPool
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlin.jvm.internal.Ref

/**
 * These colours are private to this file; Stopwatch.kt declares its own private SLATE and RED with
 * the same values, so a colour change must be made in both places.
 */
private val SLATE = Color(0xFF2C3E50)
private val RED = Color(0xFFC9584A)

// The chairman's game screen: stopwatch, round stats, subject card, player
// scores, the chairman-name and challenge dialogs, and the sound effects.
@Composable
fun ChairmanScreen(chairman: JamChairman, onExit: () -> Unit) {
    // ctx is used for the shared preferences, the subjects asset, the SoundPool samples and the
    // MediaPlayer whistles and start sound.
    val ctx = LocalContext.current
    // The State object itself is kept, not just its value, so top-level functions such as onBuzz,
    // nextRound and rule read the seat list current when they run rather than the list captured at
    // composition.
    val seatsState = chairman.seats.collectAsState()
    val seats by seatsState
    // Falls back to a 1-based label, so seat 2 with a blank name gives "Player 3"; an index past
    // the list also gets the label because getOrNull returns null.
    fun playerName(i: Int): String {
        val name = seats.getOrNull(i)?.name
        return if (name.isNullOrBlank()) "Player ${i + 1}" else name
    }
    // Each holder is remembered once and handed to the helpers below; the delegated var is only
    // shorthand inside this composable. A speaker of -1 means none chosen yet, and a challenger of
    // -1 further down means no challenge is pending.
    val roundState = remember { mutableStateOf(0) }; var round by roundState
    val subjectState = remember { mutableStateOf("") }; var subject by subjectState
    val speakerState = remember { mutableStateOf(-1) }; var speaker by speakerState
    // Six score slots indexed by seat number, held in a snapshot list so element writes recompose
    // the score circles; only seats 0..5 have a slot, and indexing a higher seat throws.
    val scores = remember { Ref.ObjectRef<SnapshotStateList<Int>>().apply { element = mutableStateListOf(0, 0, 0, 0, 0, 0) } }
    val runningState = remember { mutableStateOf(false) }; var running by runningState
    // The chairman name is kept here across launches.
    val prefs = remember { ctx.getSharedPreferences("jam", Context.MODE_PRIVATE) }
    // Read from preferences once, on first composition; an empty stored name is shown as the
    // fallback from chairmanOr.
    val chairmanNameState = remember { mutableStateOf(prefs.getString("chairman_name", "") ?: "") }; var chairmanName by chairmanNameState
    var editChairman by remember { mutableStateOf(false) }
    // tenthsUsed counts tenths of a second of the current minute, from 0 up to 600.
    val tenthsUsedState = remember { mutableStateOf(0) }; var tenthsUsed by tenthsUsedState
    val challengerState = remember { mutableStateOf(-1) }; var challenger by challengerState
    val interruptedState = remember { mutableStateOf(false) }; var interrupted by interruptedState
    val whistledState = remember { mutableStateOf(false) }; var whistled by whistledState
    // A null banner hides the yellow strip entirely.
    val bannerState = remember { mutableStateOf<String?>(null) }; var banner by bannerState
    // gameSubjects is the current game's chosen subject/episode pairs, and gameIndex points at the
    // next one not yet used.
    val gameSubjectsState = remember { mutableStateOf(emptyList<Pair<String, String>>()) }; var gameSubjects by gameSubjectsState
    val gameIndexState = remember { mutableStateOf(0) }; var gameIndex by gameIndexState
    val episodeState = remember { mutableStateOf("") }; var episode by episodeState
    // Each line of the asset is "subject\tepisode".
    val subjects = remember {
        ctx.assets.open("subjects_episodes.tsv").bufferedReader().readLines().mapNotNull { line ->
            val i = line.indexOf('\t')
            if (i > 0) line.substring(0, i) to line.substring(i + 1) else null
        }
    }
    // At most three streams play at once; the pool is handed to ChairmanSoundPoolDisposable when
    // the screen leaves composition.
    val soundPool = remember { SoundPool.Builder().setMaxStreams(3).setAudioAttributes(AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_GAME).setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build()).build() }
    // SoundPool.load returns a sample id at once while decoding goes on in the background, so a
    // play call made before loading finishes may stay silent.
    val buzzSound = remember { soundPool.load(ctx, R.raw.buzzer, 1) }
    // Keyed on Unit, so it runs once; on leaving composition it disposes the sound holder first
    // and then calls chairman.stop().
    DisposableEffect(Unit) { val freed = ChairmanSoundPoolDisposable(soundPool, chairman); onDispose { freed.dispose(); chairman.stop() } }
    // One playback rate per seat index, all inside SoundPool's 0.5–2.0 range; onBuzz indexes this
    // array directly, so a seat above 5 would throw.
    val pitch = remember { floatArrayOf(1.0f, 1.26f, 0.79f, 1.5f, 0.63f, 1.12f) }
    // Reassigned on every composition, so the handler always reads the current seats.
    chairman.onBuzz = { given -> onBuzz(soundPool, buzzSound, pitch, chairman, runningState, challengerState, interruptedState, seatsState, bannerState, given) }
    // The tick sample goes into the same pool as the buzzer, so both share its three-stream limit.
    val tickSound = remember { soundPool.load(ctx, R.raw.stopwatch_loop_a, 1) }
    // the start sound, then the tick looped while the watch runs
    ClockEffect(ctx, soundPool, tickSound, runningState)
    // Relaunches on every flip of running, which cancels the previous coroutine at its delay. Each
    // start or stop first re-sends the speaker with the new running flag.
    LaunchedEffect(running) {
        if (speaker >= 0) chairman.sendSpeaker(speaker, playerName(speaker), running)
        // Tenths are measured against SystemClock, capped at one minute (600 tenths).
        val baseTenths = tenthsUsed
        val t0 = android.os.SystemClock.elapsedRealtime()
        while (running && tenthsUsed < 600) {
            delay(100)
            tenthsUsed = (baseTenths + (android.os.SystemClock.elapsedRealtime() - t0) / 100).toInt().coerceAtMost(600)
        }
        // Setting running to false just below relaunches this effect, and that new run sees 600
        // tenths; the whistled flag stops it from scoring and whistling a second time.
        if (tenthsUsed >= 600 && !whistled) {
            whistled = true; running = false
            // sendWhistle gets the round number mod 3 (0, 1 or 2) and whether the minute ran
            // without any buzz.
            chairman.sendWhistle(round % 3, !interrupted)
            // rotate the whistle by round number
            val wh = run { val p = MediaPlayer.create(ctx, if (round % 3 == 1) R.raw.whistle_b else if (round % 3 == 2) R.raw.whistle_c else R.raw.whistle_a); p?.setOnCompletionListener { it.release() }; p }
            wh?.start()
            // TIME UP ON THE SPEAKER: whoever had the floor scores 1, plus 2 if not interrupted.
            val who = speaker
            // With no speaker chosen (-1), nobody scores and no banner is set.
            if (who in 0..5) {
                scores.element[who] = scores.element[who] + (if (!interrupted) 3 else 1)
                banner = "🏁 As " + playerName(speaker) + " was speaking as the whistle went, " + (if (!interrupted) "3 points for a whole minute!" else "an extra point!")
            }
        }
    }
    // A local shorthand that binds every state holder, used by the watch tap once the whistle has
    // gone.
    fun nextRound() = nextRound(chairman, gameIndexState, gameSubjectsState, bannerState, roundState, subjectState, episodeState,
        tenthsUsedState, whistledState, interruptedState, challengerState, runningState, seatsState, speakerState)
    // System back does the same as BackPill: it stops the chairman and then leaves the screen.
    BackHandler { chairman.stop(); onExit() }
    val cream = Color(0xFFFFF5E0)
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        Image(
            painter = painterResource(R.drawable.jam_london),
            contentDescription = null,
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Crop
        )
        // A faint translucent wash over the cropped background image.
        Box(Modifier.fillMaxSize().background(Color(0x24FFF7E6)))
        Column(
            modifier = Modifier
                .fillMaxSize()
                .statusBarsPadding()
                .padding(horizontal = 18.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // top bar: exit / title
            Spacer(Modifier.height(4.dp))
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start
            ) {
                BackPill { chairman.stop(); onExit() }
                Spacer(modifier = Modifier.weight(1f))
                Text(
                    text = "Just a Minute\u00ae",
                    color = cream,
                    fontSize = 26.sp,
                    fontWeight = FontWeight.Black
                )
                Spacer(modifier = Modifier.weight(1f))
                // This 72 dp spacer matches BackPill's 72 dp width, so the title stays centred
                // between the two equal weights.
                Spacer(modifier = Modifier.width(72.dp))
            }
            // Tapping the name opens the edit dialog further down.
            Text(
                text = "\uD83E\uDE91 " + chairmanOr(chairmanNameState),
                modifier = Modifier.clickable { editChairman = true }.padding(vertical = 2.dp),
                color = cream,
                fontSize = 15.sp,
                fontWeight = FontWeight.Bold
            )
            Spacer(Modifier.height(4.dp))
            // "Touch watch" hint, shown only while the watch is stopped mid-round.
            if (round > 0 && !whistled && !running && challenger < 0 && subject.isNotBlank()) {
                Text(
                    text = if (tenthsUsed == 0) "👆 Touch watch to start" else "👆 Touch watch to restart",
                    modifier = Modifier.padding(bottom = 4.dp),
                    color = Color(0xFFFFD666),
                    fontSize = 17.sp,
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Center
                )
            }
            // stopwatch
            Stopwatch(
                tenthsUsed / 10f,
                Modifier
                    .fillMaxWidth(0.46f)
                    .clickable(
                        interactionSource = remember { MutableInteractionSource() },
                        indication = null,
                        enabled = subject.isNotBlank() && challenger < 0
                    ) {
                        // After the whistle, the watch face becomes "next round".
                        if (whistled) nextRound() else running = !running
                    }
            )
            Spacer(Modifier.height(8.dp))
            // round stats strip
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(Color(0xEFFFF7E6), RoundedCornerShape(10.dp))
                    .padding(horizontal = 12.dp, vertical = 5.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top
            ) {
                Text(
                    text = "Round: " + round,
                    color = Color.Black,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Bold
                )
                // Both figures use integer division: at 252 tenths, Used shows 25 and Left shows
                // (600-252)/10 = 34, so mid-second the two add up to 59.
                Text(
                    text = "Used: " + (tenthsUsed / 10),
                    color = Color.Black,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Bold
                )
                Text(
                    text = "Left: " + ((600 - tenthsUsed) / 10),
                    color = Color.Black,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Bold
                )
            }
            Spacer(Modifier.height(6.dp))
            // subject card — subject in quotes, italic episode source.
            if (subject.isNotBlank()) {
                Card(
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(16.dp),
                    colors = CardDefaults.cardColors(containerColor = Color.White.copy(alpha = 0.92f))
                ) {
                    Column(horizontalAlignment = Alignment.CenterHorizontally, modifier = Modifier.padding(14.dp)) {
                        Text(
                            text = "“$subject”",
                            color = SLATE,
                            fontSize = 21.sp,
                            fontWeight = FontWeight.Bold,
                            textAlign = TextAlign.Center
                        )
                        if (episode.isNotBlank()) Text(
                            text = "First used in: $episode",
                            color = Color(0xFF59595E),
                            fontSize = 11.sp,
                            fontStyle = FontStyle.Italic,
                            textAlign = TextAlign.Center
                        )
                    }
                }
            }
            // Copied into a local so it can be smart-cast from String? to String, which a
            // delegated property does not allow.
            val bn = banner
            if (bn != null) Spacer(Modifier.height(6.dp))
            if (bn != null) Text(
                text = bn,
                modifier = Modifier
                    .fillMaxWidth()
                    .background(Color(0xFFFFD400), RoundedCornerShape(12.dp))
                    .padding(horizontal = 12.dp, vertical = 8.dp),
                color = Color.Black,
                fontSize = 18.sp,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center,
                maxLines = 3
            )
            Spacer(Modifier.height(8.dp))
            // The waiting text also shows when the seat list is empty, since none() is true for an
            // empty list.
            if (seats.none { it.connected }) Text(
                text = "Waiting for players\u2026",
                modifier = Modifier.padding(vertical = 20.dp),
                color = cream,
                fontSize = 17.sp,
                textAlign = TextAlign.Center
            )
            // players — grey to listening, red under buzzer, big white+mic for speaker
            val listenGrey = Color(0xFF6B757F)
            // roundLive holds from a round's start until its whistle; before the first game the
            // round is 0, so cards use the neutral style.
            val roundLive = round > 0 && !whistled
            // blink for the pending challenger's card while the chairman rules
            val flashT by rememberInfiniteTransition(label = "chFlash").animateFloat(
                0f, 1f, animationSpec = infiniteRepeatable(tween(350), RepeatMode.Reverse), label = "chFlash"
            )
            Column(
                modifier = Modifier.weight(1f).verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // The index i is the seat index used for speaker, challenger and score slot, so
                // hidden unconnected seats keep their positions.
                seats.forEachIndexed { i, seat ->
                    if (seat.connected) {
                        val speaking = i == speaker
                        val pending = i == challenger
                        // Order matters: a pending challenger who is still buzzing flashes rather
                        // than turning red, and a buzzing speaker turns red rather than white.
                        val bg = when {
                            pending -> androidx.compose.ui.graphics.lerp(Color.White, listenGrey, flashT)
                            seat.buzzing -> RED
                            speaking && roundLive -> Color.White
                            roundLive -> listenGrey
                            else -> Color.White.copy(alpha = 0.85f)
                        }
                        // Here buzzing is checked first, so a pending challenger still buzzing
                        // gets white text on the flashing background.
                        val fg = when {
                            seat.buzzing -> Color.White
                            pending -> Color.Black
                            speaking && roundLive -> Color.Black
                            roundLive -> Color(0xFFEDEFF1)
                            else -> SLATE
                        }
                        // SPEAKING card pops out of the stack — scaled up + strong shadow.
                        Card(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(vertical = 3.dp)
                                .graphicsLayer(
                                    scaleX = if (speaking && roundLive) 1.045f else 1f,
                                    scaleY = if (speaking && roundLive) 1.09f else 1f
                                )
                                .shadow(
                                    if (seat.buzzing) 8.dp else if (speaking && roundLive) 6.dp else 1.dp,
                                    RoundedCornerShape(12.dp)
                                )
                                // tapping a card makes that player the speaker
                                .clickable { selectSeat(i, chairman, runningState, challengerState, speakerState, seatsState) },
                            shape = RoundedCornerShape(12.dp),
                            colors = CardDefaults.cardColors(containerColor = bg)
                        ) {
                            Row(
                                modifier = Modifier.padding(horizontal = 14.dp, vertical = 7.dp),
                                verticalAlignment = Alignment.CenterVertically,
                                horizontalArrangement = Arrangement.Start
                            ) {
                                // The microphone and the larger text appear only for the speaker
                                // during a live round.
                                if (speaking && roundLive) {
                                    Text("🎙", fontSize = 26.sp)
                                    Spacer(Modifier.width(10.dp))
                                }
                                // Uses the same fallback label as playerName, inline.
                                Text(
                                    text = seat.name.ifBlank { "Player ${i + 1}" },
                                    color = fg,
                                    fontSize = if (speaking && roundLive) 21.sp else 18.sp,
                                    fontWeight = FontWeight.Bold
                                )
                                // The − and + circles change the seat's slot directly with no
                                // bounds, so a score can go below zero; the middle circle shows
                                // that same slot.
                                Spacer(modifier = Modifier.weight(1f))
                                // −1 (deep-slate dot)
                                Box(
                                    modifier = Modifier
                                        .size(30.dp)
                                        .background(SLATE.copy(alpha = 0.9f), CircleShape)
                                        .clickable { scores.element[i] = scores.element[i] - 1 },
                                    contentAlignment = Alignment.Center
                                ) { Text("−", color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Bold) }
                                Spacer(Modifier.width(6.dp))
                                // BIG number — white circle, black numerals
                                Box(
                                    modifier = Modifier
                                        .size(38.dp)
                                        .background(Color.White, CircleShape),
                                    contentAlignment = Alignment.Center
                                ) { Text(scores.element[i].toString(), color = Color.Black, fontSize = 19.sp, fontWeight = FontWeight.Bold) }
                                Spacer(Modifier.width(6.dp))
                                // +1
                                Box(
                                    modifier = Modifier
                                        .size(30.dp)
                                        .background(SLATE.copy(alpha = 0.9f), CircleShape)
                                        .clickable { scores.element[i] = scores.element[i] + 1 },
                                    contentAlignment = Alignment.Center
                                ) { Text("+", color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Bold) }
                            }
                        }
                    }
                }
            }
            Spacer(Modifier.height(10.dp))
            // The game counts as over only after the last subject has been used and its round has
            // whistled; an empty subject list never counts as over.
            val gameOver = gameSubjects.isNotEmpty() && gameIndex >= gameSubjects.size && whistled
            // The main button appears only when at least one seat is connected.
            if (seats.count { it.connected } >= 1) Button(
                onClick = {
                    advanceGame(gameOver, roundState, chairman, gameIndexState, gameSubjectsState, bannerState, subjectState, episodeState,
                        tenthsUsedState, whistledState, interruptedState, challengerState, runningState, seatsState, speakerState, subjects, scores)
                },
                modifier = Modifier.fillMaxWidth().height(52.dp).padding(bottom = 0.dp),
                colors = ButtonDefaults.buttonColors(containerColor = RED)
            ) {
                // The label follows advanceGame's choice: round 0 or a finished game shows Start
                // Game, and both of those start a fresh random game.
                Text(
                    text = if (round > 0 && whistled && !gameOver) "Next round" else if (round > 0 && !gameOver) "Change subject & speaker" else "Start Game",
                    fontSize = 19.sp,
                    fontWeight = FontWeight.Bold
                )
            }
            Spacer(Modifier.height(10.dp))
        }
    }
    // draft is remembered inside this branch, so it is re-seeded from the saved name each time the
    // dialog opens, and cancelling throws the edit away.
    if (editChairman) {
        var draft by remember { mutableStateOf(chairmanName) }
        AlertDialog(
            onDismissRequest = { editChairman = false },
            title = { Text("\uD83E\uDE91 Chairman name") },
            text = {
                Column(horizontalAlignment = Alignment.Start) {
                    Text("\u0059\u006F\u0075\u0072\u0020\u0072\u0075\u006C\u0069\u006E\u0067\u0073\u0020\u0077\u0069\u006C\u006C\u0020\u0062\u0065\u0020\u0061\u006E\u006E\u006F\u0075\u006E\u0063\u0065\u0064\u0020\u0069\u006E\u0020\u0074\u0068\u0069\u0073\u0020\u006E\u0061\u006D\u0065\u002E")
                    Spacer(Modifier.height(8.dp))
                    // Input is cut to 19 characters; on save it is trimmed, stored in state and
                    // written with apply, which saves to disk in the background.
                    OutlinedTextField(value = draft, onValueChange = { draft = it.take(19) }, singleLine = true, placeholder = { Text("Jamie Example") })
                }
            },
            confirmButton = {
                Button(onClick = { chairmanName = draft.trim(); prefs.edit().putString("chairman_name", chairmanName).apply(); editChairman = false }) { Text("\u0053\u0061\u0076\u0065") }
            },
            dismissButton = {
                Button(onClick = { editChairman = false }) { Text("\u0043\u0061\u006E\u0063\u0065\u006C") }
            }
        )
    }
    // The dismiss request does nothing, so tapping outside cannot close the dialog; only a ruling
    // clears the challenger and hides it.
    if (challenger >= 0) {
        AlertDialog(
            onDismissRequest = { },
            title = {
                val phrase = remember(challenger) { ChallengePhrases.of(playerName(challenger), playerName(speaker)) }
                Text(phrase)
            },
            text = { Text("The judge's -1/0/+1 happens on the players' screen - tap there.") },
            confirmButton = upholdButton(chairman, scores, challengerState, speakerState, chairmanNameState, seatsState, bannerState, runningState),
            dismissButton = {
                Button(
                    onClick = { rule(chairman, scores, challengerState, speakerState, chairmanNameState, seatsState, bannerState, runningState, false) },
                    colors = ButtonDefaults.buttonColors(containerColor = RED)
                ) { Text("\u2715") }
            }
        )
    }
}

// State readers and writers used by the chairman screen, the buzz handling,
// the tick sound effect and the move to the next round.

internal fun readSeats(seats: State<List<JamChairman.Seat>>): List<JamChairman.Seat> = seats.value
/**
 * Each helper reads or writes .value, so a read inside composition subscribes the caller and a
 * write recomposes every reader.
 */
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
/**
 * A blank or whitespace-only name falls back to "The Chairman".
 */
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

/**
 * Same fallback as the local playerName in ChairmanScreen, but it reads the seats through the
 * State when called, which suits callbacks running outside composition.
 */
private fun playerName(seats: State<List<JamChairman.Seat>>, seat: Int): String {
    val name = readSeats(seats).getOrNull(seat)?.name
    return if (name.isNullOrBlank()) "Player ${seat + 1}" else name
}

/** Handle a player's buzz: ignored unless the clock runs and nobody has challenged yet. */
private fun onBuzz(
    soundPool: SoundPool, buzzSound: Int,
    pitch: FloatArray, chairman: JamChairman, running: MutableState<Boolean>, challenger: MutableState<Int>,
    interrupted: MutableState<Boolean>, seats: State<List<JamChairman.Seat>>, banner: MutableState<String?>,
    seat: Int
) {
    // Only the first buzz while the clock runs is taken; later buzzes during a pending challenge,
    // or any buzz while the watch is stopped, are dropped.
    if (readRunning(running) && readChallenger(challenger) < 0) {
        // Stopping the clock changes the key of both the timer effect and ClockEffect, which
        // cancels the count and ends the tick loop.
        writeRunning(running, false)
        writeChallenger(challenger, seat)
        // interrupted makes a later time-up award 1 point instead of 3.
        writeInterrupted(interrupted, true)
        // Buzz at the pitch of the player's seat.
        soundPool.play(buzzSound, 1f, 1f, 1, 0, pitch[seat])
        chairman.sendSomeoneBuzzed(seat, playerName(seats, seat))
        // Clears any earlier banner, such as the last time-up message.
        writeBanner(banner, null)
    }
}

/**
 * Keyed on the current running value, so each flip disposes the previous effect, handing its
 * stream id to TickStreamDisposable, and builds a new one. On a stop the new effect plays nothing
 * and its ref keeps the default 0.
 */
@Composable
private fun ClockEffect(
    ctx: Context,
    soundPool: SoundPool,
    tickSound: Int,
    running: MutableState<Boolean>
) {
    // While the clock runs, play the start sound and loop the tick.
    DisposableEffect(readRunning(running)) {
        // IntRef starts at 0, so if the clock is not running the disposable gets stream id 0.
        val tickStream = Ref.IntRef()
        if (readRunning(running)) {
            // The start sound gets its own MediaPlayer, released when it finishes; a null from
            // create skips it.
            MediaPlayer.create(ctx, R.raw.stopwatch_start)?.apply {
                setOnCompletionListener { it.release() }
                start()
            }
            // Loop the tick at normal rate.
            val rate = 1f
            // A loop count of -1 repeats the sample until the stream is stopped; play returns the
            // stream id stored for disposal.
            tickStream.element = soundPool.play(tickSound, 1f, 1f, 1, -1, rate)
        }
        TickStreamDisposable(tickStream, soundPool)
    }
}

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
    // Past the end of the list: with no game yet (empty list, index 0) it returns silently, and
    // after the last subject it shows the end banner and leaves the round state as it was.
    if (readGameIndex(gameIndex) >= readGameSubjects(gameSubjects).size) {
        if (readGameSubjects(gameSubjects).isNotEmpty()) writeBanner(banner, "🏁 That's the end of the game — final scores stand!")
        return
    }
    // The round is raised before the speaker rotates, so round - 1 counts from 0.
    writeRound(round, readRound(round) + 1)
    writeSubject(subject, readGameSubjects(gameSubjects)[readGameIndex(gameIndex)].first)
    writeEpisode(episode, readGameSubjects(gameSubjects)[readGameIndex(gameIndex)].second)
    writeGameIndex(gameIndex, readGameIndex(gameIndex) + 1)
    // Resets the round: a fresh minute, no whistle, no buzz, no challenge and the clock stopped.
    writeTenthsUsed(tenthsUsed, 0)
    writeWhistled(whistled, false)
    writeInterrupted(interrupted, false)
    writeChallenger(challenger, -1)
    writeRunning(running, false)
    // Rotate round-robin through the players who are connected right now.
    val seated = readSeats(seats).indices.filter { readSeats(seats)[it].connected }
    if (seated.isNotEmpty()) writeSpeaker(speaker, seated[(readRound(round) - 1) % seated.size])
    // The subject goes out first, then the speaker with running false, since the clock was just
    // reset.
    chairman.sendSubject(readSubject(subject))
    if (readSpeaker(speaker) >= 0) chairman.sendSpeaker(readSpeaker(speaker), playerName(seats, readSpeaker(speaker)), readRunning(running))
}

// Game-start routines, the challenge ruling, and the seat and game moves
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
    // Resets index, round and every score slot before nextRound makes this round 1.
    writeGameSubjects(gameSubjects, subjects)
    writeGameIndex(gameIndex, 0)
    writeRound(round, 0)
    for (i in scores.element.indices) {
        scores.element[i] = 0
    }
    // nextRound does not clear the banner, so this opening text stays until a buzz, ruling or
    // time-up replaces it.
    writeBanner(banner, "\uD83C\uDF99 $name")
    nextRound(
        chairman, gameIndex, gameSubjects,
        banner, round, subject,
        episode, tenthsUsed, whistled,
        interrupted, challenger, running,
        seats, speaker
    )
}

/**
 * The shuffled copy gives at most ten subjects, fewer if the asset has fewer lines; an empty asset
 * leaves no subject, so the watch stays disabled.
 */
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
    startGame(
        scores,
        gameSubjects,
        gameIndex,
        round,
        banner,
        chairman,
        subject,
        episode,
        tenthsUsed,
        whistled,
        interrupted,
        challenger,
        running,
        seats,
        speaker,
        "New game — ten subjects",
        subjects.shuffled().take(10)
    )
}

/**
 * Reads and clears the challenger first, so the dialog closes on every path. Self-challenges earn
 * nothing, an upheld challenge gives the challenger a point and the floor, and a refused one gives
 * the speaker a point. The clock stays stopped until the watch is tapped.
 */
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
    val ch = readChallenger(challenger)
    writeChallenger(challenger, -1)
    // Nothing is pending, for example after a second tap; only a bare resolution is sent.
    if (ch < 0) {
        chairman.sendBuzzResolved()
        return
    }
    // A player buzzing while they hold the floor scores nothing either way.
    if (ch == readSpeaker(speaker)) {
        val note =
            "${chairmanOr(chairmanName)} notes that ${playerName(seats, ch)} challenged themselves — no points!"
        writeBanner(banner, "🤨 $note")
        chairman.sendBuzzResolved(note)
        return
    }
    if (upheld) {
        // This throws for a challenger seat of 6 or more, as the list has six slots.
        scores.element[ch]++
        writeSpeaker(speaker, ch)
        // running is false here, since onBuzz stopped the clock before setting the challenger.
        chairman.sendSpeaker(ch, playerName(seats, ch), readRunning(running))
    } else {
        val sp = readSpeaker(speaker)
        // With no speaker chosen (-1), a refused challenge gives nobody a point.
        if (sp in 0..5) {
            scores.element[sp]++
        }
    }
    writeBanner(banner, null)
    // The speaker is read after the update, so in the upheld case the ruling names the challenger.
    chairman.sendBuzzResolved(
        ChallengePhrases.ruling(
            upheld, chairmanOr(chairmanName),
            playerName(seats, readSpeaker(speaker))
        )
    )
}

/**
 * A seat can be chosen only while the watch is stopped and no challenge is pending, so the flag
 * sent is always false.
 */
private fun selectSeat(
    i: Int,
    chairman: JamChairman,
    running: MutableState<Boolean>,
    challenger: MutableState<Int>,
    speaker: MutableState<Int>,
    seats: State<List<JamChairman.Seat>>
) {
    if (!readRunning(running) && readChallenger(challenger) < 0) {
        writeSpeaker(speaker, i)
        chairman.sendSpeaker(i, playerName(seats, i), readRunning(running))
    }
}

/**
 * When a round has started and the game is not over, it moves to nextRound; before the whistle
 * this skips the current subject, which is why the label reads "Change subject & speaker". Round 0
 * or a finished game starts a new random game.
 */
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
    if (readRound(round) > 0 && !gameOver)
        nextRound(
            chairman, gameIndex, gameSubjects, banner,
            round, subject, episode, tenthsUsed,
            whistled, interrupted, challenger,
            running, seats, speaker
        )
    else startRandomGame(
        subjects, scores, gameSubjects, gameIndex,
        round, banner, chairman, subject,
        episode, tenthsUsed, whistled, interrupted,
        challenger, running, seats, speaker
    )
}
