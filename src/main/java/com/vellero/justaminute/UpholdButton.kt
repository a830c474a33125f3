package com.vellero.justaminute

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlin.jvm.internal.Ref

// Green button that rules the current challenge as correct.
@Composable internal fun upholdButton(
    chairman: JamChairman,
    scores: Ref.ObjectRef<SnapshotStateList<Int>>,
    challenger: MutableState<Int>,
    speaker: MutableState<Int>,
    chairmanName: MutableState<String>,
    seats: State<List<JamChairman.Seat>>,
    banner: MutableState<String?>,
    running: MutableState<Boolean>,
): @Composable () -> Unit = {
    Button(
        onClick = { rule(chairman, scores, challenger, speaker, chairmanName, seats, banner, running, true) },
        colors = ButtonDefaults.buttonColors(containerColor = GREEN),
        content = { Icon(Icons.Filled.Check, contentDescription = "Correct", modifier = Modifier.size(72.dp)) },
    )
}
