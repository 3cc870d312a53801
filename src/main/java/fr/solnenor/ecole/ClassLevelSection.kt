/*
 * Shows a muted hint telling the parent to change the class level each school year, then LevelBox
 * with the constructor's store, kid and content.
 */
package fr.solnenor.ecole

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

class ClassLevelSection(
  private val store: Store,
  private val kid: Kid,
  private val content: Content,
) : @Composable (ColumnScope) -> Unit {
  @Composable override fun invoke(scope: ColumnScope) {
        Text("Les leçons proposées suivent ce niveau. Change-le à chaque rentrée.",
          color = Pal.soft)
        LevelBox(store, kid, content)
  }
}
