package fr.solnenor.ecole

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

/** Grille de tuiles d'entraînement : 3 colonnes au-delà de 700 dp de large, sinon 2. */
@Composable
fun TrainGridContent(go:(Dest)->Unit, kid:Kid, french:Boolean, store:Store): @Composable BoxWithConstraintsScope.() -> Unit {
    return {
        val cols = if (maxWidth > 700.dp) 3 else 2
        LazyVerticalGrid(GridCells.Fixed(cols), verticalArrangement = Arrangement.spacedBy(16.dp), horizontalArrangement = Arrangement.spacedBy(16.dp)) {
            item { with(TrainMenuCalculTile(go, kid)) { Content() } }
            // The French tile appears only when french is true, so the grid holds five or six
            // tiles.
            if (french) item { with(TrainMenuFrenchTile(go, kid)) { Content() } }
            item { with(TrainMenuDictationTile(go, kid)) { Content() } }
            item { with(TrainMenuTablesTile(store, kid, go)) { Content() } }
            // Young kids get Problems and Writing, and older ones get reading aloud and Cap6
            // instead, never both pairs.
            if (kid.young) {
                item { with(TrainMenuProblemsTile(go, kid)) { Content() } }
                item { with(TrainMenuWritingTile(go, kid)) { Content() } }
            } else {
                item { with(TrainMenuReadAloudTile(store, kid, go)) { Content() } }
                item { Cap6Tile(store, kid, go)(this) }
            }
        }
    }
}
