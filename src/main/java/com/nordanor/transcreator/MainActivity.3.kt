package com.nordanor.transcreator

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Title of the top app bar, with a line that shows whether pro mode is active.
@Composable
private fun titleColumnContent(activeInputMode: MutableState<Boolean>) {
    Column {
        Text("Smart Lyric Transcreator", fontSize = 18.sp, fontWeight = FontWeight.Bold)
        // The label and its color below each call isProMode on the same state, so they always
        // switch together.
        val s = if (isProMode(activeInputMode)) "⭐ PRO MODE" else "Free Mode (Limited 🔐)"

        // Gold marks pro mode; free mode uses gray.
        Text(s, fontSize = 12.sp, color = if (isProMode(activeInputMode)) {
            Color(0xFFFFD700)
        } else Color.Gray)
    }
}

// Top app bar actions: an upgrade button while not in pro mode, and the overflow menu button.
@Composable
private fun RowScope.topBarActions(
    upgradeDialogOpen: MutableState<Boolean>,
    menuOpen: MutableState<Boolean>,
    proMode: MutableState<Boolean>
) {
                    // Once pro mode is on, the upgrade button is not composed, leaving only the
                    // overflow button in the row.
                    if (!isProMode(proMode)) {
                        // Clicking only sets the upgrade dialog flag to true; it does not change
                        // pro mode itself.
                        Button(
                            onClick = { setUpgradeDialogOpen(upgradeDialogOpen, true) },
                            modifier = Modifier.padding(end = 4.dp),
                            colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFE08F22))
                        ) {
                            Icon(Icons.Default.Star, contentDescription = "Unlock Pro", modifier = Modifier.size(16.dp))
                            Spacer(modifier = Modifier.width(4.dp))
                            Text("Unlock Pro", fontSize = 12.sp, fontWeight = FontWeight.Bold)
                        }
                    }
                    // The overflow button is shown in both modes; clicking sets the menu flag to
                    // true.
                    IconButton(onClick = { setMenuOpen(menuOpen, true) }) {
                        Icon(Icons.Default.MoreVert, contentDescription = "More Options")
                    }
}
