package fr.solnenor.ecole

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/**
 * Message in big bold text telling the kid that every level is done.
 */
val CodeFinishedLabel: @Composable (ColumnScope.() -> Unit) = {
    Text(
        "Tu as fini tous les niveaux ! D'autres arrivent bientôt. 🏆",
        fontSize = 24.sp,
        fontWeight = FontWeight.Bold
    )
}
