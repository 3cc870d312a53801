/*
 * Draws one row of the lesson list from its index: a heading in one of two styles, or a lesson
 * card that gets the kid, the lesson, its position and the navigation callback.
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

@Composable
fun LazyItemScope.ListRowContent(
    items: List<ListRow>,
    index: Int,
    kid: Kid,
    go: (Route) -> Unit,
) {
    // Reads the list directly, so index must lie within items.
    val entry = items[index]
    when (entry) {
        is ListRow.Head -> {
            // Main headings are larger and darker with less top padding; subheadings are softer
            // and sit further from the row above.
            if (entry.main) Text(
                entry.text,
                color = Pal.ink,
                fontSize = 20.sp,
                fontWeight = FontWeight.Black,
                modifier = Modifier.padding(top = 4.dp),
            ) else Text(
                entry.text,
                color = Pal.soft,
                fontSize = 18.sp,
                fontWeight = FontWeight.Black,
                modifier = Modifier.padding(top = 10.dp),
            )
        }

        is ListRow.Item -> LessonCard(kid, entry.lesson, entry.index, go)
    }
}
