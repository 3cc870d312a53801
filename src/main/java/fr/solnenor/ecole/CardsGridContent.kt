/*
 * Lays out lessons in a lazy vertical grid whose column count follows the available width. The
 * composable computes the columns and hands filling to buildGrid, which emits a full-width tiers
 * header, then, for each subject, a full-width header followed by that subject's cards from
 * lessonCardItems. The open state is passed through unchanged to the card items.
 */
package fr.solnenor.ecole

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

/**
 * Corps de la grille des fiches : une colonne par tranche de 170 dp
 * de largeur disponible, entre 2 et 6 colonnes.
 */
@Composable
fun CardsGridContent(
    scope: BoxWithConstraintsScope,
    tiers: Map<String, Int>,
    lessons: List<Lesson>,
    bySubject: Map<String, List<Lesson>>,
    content: Content,
    fresh: Set<String>,
    store: Store,
    kid: Kid,
    open: MutableState<Lesson?>,
) {
    // Dividing Dp by Dp gives a Float that is then truncated: 500 dp gives 2.94, so 2 columns; 300
    // dp gives 1, raised to 2; 1200 dp gives 7, capped at 6.
    val columns = (scope.maxWidth / 170.dp).toInt().coerceIn(2, 6)
    LazyVerticalGrid(
        columns = GridCells.Fixed(columns),
        contentPadding = PaddingValues(bottom = 28.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        modifier = Modifier.testTag("cards-grid"),
    ) { buildGrid(bySubject, tiers, lessons, content, fresh, store, kid, open) }
}

/**
 * En-tête des paliers sur toute la largeur, puis pour chaque matière
 * un en-tête pleine largeur suivi de ses fiches.
 */
private fun LazyGridScope.buildGrid(
    bySubject: Map<String, List<Lesson>>,
    tiers: Map<String, Int>,
    lessons: List<Lesson>,
    content: Content,
    fresh: Set<String>,
    store: Store,
    kid: Kid,
    open: MutableState<Lesson?>,
) {
    item(span = { GridItemSpan(maxLineSpan) }) { CardsTiersHeader(tiers, lessons) }
    // Subjects follow the map's iteration order, and an empty map leaves only the tiers header.
    for ((code, cards) in bySubject) {
        item(span = { GridItemSpan(maxLineSpan) }) {
            SubjectHeader(content, code, cards, tiers)
        }
        lessonCardItems(cards, tiers, content, fresh, store, kid, open)
    }
}
