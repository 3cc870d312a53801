/*
 * Shows the child's "suite" skill level on a tile that opens the sequence game for that child.
 */
package fr.solnenor.ecole

import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** Tuile Suites logiques du menu « Logique ». */
@Composable
fun SequenceTile(
    store: Store,
    go: (Dest) -> Unit,
    kid: Kid
) {
    val level = store.skill(kid, "suite")
    // Level 0 still shows "Niveau 0" here, since the subtitle is not checked for zero.
    Tile("🔁", "Suites logiques", "Niveau $level", Pal.discover, Modifier.height(170.dp)) { go(Dest.Sequence(kid)) }
}
