/*
 * Lays out the sequence game's cells in a wrapping row, in one of two modes chosen by kind. With
 * "seq_odd" every shown shape is tappable and judged by round.tapOdd; otherwise shapes are static
 * and an answer cell follows them. The solved flag is shared with the caller, and this code sets
 * it only in the odd mode.
 */
package fr.solnenor.ecole

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** Cases du jeu « série » : la suite à compléter, ou l'intrus à toucher quand kind vaut "seq_odd". */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun SeqGame(round: SeqRound, kind: String, cell: Dp, solved: MutableState<Boolean>, fb: Feedback,
                    later: (Long) -> Unit) {
    FlowRow(horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)) {
        round.shown.forEachIndexed { i, s ->
            if (kind == "seq_odd") {
                ShapeCell(s, cell,
                    Modifier.testTag("seq-cell-$i").bouncy {
                        // Taps are ignored once solved, so a second tap cannot repeat fb.ok() or
                        // later(700).
                        if (!solved.value) {
                            if (round.tapOdd(i)) {
                                solved.value = true
                                fb.ok()
                                later(700)
                            } else fb.error()
                        }
                    },
                    border = if (solved.value && i == round.odd) Pal.good else Color(0xFFDDE1EE))
            } else {
                ShapeCell(s, cell)
            }
        }

        // Case de la réponse : vide tant que la suite n'est pas trouvée.
        if (kind != "seq_odd") {
            // A null shape keeps the answer cell empty until solved.
            ShapeCell(if (solved.value) round.answer else null, cell,
                border = if (solved.value) Pal.good else Brand.violet,
                bg = Color(0xFFF4F0FF))
        }
    }

}
