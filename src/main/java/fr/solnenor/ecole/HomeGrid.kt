/*
 * Lays out the home screen as a lazy vertical grid whose column count follows the width given by
 * the enclosing BoxWithConstraints. Full-width rows for the header and footer come first, then one
 * cell per tile, then a full-width section. The lock flags and counters are passed unchanged to
 * each TileGridItem, and all tiles share the same lockedTile state.
 */
package fr.solnenor.ecole

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import kotlin.Pair
import kotlin.Triple

@Composable
private fun BoxWithConstraintsScope.HomeGrid(
    kid: Kid, go: (Dest) -> Unit,
    tiles: List<Pair<Triple<String, String, String>, Dest>>, colors: List<Color>,
    nHeroes: Int, nMont: Int, nSons: Int, blocsOn: Boolean,
    gamesLocked: Boolean, lockedTile: MutableState<Boolean>,
) {
    // 2 colonnes jusqu'à 700dp de large, 3 au-delà.
    val cols = if (maxWidth > 700.dp) 3 else 2
    LazyVerticalGrid(
        columns = GridCells.Fixed(cols),
        modifier = Modifier.testTag("home-grid"),
        contentPadding = PaddingValues(start = 0.dp, top = 4.dp, end = 0.dp, bottom = 28.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
        horizontalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        // maxLineSpan equals cols, so 2 or 3, and the header fills the whole row at any width.
        item(span = { GridItemSpan(maxLineSpan) }) { HomeHeader(kid, go) }
        // Items appear in declaration order, so this footer shows above the tiles.
        item(span = { GridItemSpan(maxLineSpan) }) { HomeFooter(kid, go) }
        // Each cell gets the whole lists plus its index, from 0 to tiles.size - 1. An empty tiles
        // list leaves only the three full-width rows.
        items(tiles.size) { i ->
            TileGridItem(
                tiles, colors, gamesLocked, go, nHeroes, nMont, nSons, blocsOn,
                lockedTile, i,
            )
        }
        // This is the last grid item, below every tile.
        item(span = { GridItemSpan(maxLineSpan) }) { HomeSection(kid) }
    }
}
