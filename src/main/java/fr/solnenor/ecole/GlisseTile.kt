package fr.solnenor.ecole

import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** Tuile « Glisse-caisses » du menu « Logique » ; « Nouveau » tant qu'aucun niveau n'est atteint. */
@Composable
fun GlisseTile(
    store: Store,
    go: (Dest) -> Unit,
    kid: Kid
) {
    // « glisse » picks this game's level out of logicLevel.
    val level = store.logicLevel(kid, "glisse")
    // Zero or below shows « Nouveau »; 4 shows « Niveau 4 ».
    Tile("📦", "Glisse-caisses", if (level > 0) "Niveau $level" else "Nouveau", Pal.code, Modifier.height(170.dp)) { go(Dest.Glisse(kid)) }
}
