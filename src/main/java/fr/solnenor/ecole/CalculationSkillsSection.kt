/*
 * Shows a muted hint that the bars reflect success on the last 10 answers, then SkillBars for the
 * kid given to the constructor.
 */
package fr.solnenor.ecole

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

class CalculationSkillsSection(
  private val kid: Kid,
) : @Composable (ColumnScope) -> Unit {
  @Composable override fun invoke(scope: ColumnScope) {
        Text("Mises à jour à chaque entraînement : la barre montre la réussite " +
          "sur les 10 dernières réponses.", color = Pal.soft)
        SkillBars(kid)
  }
}
