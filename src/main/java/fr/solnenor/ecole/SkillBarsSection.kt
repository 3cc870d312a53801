/*
 * Shows an explanatory note about the bars, then SkillBars for the given kid; the note's claim of
 * 10 recent answers depends on SkillBars, not on this class.
 */
package fr.solnenor.ecole

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/** Barres de réussite de l'enfant, compétence par compétence. */
internal class SkillBarsSection(
    private val kid: Kid
) {
    @Composable
    operator fun invoke(scope: ColumnScope) {
        Text(text = "Mises à jour à chaque entraînement : la barre montre la réussite sur les 10 dernières réponses.",
            color = Pal.soft
        )
        SkillBars(kid)
    }
}
