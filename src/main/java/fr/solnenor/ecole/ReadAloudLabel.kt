/*
 * Label for the read-aloud button: it reads the shared reading flag and offers to stop while
 * reading, or to listen otherwise; changing the flag is left to the caller.
 */
package fr.solnenor.ecole

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

@Composable
fun RowScope.ReadAloudLabel(reading: MutableState<Boolean>) {
    Text(
        if (reading.value) "⏹  Arrêter la lecture" else "🔊  Écoute la leçon",
        fontSize = 17.sp,
        fontWeight = FontWeight.ExtraBold,
    )
}
