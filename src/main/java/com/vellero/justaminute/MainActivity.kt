/*
 * Starts the app by playing the opening tune and running the update check, then shows a role
 * picker. The chosen role is remembered Compose state, and a `when` on it swaps the whole content
 * between the picker, the chairman's screen and the player's screen. Each role screen gets a
 * callback that sets the role back to NONE, which returns to the picker. Both roles reach
 * Bluetooth through askBluetooth, which asks for the run-time permissions in BLE_PERMISSIONS and
 * starts the link only after every one is granted. The chairman asks as soon as its screen
 * appears; the player asks only after pressing Join.
 */
package com.vellero.justaminute

import android.Manifest
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** The Bluetooth permissions the manifest declares that are asked at run time. */
internal val BLE_PERMISSIONS =
    if (Build.VERSION.SDK_INT >= 31) arrayOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_ADVERTISE)
    else arrayOf(Manifest.permission.ACCESS_FINE_LOCATION)

// The start: the opening tune, the update check, and the role picker leading to each role's screen.
class MainActivity : ComponentActivity() {
    // The tune and update check sit outside setContent, so they run once per activity creation,
    // not on each recomposition.
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Tune.playOpening(this)
        AppUpdater.check(this)
        setContent {
            MaterialTheme {
                // Starts at NONE, so the picker is always the first screen shown; each role's exit
                // callback writes NONE back here.
                var role by remember { mutableStateOf(Role.NONE) }
                when (role) {
                    // The picker is given the activity itself because AppUpdater.install needs it
                    // to install an offered update.
                    Role.NONE -> RolePicker(this) { role = it }
                    Role.CHAIRMAN -> ChairmanRole { role = Role.NONE }
                    Role.PLAYER -> PlayerScreen { role = Role.NONE }
                }
            }
        }
    }

    // Each return to the foreground is reported to the updater, in addition to the single check
    // made in onCreate.
    override fun onResume() {
        super.onResume()
        AppUpdater.onResume(this)
    }
}

/** Returns what asks for the Bluetooth permissions; [onGranted] runs once they are all given. */
@Composable
internal fun askBluetooth(onGranted: () -> Unit): () -> Unit {
    // The result maps each requested permission to whether it was granted; a single refusal means
    // onGranted never runs, and nothing here asks again.
    val ask = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { granted ->
        if (granted.values.all { it }) onGranted()
    }
    // Nothing is launched while composing; callers run the returned lambda later, ChairmanRole
    // from a LaunchedEffect and PlayerScreen from its Join button.
    return { ask.launch(BLE_PERMISSIONS) }
}

/** Asks for the Bluetooth permissions, starts one chairman link and shows the chairman's screen. */
@Composable
private fun ChairmanRole(onExit: () -> Unit) {
    val ctx = LocalContext.current
    // Remembered, so recompositions reuse the one JamChairman rather than building a new link each
    // time.
    val chairman = remember { JamChairman(ctx) }
    val ask = askBluetooth { chairman.start() }
    // Keyed on Unit, the request is made once when the screen enters the composition;
    // chairman.start() then waits on the permission result.
    LaunchedEffect(Unit) { ask() }
    // The screen is shown at once, before any grant, so it appears even while the link has not
    // started.
    ChairmanScreen(chairman, onExit)
}

/**
 * Shows the title over the background image, an update button when one is offered, and a pick
 * button plus a ? button for each role. Tapping ? swaps the whole list of buttons for one card
 * holding that role's explanation.
 */
@Composable
private fun RolePicker(activity: ComponentActivity, onPick: (Role) -> Unit) {
    val cream = Color(0xFFFFF5E0)
    // Null shows the buttons; a title-and-text pair shows that role's card instead.
    val showText = remember { mutableStateOf<Pair<String, String>?>(null) }
    // Collected as state, so an update found after the picker appears adds its button on the next
    // recomposition.
    val update by AppUpdater.available.collectAsState()
    // Each triple is role, button title and explanation; the list order is the on-screen order, so
    // Player comes first.
    val roles = listOf(
        Triple(Role.PLAYER, "Player", "Your phone becomes a buzzer. Give your name, wait to be seated by the chairman's phone, " +
            "then press the buzzer to challenge whoever is speaking. The subject, the speaker and the rulings appear here."),
        Triple(Role.CHAIRMAN, "Chairman", "Your phone runs the game. Buzzers nearby are found and seated over Bluetooth. " +
            "You start the stopwatch, hand out the subjects, rule on each challenge and keep the scores."),
    )
    Box(Modifier.fillMaxSize()) {
        Image(painterResource(R.drawable.jam_london), null, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
        Column(
            Modifier.fillMaxSize().statusBarsPadding().padding(18.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text("Just a Minute", color = cream, fontSize = 30.sp, fontWeight = FontWeight.Black)
            update?.let { u ->
                Button(onClick = { AppUpdater.install(activity, u) }) { Text("Update to v${u.versionName}") }
            }
            Spacer(Modifier.height(12.dp))
            // Read into a local because the state's value cannot be smart-cast after the null
            // check.
            val shown = showText.value
            if (shown != null) {
                Card(Modifier.fillMaxWidth(), colors = CardDefaults.cardColors(containerColor = Color.White)) {
                    // RoleCard receives the state itself rather than only its value.
                    RoleCard(shown.first, shown.second, showText)
                }
            } else roles.forEach { (role, title, body) ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Button(
                        onClick = { onPick(role) },
                        modifier = Modifier.width(220.dp).height(56.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFC9584A))
                    ) { Text(title, fontSize = 20.sp, fontWeight = FontWeight.Bold) }
                    Spacer(Modifier.width(8.dp))
                    // The description names the role, so a screen reader announces more than just
                    // the question mark.
                    Button(onClick = { showText.value = title to body }) { Text("?", Modifier.semantics { contentDescription = "About the $title" }) }
                }
            }
        }
    }
}
