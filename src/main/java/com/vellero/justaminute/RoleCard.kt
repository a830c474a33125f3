/*
 * Draws a card with a bold title, a scrollable body and a full-width green "Got it" button. The
 * card only displays the title and body it is given. It never reads showText. Pressing the button
 * writes null to showText, so any code watching that state sees the card dismissed.
 */
package com.vellero.justaminute

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun ColumnScope.RoleCard(title: String, body: String, showText: MutableState<Pair<String, String>?>) {
    Column(Modifier.padding(18.dp)) {
        Text(title, color = Color(0xFF2C3E50), fontSize = 21.sp, fontWeight = FontWeight.Black)
        Spacer(Modifier.height(8.dp))
        // Remembered, so the scroll position survives recomposition while the card stays shown.
        val scroll = rememberScrollState()
        // With weight and fill = false, the body can shrink to leave room for the title and button
        // in a short column, but never stretches. heightIn caps it at 480dp, and any text taller
        // than that scrolls.
        Column(
            Modifier
                .weight(1f, fill = false)
                .heightIn(max = 480.dp)
                .verticalScroll(scroll)
        ) {
            Text(body, color = Color(0xFF2C3E50), fontSize = 14.sp)
        }
        Spacer(Modifier.height(10.dp))
        Button(
            onClick = { showText.value = null },
            modifier = Modifier.fillMaxWidth(),
            colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF6CAB5E))
        ) { RolePickerButtonLabel() }
    }
}

/** The label of the role card's close button. */
@Composable
fun RolePickerButtonLabel() {
    // The white text sits on the green container colour set by the card's button.
    Text("Got it", color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.Bold)
}
