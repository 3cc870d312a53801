/*
 * Lays out the home screen as one lazy grid: full-width banner rows first, then tile cells grouped
 * by the family of their destination in Famille.entries order, then a closing full-width row. The
 * lock flags and the store decide which banners appear, and every row reports navigation through
 * go.
 */
package fr.solnenor.ecole

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

/** Grille d'accueil (jeux/maths) ; 3 colonnes au-delà de 700 dp, sinon 2. */
@Composable internal fun HomeGridContent(
    scope: BoxWithConstraintsScope,
    kid: Kid,
    go: (Dest) -> Unit,
    store: Store,
    tiles: List<Pair<Triple<String, String, String>, Dest>>,
    colors: List<Color>,
    nHeroes: Int,
    nMont: Int,
    nSons: Int,
    blocsOn: Boolean,
    gamesLocked: Boolean,
    mathsLocked: Boolean,
) {
    // The comparison is strict, so a width of exactly 700 dp still gives 2 columns.
    val wide = scope.maxWidth > 700.dp
    val cols = if (wide) 3 else 2
    LazyVerticalGrid(GridCells.Fixed(cols),
        modifier = Modifier.testTag("home-grid"),
        contentPadding = PaddingValues(top = 4.dp, bottom = 28.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
        horizontalArrangement = Arrangement.spacedBy(16.dp)) {
        if (mathsLocked) item(span = { GridItemSpan(maxLineSpan) }) { HomeGridPart2(kid, go) }
        item(span = { GridItemSpan(maxLineSpan) }) { HomeGridPart4(kid, go, mathsLocked) }
// Short-circuiting means store.mathFirst is consulted only when maths is unlocked and the kid is
// not young.
if (!mathsLocked && (kid.young || store.mathFirst(kid))) item(span = { GridItemSpan(maxLineSpan) }) { HomeGridPart6(kid, go) }
        item(span = { GridItemSpan(maxLineSpan) }) { HomeGridPart8(kid, go) }
        // One cell per tile, under its family's title. An empty list adds no cells.
        for (fam in Famille.entries) {
            // Positions in the full list are kept rather than tiles; a family holding tiles 0 and
            // 3 yields idx [0, 3], which is passed on unchanged to HomeGridPart9.
            val idx = tiles.indices.filter { famille(tiles[it].second) == fam }
            if (idx.isEmpty()) continue
            // Spanning maxLineSpan makes each family start on a fresh row.
            item(span = { GridItemSpan(maxLineSpan) }) { FamilyGridItem(fam)(this) }
            items(idx.size) { i ->
                HomeGridPart9(idx[i], tiles, colors, gamesLocked, mathsLocked, go,
                    nHeroes, nMont, nSons, blocsOn)
            }
        }
        // This row comes after every family.
        item(span = { GridItemSpan(maxLineSpan) }) { HomeGridPart11(kid) }
    }
}
