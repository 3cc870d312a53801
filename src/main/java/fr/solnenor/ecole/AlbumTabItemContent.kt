/*
 * Draws the album tab's grid cells: a header cell with album progress and a pack-opening button,
 * then one card per sticker page. The header button asks store.openPack to draw stickers through
 * Album.draw, writes the drawn ids into the caller-owned opened state and starts Fx.party. Page
 * cells count owned and new stickers by id, and a click writes that page into the shared pageState
 * through AlbumTabPageSelect.
 */
package fr.solnenor.ecole

import android.content.Context
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

// Row en tete :
// - progression de l'album et pochettes disponibles
// - Bouton "Ouvrir ma pochette"
internal class AlbumTabItemContent(private val packs: Int, private val canOpen: Boolean, private val store: Store, private val kid: Kid, private val ctx: Context, private val mine: Set<String>, private val total: Int, private val opened: MutableState<List<String>>) {
    @Composable
    operator fun LazyGridItemScope.invoke() {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text("Mon album : " + mine.size + " / " + total, color = Pal.ink, fontSize = 22.sp, fontWeight = FontWeight.Black)
                // Pluralises with packs: 1 gives "1 pochette offerte", 2 gives "2 pochettes
                // offertes"; zero or less shows the rules text instead.
                Text(
                    if (packs > 0) "🎁 " + packs + " pochette" + (if (packs > 1) "s" else "") + " offerte" + (if (packs > 1) "s" else "") + " à ouvrir" else "Une pochette = 3 autocollants jamais en double. Elles s'ouvrent avec les trophées, les niveaux et le grand match.",
                    color = Pal.soft, fontSize = 16.sp, fontWeight = FontWeight.SemiBold
                )
            }
            // The label follows packs, while enabled comes only from canOpen.
            BigButton(if (packs > 0) "Ouvrir ma pochette 🎁" else "Pas de pochette pour l'instant", modifier = Modifier.testTag("open-pack"), enabled = canOpen) {
                val got = store.openPack(kid) { Album.draw(ctx, it) }
                // Only a non-empty draw replaces opened, so an empty result keeps the previous
                // reveal and skips the party.
                if (!got.isEmpty()) {
                    opened.value = got
                    // Fete speciale si une des cartes tirees est brillante
                    val shiny = got.any { id -> Album.all(ctx).first { it.id == id }.shiny }
                    Fx.party(shiny)
                }
            }
        }
    }
}

// Une carte par page de l'album (les cellules de la grille, après l'en-tête).
class AlbumTabItemsContent(private val items: List<Any?>, private val kid: Kid, private val mine: Set<String>, private val store: Store, private val pageState: MutableState<StickerPage?>) : @Composable (LazyGridItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyGridItemScope, index: Int) {
        // The index must point at a StickerPage entry; any other item makes the cast throw.
        val page = items[index] as StickerPage
        // Sticker ids are "<pageId>-<number>", numbered from 1 to the page count.
        val have = (1..page.count).count { "${page.id}-$it" in mine }
        // For a page with count 3 and id p, this checks p-1, p-2 and p-3 against the kid's new
        // stickers.
        val fresh = (1..page.count).any { "${page.id}-$it" in store.newStickers(kid) }
        // remember(page) keeps one click handler per page across recompositions.
        SoftCard(Modifier.fillMaxWidth().testTag("page-${page.id}"), kidColor(kid), onClick = remember(page) { AlbumTabPageSelect(page, pageState) }) {
            AlbumPageContent(page, have, fresh, mine)()
        }
    }
}
