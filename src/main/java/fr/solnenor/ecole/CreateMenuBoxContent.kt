/*
 * Returns the body of a BoxWithConstraints that lays out the creation menu as a lazy vertical
 * grid. Full-width rows come first (header, art card, an optional lesson row, the theme row),
 * followed by one cell per coloring page. The selected theme lives in themeState, so changing its
 * value recomposes the grid and refilters the page cells.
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
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

internal fun CreateMenuBoxContent(
    go: (Dest) -> Unit,
    kid: Kid,
    mine: List<Drawing>,
    lessons: List<DrawLesson>,
    started: Map<String, Drawing>,
    themes: List<String>,
    pages: List<ColoringPage>,
    idea: String,
    themeState: androidx.compose.runtime.MutableState<String>
): @Composable BoxWithConstraintsScope.() -> Unit = {
    // Wide screens get four columns, others two.
    val cols = if (maxWidth > 700.dp) 4 else 2
    val horizontal = Arrangement.spacedBy(14.dp)
    val vertical = Arrangement.spacedBy(14.dp)
    LazyVerticalGrid(
        columns = GridCells.Fixed(cols),
        contentPadding = PaddingValues(start = 0.dp, top = 4.dp, end = 0.dp, bottom = 28.dp),
        verticalArrangement = vertical,
        horizontalArrangement = horizontal,
        modifier = Modifier.testTag("atelier-grid")
    ) {
        // maxLineSpan makes the item cover every column, whether there are 2 or 4.
        item(span = { GridItemSpan(maxLineSpan) }) { CreateMenuHeader(go, kid, mine) }
        item(span = { GridItemSpan(maxLineSpan) }) { with(ArtCardItem(go, kid, idea)) { invoke() } }

        // With no lessons, the learning row is left out entirely rather than shown empty.
        if (lessons.isNotEmpty()) {
            item(span = { GridItemSpan(maxLineSpan) }) { with(LearnRowContent(lessons, started, go, kid)) { invoke() } }
        }

        // CreateMenuThemeRow returns a lambda, which is invoked here with the grid item scope as
        // receiver.
        item(span = { GridItemSpan(maxLineSpan) }) { CreateMenuThemeRow(kid, themes, themeState)(this) }

        // An empty theme shows every page; a value such as "animals" keeps only pages whose theme
        // equals it exactly.
        val shown = if (themeState.value.isEmpty()) pages else pages.filter { it.theme == themeState.value }
        // Page ids are the keys, so ids must be unique within shown, and a cell keeps its state
        // when the filter changes.
        items(shown.size, key = { shown[it].id }, itemContent = GridItemContent(shown, started, go, kid))
    }
}
