/*
 * Builds the grid tile for one kid, whose subtitle comes from store.cap6 and whose trailing action
 * sends Dest.Cap6(kid) to go.
 */
package fr.solnenor.ecole

import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class Cap6Tile(private val store: Store, private val kid: Kid, private val go:(Dest)->Unit) {
    @Composable operator fun invoke(scope: LazyGridItemScope) = with(scope) {
        val c = store.cap6(kid)
        // A null result from cap6 gives a question; otherwise 3 in first and 2 in second read "3
        // notions sûres sur 5".
        val sub = if (c == null) "Es-tu prêt ?" else "${c.first.size} notions sûres sur ${c.first.size+c.second.size}"
        Tile("🚀","Cap sur la 6e",sub, Pal.experiments, Modifier.height(170.dp),4){ go(Dest.Cap6(kid)) }
    }
}
