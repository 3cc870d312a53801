/*
 * Gives each grid index the span that the span lambda returns for items at that index, with the
 * given scope as its receiver.
 */
package fr.solnenor.ecole

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

class CreateMenuGridSpan(
    private val span: LazyGridItemSpanScope.(String) -> GridItemSpan,
    private val items: List<String>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    override fun invoke(scope: LazyGridItemSpanScope, index: Int) = scope.span(items[index])
}
