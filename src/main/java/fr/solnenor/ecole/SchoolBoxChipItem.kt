/*
 * Renders one filter chip per string in a lazy list; all chips share one mutable subject, so
 * selecting one deselects the rest.
 */
package fr.solnenor.ecole

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.FilterChip
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

internal fun LazyListScope.SchoolBoxChipItem(
    items: List<String>,
    subject: MutableState<String>,
    content: Content,
) {
    items(items) { item ->
        val isSelected = subject.value == item

        val onClick = remember(item) { { subject.value = item } }

        FilterChip(
            selected = isSelected,
            onClick = onClick,
            label = { SchoolBoxChipLabel(content, item) },
        )
    }
}
