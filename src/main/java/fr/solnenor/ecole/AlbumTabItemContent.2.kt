package fr.solnenor.ecole

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.foundation.layout.fillMaxWidth

class AlbumTabItemContent(private val items: List<Any?>, private val kid: Kid, private val mine: Set<String>, private val store: Store, private val pageState: MutableState<StickerPage?>) : @Composable LazyGridItemScope.(Int) -> Unit {
    @Composable
    override fun LazyGridItemScope.invoke(index: Int) {
        // Every item this content receives must be a StickerPage, or the cast throws.
        val page = items[index] as StickerPage
        // Sticker ids are "<pageId>-<number>", numbered from 1 to the page count.
        val have = (1..page.count).count { "${page.id}-$it" in mine }
        // One new sticker anywhere on the page is enough to mark it fresh.
        val fresh = (1..page.count).any { "${page.id}-$it" in store.newStickers(kid) }
        // Remembered per page so the click handler stays the same across recompositions.
        SoftCard(Modifier.fillMaxWidth().testTag("page-${page.id}"), kidColor(kid), onClick = remember(page) { AlbumTabPageClick(page, pageState) }) {
            AlbumPageContent(page, have, fresh, mine)()
        }
    }
}
