/*
 * Shows the child's "memory" skill level on a tile that opens the memory game for that child.
 */
package fr.solnenor.ecole

import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** Tuile Mémoire du menu « Logique ». */
@Composable
fun MemoryTile(
    store: Store,
    go: (Dest) -> Unit,
    kid: Kid
) {
    val level = store.skill(kid, "memory")
    // With no zero check, level 0 reads "Niveau 0".
    Tile("🃏", "Mémoire", "Niveau $level", Pal.create, Modifier.height(170.dp)) { go(Dest.Memory(kid)) }
}
