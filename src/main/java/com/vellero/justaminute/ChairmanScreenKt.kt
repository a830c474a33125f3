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
import androidx.compose.runtime.rememberCoroutineScope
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

private val SLATE = Color(0xFF2C3E50)
private val RED = Color(0xFFC9584A)

// The chairman's game screen: stopwatch, round stats, subject card, player
// scores, the chairman-name and challenge dialogs, and the sound effects.
@Composable
fun ChairmanScreen(chairman: JamChairman, onExit: () -> Unit) {
    val ctx = LocalContext.current
    val seats by chairman.seats.collectAsState()
    fun playerName(i: Int): String {
        // An unnamed or missing seat is shown as its 1-based number, so seat 0 reads "Player 1".
        val name = seats.getOrNull(i)?.name
        return if (name.isNullOrBlank()) "Player ${i + 1}" else name
    }
    var round by remember { mutableStateOf(0) }
    var subject by remember { mutableStateOf("") }
    var speaker by remember { mutableStateOf(-1) }
    // Six slots, seats 0..5. Every score write checks against this range.
    var scores = remember { mutableStateListOf(0, 0, 0, 0, 0, 0) }
    var running by remember { mutableStateOf(false) }
    // Mode 0 is MODE_PRIVATE. The chairman name is kept here across launches.
    val prefs = remember { ctx.getSharedPreferences("jam", 0) }
    var chairmanName by remember { mutableStateOf(prefs.getString("chairman_name", "") ?: "") }
    fun chairmanOr(): String = chairmanName.ifBlank { "Chairman" }
    var editChairman by remember { mutableStateOf(false) }
    var tenthsUsed by remember { mutableStateOf(0) }
    var challenger by remember { mutableStateOf(-1) }
    var interrupted by remember { mutableStateOf(false) }
    var whistled by remember { mutableStateOf(false) }
    var banner by remember { mutableStateOf<String?>(null) }
    var gameSubjects by remember { mutableStateOf(emptyList<Pair<String, String>>()) }
    var gameIndex by remember { mutableStateOf(0) }
    var episode by remember { mutableStateOf("") }
    // Each line of the asset is "subject\tepisode".
    val subjects = remember {
        ctx.assets.open("subjects_episodes.tsv").bufferedReader().readLines().mapNotNull { line ->
            val i = line.indexOf('\t')
            // Lines with no tab, or with a tab first, are dropped. The episode is everything after
            // the first tab and may be blank.
            if (i > 0) line.substring(0, i) to line.substring(i + 1) else null
        }
    }
    val soundPool = remember { android.media.SoundPool.Builder().setMaxStreams(3).setAudioAttributes(android.media.AudioAttributes.Builder().setUsage(android.media.AudioAttributes.USAGE_GAME).setContentType(android.media.AudioAttributes.CONTENT_TYPE_SONIFICATION).build()).build() }
    val buzzSound = remember { soundPool.load(ctx, R.raw.buzzer, 1) }
    // When the screen leaves composition, the sound pool is freed and the chairman link is
    // stopped. Sounds must not be played after this.
    DisposableEffect(Unit) { onDispose { soundPool.release(); chairman.stop() } }
    val pitch = remember { floatArrayOf(1.0f, 1.26f, 0.79f, 1.5f, 0.63f, 1.12f) }
    // Reassigned on every composition, so the handler always reads the current seats. The buzzing
    // seat is clamped to the six pitches, so any index plays a sound. A buzz stops the watch and
    // opens the challenge dialog.
    chairman.onBuzz = { given ->
        soundPool.play(buzzSound, 1f, 1f, 1, 0, pitch[given.coerceIn(0, 5)])
        running = false
        challenger = given
        interrupted = true
        if (given in seats.indices) banner = "✋ " + seats[given].name + " raised their hand - the speaker must stop"
    }
    val tickSound = remember { soundPool.load(ctx, R.raw.stopwatch_loop_a, 1) }
    // loop the ticking sound while the watch runs
    DisposableEffect(running) {
        // -1 loops the tick until stopped. play returns 0 when it fails, so only a real stream is
        // stopped when running changes or the screen leaves.
        val loopSound = if (running) soundPool.play(tickSound, 1f, 1f, 1, -1, 1f) else 0
        onDispose { if (loopSound != 0) soundPool.stop(loopSound) }
    }
    val scope = rememberCoroutineScope()
    var nextRoundRef by remember { mutableStateOf<(() -> Unit)?>(null) }
    // Restarts on every start or stop of the watch. When running turns false the loop is
    // cancelled, and the next pass skips the loop and only re-checks the whistle condition.
    LaunchedEffect(running) {
        // Each start or stop tells the chairman link who is speaking and whether the watch runs.
        if (speaker >= 0) chairman.sendSpeaker(speaker, playerName(speaker), running)
        // Tenths are measured against SystemClock, capped at one minute (600 tenths).
        val baseTenths = tenthsUsed
        val t0 = android.os.SystemClock.elapsedRealtime()
        while (running && tenthsUsed < 600) {
            delay(100)
            // Elapsed time is measured from the clock, not by counting delays, so a late delay
            // cannot make the watch drift. baseTenths carries over the time already used, so a
            // restart resumes. Paused at 235, then 1.5 s of running gives 235 + 15 = 250, never
            // more than 600.
            tenthsUsed = (baseTenths + (android.os.SystemClock.elapsedRealtime() - t0) / 100).toInt().coerceAtMost(600)
        }
        // Runs once per round: whistled blocks a second whistle, and nextRound clears it again.
        if (tenthsUsed >= 600 && !whistled) {
            whistled = true; running = false
            chairman.sendWhistle(round % 3, interrupted == false)
            // rotate the whistle by round number
            val wh = run { val p = android.media.MediaPlayer.create(ctx, if (round % 3 == 1) R.raw.whistle_b else if (round % 3 == 2) R.raw.whistle_c else R.raw.whistle_a); p?.setOnCompletionListener { it.release() }; p }
            wh?.start()
            // TIME UP ON THE SPEAKER: whoever had the floor scores 1, plus 2 if not interrupted.
            val who = speaker
            if (who in 0..5) {
                // An uninterrupted minute is worth 3, otherwise 1. A seat outside the six score
                // slots gets nothing.
                scores[who] = scores[who] + (if (!interrupted) 3 else 1)
                banner = "🏁 As " + playerName(speaker) + " was speaking as the whistle went, " + (if (!interrupted) "3 points for a whole minute!" else "an extra point!")
            }
        }
    }
    // Reads the index before advancing it. When the list is used up, only the banner changes, so
    // whistled stays set and gameOver can become true.
    fun nextRound() {
        // Step to the next subject; stop with a banner when the list is exhausted.
        val sequence = gameSubjects
        val nextIdx = gameIndex
        if (nextIdx >= sequence.size) {
            banner = "No more subjects this episode"
            return
        }
        // a fresh round begins, so the old banner goes
        banner = null
        val pair = sequence[nextIdx]
        subject = pair.first
        episode = pair.second
        gameIndex = nextIdx + 1
        round += 1
        tenthsUsed = 0
        whistled = false
        interrupted = false
        challenger = -1
        running = false
        // target the CONNECTED player after the last one who had the floor
        // (last player wraps to the first). Skip empty seats either way.
        val count = seats.size
        val last = if (speaker >= 0) speaker else -1
        var next = -1
        // Walks forward from the last speaker and takes the first connected seat, wrapping round.
        // With four seats and speaker 3, step 1 tests seat 0. With no speaker yet (-1), step 1
        // tests seat 0. If no seat is connected, or there are no seats, next stays -1 and no
        // speaker is sent.
        for (step in 1..count) { val i = ((last + step) % count + count) % count; if (seats[i].connected) { next = i; break } }
        val who = next
        speaker = who
        if (who in seats.indices) chairman.sendSpeaker(who, playerName(who), running)
    }
    fun rule(valid: Boolean) {
        // The challenger is read before it is cleared, so the verdict and banner still name them.
        // A valid challenge gives the speaker +1. An invalid one only closes the challenge.
        val who = challenger
        chairman.sendVerdict(who, chairmanName, valid)
        challenger = -1
        if (valid) {
            if (speaker in 0..5) scores[speaker] = scores[speaker] + 1
            banner = "✖ The chairman just can't consent to that - the round ends now. " + playerName(speaker) + " scores +1; " + playerName(who) + " scores 0."
        }
    }
    nextRoundRef = { nextRound() }
    // Back stops the chairman link before leaving, the same as the back pill.
    BackHandler { chairman.stop(); onExit() }
    val cream = Color(0xFFFFF5E0)
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        Image(
            painter = painterResource(R.drawable.jam_london),
            contentDescription = null,
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Crop
        )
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
                Spacer(modifier = Modifier.width(72.dp))
            }
            Text(
                text = "\uD83E\uDE91 " + chairmanOr(),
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
            if (seats.none { it.connected }) Text(
                text = "Waiting for players\u2026",
                modifier = Modifier.padding(vertical = 20.dp),
                color = cream,
                fontSize = 17.sp,
                textAlign = TextAlign.Center
            )
            // players — grey to listening, red under buzzer, big white+mic for speaker
            val listenGrey = Color(0xFF6B757F)
            // Before round 1 and after the whistle, cards use the neutral look and no one is shown
            // as speaking.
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
                seats.forEachIndexed { i, seat ->
                    if (seat.connected) {
                        val speaking = i == speaker
                        val pending = i == challenger
                        // The checks run in order: a pending challenger flashes even while
                        // buzzing, but for the text colour buzzing wins over pending.
                        val bg = when {
                            pending -> androidx.compose.ui.graphics.lerp(Color.White, listenGrey, flashT)
                            seat.buzzing -> RED
                            speaking && roundLive -> Color.White
                            roundLive -> listenGrey
                            else -> Color.White.copy(alpha = 0.85f)
                        }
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
                                .clickable {
                                    // tapping a card makes that player the speaker
                                    val wasChallenger = challenger >= 0
                                    // Picking a speaker stops the watch. If a challenge was
                                    // pending, it is closed with a false verdict sent for the
                                    // tapped seat, so the dialog goes away.
                                    running = false
                                    speaker = i
                                    challenger = -1
                                    chairman.sendSpeaker(i, playerName(i), running)
                                    if (wasChallenger) chairman.sendVerdict(i, playerName(i), false)
                                },
                            shape = RoundedCornerShape(12.dp),
                            colors = CardDefaults.cardColors(containerColor = bg)
                        ) {
                            Row(
                                modifier = Modifier.padding(horizontal = 14.dp, vertical = 7.dp),
                                verticalAlignment = Alignment.CenterVertically,
                                horizontalArrangement = Arrangement.Start
                            ) {
                                if (speaking && roundLive) {
                                    Text("🎙", fontSize = 26.sp)
                                    Spacer(Modifier.width(10.dp))
                                }
                                Text(
                                    text = seat.name.ifBlank { "Player ${i + 1}" },
                                    color = fg,
                                    fontSize = if (speaking && roundLive) 21.sp else 18.sp,
                                    fontWeight = FontWeight.Bold
                                )
                                Spacer(modifier = Modifier.weight(1f))
                                // −1 (deep-slate dot)
                                Box(
                                    modifier = Modifier
                                        .size(30.dp)
                                        .background(SLATE.copy(alpha = 0.9f), CircleShape)
                                        .clickable { scores[i] = scores[i] - 1 },
                                    contentAlignment = Alignment.Center
                                ) { Text("−", color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Bold) }
                                Spacer(Modifier.width(6.dp))
                                // BIG number — white circle, black numerals
                                Box(
                                    modifier = Modifier
                                        .size(38.dp)
                                        .background(Color.White, CircleShape),
                                    contentAlignment = Alignment.Center
                                ) { Text(scores[i].toString(), color = Color.Black, fontSize = 19.sp, fontWeight = FontWeight.Bold) }
                                Spacer(Modifier.width(6.dp))
                                // +1
                                Box(
                                    modifier = Modifier
                                        .size(30.dp)
                                        .background(SLATE.copy(alpha = 0.9f), CircleShape)
                                        .clickable { scores[i] = scores[i] + 1 },
                                    contentAlignment = Alignment.Center
                                ) { Text("+", color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Bold) }
                            }
                        }
                    }
                }
            }
            Spacer(Modifier.height(10.dp))
            // The game ends only after the last subject has been played and its whistle has gone.
            val gameOver = gameSubjects.isNotEmpty() && gameIndex >= gameSubjects.size && whistled
            // Shown only when at least one player is connected, so a game cannot start with no
            // seat to speak.
            if (seats.count { it.connected } >= 1) Button(
                onClick = {
                    if (gameOver) { for (k in scores.indices) scores[k] = 0; round = 0; subject = ""; speaker = -1; tenthsUsed = 0; whistled = false; interrupted = false; challenger = -1; running = false; banner = null; episode = "" } else if (round > 0 && whistled) { nextRound() } else if (round > 0) { running = false; nextRound() } else { gameSubjects = subjects.shuffled(); gameIndex = 0; nextRound() }
                },
                modifier = Modifier.fillMaxWidth().height(52.dp).padding(bottom = 0.dp),
                colors = ButtonDefaults.buttonColors(containerColor = RED)
            ) {
                Text(
                    text = if (round > 0 && whistled && !gameOver) "Next round" else if (round > 0 && !gameOver) "Change subject & speaker" else "Start Game",
                    fontSize = 19.sp,
                    fontWeight = FontWeight.Bold
                )
            }
            Spacer(Modifier.height(10.dp))
        }
    }
    if (editChairman) {
        // Reset from chairmanName each time the dialog opens, because the state is dropped when
        // the dialog closes.
        var draft by remember { mutableStateOf(chairmanName) }
        AlertDialog(
            onDismissRequest = { editChairman = false },
            title = { Text("\uD83E\uDE91 Chairman name") },
            text = {
                Column(horizontalAlignment = Alignment.Start) {
                    Text("\u0059\u006F\u0075\u0072\u0020\u0072\u0075\u006C\u0069\u006E\u0067\u0073\u0020\u0077\u0069\u006C\u006C\u0020\u0062\u0065\u0020\u0061\u006E\u006E\u006F\u0075\u006E\u0063\u0065\u0064\u0020\u0069\u006E\u0020\u0074\u0068\u0069\u0073\u0020\u006E\u0061\u006D\u0065\u002E")
                    Spacer(Modifier.height(8.dp))
                    // Input is cut to 19 characters. The name is trimmed only on save.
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
    if (challenger >= 0) {
        AlertDialog(
            onDismissRequest = { },
            title = {
                val phrase = remember(challenger) { ChallengePhrases.of(playerName(challenger), playerName(speaker)) }
                Text(phrase)
            },
            text = { Text("The judge's -1/0/+1 happens on the players' screen - tap there.") },
            confirmButton = {
                Button(onClick = { rule(true) }) { Text("\u2713") }
            },
            dismissButton = {
                Button(
                    onClick = { rule(false) },
                    colors = ButtonDefaults.buttonColors(containerColor = RED)
                ) { Text("\u2715") }
            }
        )
    }
}
