/*
 * Lists a kid's experiment notes from the store in reverse stored order, showing the matching
 * content title when there is one.
 */
package fr.solnenor.ecole

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/** Liste des notes d'expérience, la plus récente en premier. */
class ParentExperimentList(
  private val store: Store,
  private val kid: Kid,
  private val content: Content,
) {

  @Composable
  operator fun invoke(scope: ColumnScope) {
    val notes = store.experiments(kid)
    if (notes.isEmpty()) Text("Aucune expérience pour l'instant.", color = Pal.soft)
    notes.reversed().forEach { n ->
      val t = content.experiments.firstOrNull { it.id == n.id }
      // Falls back to the note's own id when no content experiment has that id.
      Text((t?.title ?: n.id) + " : « " + n.note + " »")
    }
  }
}
