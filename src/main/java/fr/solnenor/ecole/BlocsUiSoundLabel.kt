package fr.solnenor.ecole

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

@Composable
fun RowScope.BlocsUiSoundLabel() {
    // Emoji alone at 22 sp, two sizes larger than the 20 sp speaker in AskLabels.speakerLabel.
    Text("🔊", fontSize = 22.sp)
}
