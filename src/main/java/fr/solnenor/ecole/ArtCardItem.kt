/*
 * Wraps a gold SoftCard as one lazy-grid cell whose tap opens the Art destination in free mode,
 * passing the child and the idea string along.
 */
package fr.solnenor.ecole

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/** Dessiner librement → l’éditeur en mode libre, avec l'idée proposée en inspiration. */
internal class ArtCardItem(
    private val go: (Dest) -> Unit,
    private val kid: Kid,
    private val idea: String,
) {
    /**
     * Declared as an extension on LazyGridItemScope, so an instance can be called directly as a
     * grid item's content.
     */
    @Composable
    operator fun LazyGridItemScope.invoke() {
        SoftCard(
            Modifier.fillMaxWidth(),
            Brand.gold,
            onClick = { go(Dest.Art(kid, mode = "free", idea = idea)) },
        ) {
            ArtCardBody(kid, idea)
        }
    }
}
