package fr.solnenor.ecole

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable

/**
 * Builds the cell for a page index. Tapping reopens an already begun drawing, or else starts one
 * and goes home.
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
    PageCard(item, saved, onClick = {
        if (saved != null) go(Dest.Draw(saved.id))
        else { NursoryRepository.startFromPage(kid, item); go(Dest.Home) }
    })
}
