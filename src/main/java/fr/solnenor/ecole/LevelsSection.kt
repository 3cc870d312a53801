/*
 * Shows a level picker for one child inside a Column: a hint line, then a sideways-scrolling row
 * of filter chips, one per level, where tapping a chip saves that level for the child in the
 * store.
 */
package fr.solnenor.ecole

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

internal class LevelsSection(
    private val content: Content,
    private val store: Store,
    private val kid: Kid,
) {
    /**
     * As an extension on ColumnScope, it can only be called inside a Column, which stacks the hint
     * above the row.
     */
    @Composable
    operator fun ColumnScope.invoke() {
                Text("Les leçons proposées suivent ce niveau. Change-le à chaque rentrée.", color = Pal.soft)
                // A long level list scrolls sideways instead of widening the column.
                LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // The chip equal to store.level(kid) is the selected one; levels are shown as stored.
                    items(content.levels) { lvl ->
                        FilterChip(
                            selected = store.level(kid) == lvl,
                            onClick = { store.setLevel(kid, lvl) },
                            label = { Text(lvl) },
                        )
                    }
                }
    }
}
