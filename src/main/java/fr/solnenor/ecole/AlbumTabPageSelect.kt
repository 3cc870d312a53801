/*
 * Click handler that writes its page into the shared selection state, selecting that page.
 */
package fr.solnenor.ecole

import androidx.compose.runtime.MutableState

// Selection d'une page de l'album
internal class AlbumTabPageSelect(private val cur: StickerPage, private val pages: MutableState<StickerPage?>) : () -> Unit {
    override fun invoke() {
        pages.value = cur
    }
}
