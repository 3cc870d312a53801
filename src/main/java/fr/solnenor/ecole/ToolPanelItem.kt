/*
 * Draws one lazy-list row by looking up the ArtTool at the row index and handing it to toolButton,
 * along with the current composer.
 */
package fr.solnenor.ecole

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import kotlin.jvm.internal.Lambda

internal class ToolPanelItem(
    private val items: List<ArtTool>,
    private val toolButton: (ArtTool, Composer, Int) -> Unit
) : Lambda<Unit>(4),
    (LazyItemScope, Int, Composer, Int) -> Unit {
    override fun invoke(p1: LazyItemScope, p2: Int, p3: Composer, p4: Int) {
        val t = items[p2]
        toolButton(t, p3, 48)
    }
}
