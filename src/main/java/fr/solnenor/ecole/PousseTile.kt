package fr.solnenor.ecole

import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** Tuile « Pousse-boules » du menu « Logique » ; « Nouveau » tant qu'aucun niveau n'est atteint. */
@Composable
fun PousseTile(
    store: Store,
    go: (Dest) -> Unit,
    kid: Kid
) {
    // This level comes from pousseLevel, not logicLevel like the Glisse and Pont tiles.
    val level = store.pousseLevel(kid)
    // Zero or below shows « Nouveau »; 2 shows « Niveau 2 ».
    Tile("🔵", "Pousse-boules", if (level > 0) "Niveau $level" else "Nouveau", Pal.lessons, Modifier.height(170.dp)) { go(Dest.Pousse(kid)) }
}
