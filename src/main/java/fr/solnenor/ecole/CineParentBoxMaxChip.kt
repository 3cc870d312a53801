/*
 * Draws one filter chip per entry of items inside a lazy list. A chip is selected when its value
 * equals the kid's stored daily maximum, and clicking it stores that value.
 */
package fr.solnenor.ecole

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag

// Chip choosing a kid's cinema limit per day.
class CineParentBoxMaxChip(val items: List<Int>, val store: Store, val kid: Kid) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val h = items[index]
        val on = store.cineMaxPerDay(kid) == h
        // The click lambda is remembered per store, kid and value, so recompositions reuse it
        // until one of them changes.
        FilterChip(onClick = remember(store, kid, h) {
            { store.setCineMaxPerDay(kid, h) }
        }, label = {
            Text("$h")
        }, modifier = Modifier.testTag("cine-max-$h-${kid.id}"), selected = on)
    }
}
