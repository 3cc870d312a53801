/*
 * Shows the logic game's clue panel as a white rounded column: a heading, one bullet per clue
 * rendered through round.clueText, a fixed hint on how repeated taps cycle a cell's mark, and an
 * error line. The wrong flag is only read here, so whoever owns the game state must set and clear
 * it.
 */
package fr.solnenor.ecole

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Encadré des indices du jeu de logique, avec l'aide de saisie et le message d'erreur éventuel. */
@Composable
internal fun LogicClues(round: LogicRound, wrong: MutableState<Boolean>) {
    Column(
        Modifier.clip(RoundedCornerShape(18.dp)).background(Color.White)
            .padding(16.dp).testTag("logic-clues"),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Text("Indices", color = Pal.ink, fontSize = 18.sp, fontWeight = FontWeight.Black)
        // Clues appear in list order; an empty list leaves only the heading, hint and error line.
        round.clues.forEach { Text("• ${round.clueText(it)}", color = Pal.ink, fontSize = 18.sp) }
        Text("Touche une case : ✓ oui, encore : ✗ non, encore : vide.", color = Pal.soft, fontSize = 14.sp)
        // Reading wrong.value during composition makes the panel recompose when the flag flips.
        if (wrong.value) Text("Ce n'est pas encore ça : relis les indices.",
            color = Pal.bad, fontSize = 15.sp, fontWeight = FontWeight.Bold)
    }
}
