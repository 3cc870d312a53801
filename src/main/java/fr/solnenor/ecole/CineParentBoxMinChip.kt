/*
 * Draws one filter chip per minute value in items. A chip is selected when its value equals the
 * kid's stored cinema minutes, and clicking it stores that value.
 */
package fr.solnenor.ecole

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag

// Chip choosing how many cinema minutes a kid gets.
class CineParentBoxMinChip(val items: List<Int>, val store: Store, val kid: Kid) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val min = items[index]
        val on = store.cineMinutes(kid) == min
        // Remembering keyed on store, kid and minutes keeps the same click lambda across
        // recompositions until one of them changes.
        FilterChip(onClick = remember(store, kid, min) {
            { store.setCineMinutes(kid, min) }
        }, label = {
            Text("$min")
        }, modifier = Modifier.testTag("cine-min-$min-${kid.id}"), selected = on)
    }
}
