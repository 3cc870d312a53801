/*
 * Draws one theme chip: the chip at an index shows items at that index, is selected when the
 * shared theme equals it, and stores that theme on click.
 */
package fr.solnenor.ecole

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

class CreateMenuRowItem(
    private val items: List<String>,
    private val kid: Kid,
    private val themeDelegate: androidx.compose.runtime.MutableState<String>,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val theme = items[index]
        // The click handler is remembered per theme, so a slot that shows a different theme gets a
        // fresh handler.
        Chip(theme, themeDelegate.value == theme, kidColor(kid),
            remember(theme) { CreateMenuSetTheme(theme, themeDelegate) })
    }
}
