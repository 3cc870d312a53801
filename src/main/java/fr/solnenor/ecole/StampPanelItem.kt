/*
 * Draws one lazy-list row by looking up the stamp string at the row index and handing it to cell,
 * along with the current composer.
 */
package fr.solnenor.ecole

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import kotlin.jvm.internal.Lambda

internal class StampPanelItem(
    private val items: List<String>,
    private val cell: (String, Composer, Int) -> Unit
) : Lambda<Unit>(4),
    (LazyItemScope, Int, Composer, Int) -> Unit {
    override fun invoke(p1: LazyItemScope, p2: Int, p3: Composer, p4: Int) {
        val e = items[p2]

        cell(e, p3, 48)
    }
}
