package fr.solnenor.ecole

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshotFlow
import kotlinx.coroutines.flow.FlowCollector

// Emits the first visible item index and its scroll offset whenever the list scrolls.
internal suspend fun observeListScroll(
    state: LazyListState,
    store: Store,
    kid: Kid,
    mode: ListMode?,
    filterNow: State<String>,
    rowsNow: State<List<ListRow>>,
) {
    // Both reads happen inside the snapshot block so either change triggers an emission; unchanged
    // pairs are not re-emitted. Suspends until cancelled.
    snapshotFlow { state.firstVisibleItemIndex to state.firstVisibleItemScrollOffset }
        .collect(ScrollRowsCollector(store, kid, mode, filterNow, rowsNow))
}

/** Garde où l'enfant en est dans la liste d'un mode : le filtre, la ligne du haut (par sa clé)
 *  et son décalage. Sans mode, rien n'est gardé. */
class ScrollRowsCollector(
    private val store: Store,
    private val kid: Kid,
    private val mode: ListMode?,
    private val filterNow: State<String>,
    private val rowsNow: State<List<ListRow>>,
) : FlowCollector<Pair<Int, Int>> {
    override suspend fun emit(value: Pair<Int, Int>) {
        val m = mode ?: return
        val row = rowsNow.value.getOrNull(value.first) ?: return
        store.setListPlace(kid, m.name, Store.ListPlace(filterNow.value.ifEmpty { null }, row.key, value.second))
    }
}
