/*
 * Renders one row of a lazy lesson list by its position: it looks up that row in the precomputed
 * row list and draws either a section header or a lesson card that calls the given callback when
 * used.
 */
package fr.solnenor.ecole

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

private class LessonListItemContent(
    private val items: List<ListRow>,
    private val kid: Kid,
    private val go: (Lesson) -> Unit
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // The index must fall inside items, so whatever list hosts this content has to use
        // items.size as its item count.
        val item = items[index]
        when (item) {
            // Main section headers are larger and darker than sub-headers
            is ListRow.Head -> {
                if (item.main) Text(item.text, fontSize = 20.sp, fontWeight = FontWeight.Black, color = Pal.ink, modifier = Modifier.padding(top = 4.dp))
                else Text(item.text, fontSize = 18.sp, fontWeight = FontWeight.Black, color = Pal.soft, modifier = Modifier.padding(top = 10.dp))
            }
            is ListRow.Item -> LessonCard(kid, item.lesson, item.index, go)
        }
    }
}
