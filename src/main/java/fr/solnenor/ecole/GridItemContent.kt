package fr.solnenor.ecole

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable

/**
 * Builds the cell for a page index. Tapping reopens an already begun drawing, or else starts one
 * on the blank page.
 */
internal fun GridItemContent(
    items: List<ColoringPage>,
    started: Map<String, Drawing>,
    go: (Dest) -> Unit,
    kid: Kid
): @Composable LazyGridItemScope.(Int) -> Unit = { index ->
    val item = items[index]
    // A page already begun is stored under its "page:" key.
    val saved = started["page:${item.id}"]
    PageCard(item, saved, onClick = { go(Dest.Art(kid, mode = "page", page = item.id, resume = saved?.file ?: "")) })
}
