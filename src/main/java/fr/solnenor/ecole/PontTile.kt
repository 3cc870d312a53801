package fr.solnenor.ecole

import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** Tuile « Le pont des chiffres » du menu « Logique » ; « Nouveau » tant qu'aucun niveau n'est atteint. */
@Composable
fun PontTile(
    store: Store,
    go: (Dest) -> Unit,
    kid: Kid
) {
    // « pont » picks this game's level out of logicLevel, shared with Glisse-caisses.
    val level = store.logicLevel(kid, "pont")
    // Zero or below shows « Nouveau »; 1 shows « Niveau 1 ».
    Tile("🌉", "Le pont des chiffres", if (level > 0) "Niveau $level" else "Nouveau", Pal.experiments, Modifier.height(170.dp)) { go(Dest.Pont(kid)) }
}
