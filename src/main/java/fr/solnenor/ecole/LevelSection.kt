/*
 * Shows a hint that the proposed lessons follow the school level, then LevelBox, which receives
 * the store, kid and content so the level can be changed.
 */
package fr.solnenor.ecole

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/** Le niveau scolaire : il commande les leçons proposées. */
internal class LevelSection(
    private val store: Store,
    private val kid: Kid,
    private val content: Content
) {
    @Composable
    operator fun invoke(scope: ColumnScope) {
        Text(text = "Les leçons proposées suivent ce niveau. Change-le à chaque rentrée.",
            color = Pal.soft
        )
        LevelBox(store, kid, content)
    }
}
