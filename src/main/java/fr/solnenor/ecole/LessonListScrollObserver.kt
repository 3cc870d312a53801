package fr.solnenor.ecole

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshotFlow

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
