/*
 * Lays out the games as a Compose lazy grid, one family at a time in Montessori.FAMILIES order.
 * Each family's games are filtered and sorted by level, then placed after a header that spans the
 * full width. Each game item checks the store for its lock and done state, picks a subtitle, and
 * shows either a clickable Tile that calls go or a LockedTile. A single counter keeps running
 * across families and is used to number the tiles and rotate their colours.
 */
package fr.solnenor.ecole

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

/** La grille des jeux Montessori, groupée par famille (Montessori.FAMILIES)
 *  et triée par niveau dans chaque famille. Chaque famille non vide reçoit
 *  un en-tête sur toute la largeur, puis une tuile par jeu (ou une tuile
 *  verrouillée). */
class MontessoriGrid(
    private val games: List<MGame>,
    private val store: Store,
    private val kid: Kid,
    private val ctx: Context,
    private val go: (Dest) -> Unit,
) {
    // 3 colonnes sur grand écran (> 700 dp), sinon 2.
    @Composable
    fun BoxWithConstraintsScope.Content() {
        val cols = if (maxWidth > 700.dp) 3 else 2
        val pal = listOf(Pal.create, Pal.logic, Pal.code, Pal.lessons, Pal.discover, Pal.languages, Brand.violet)
        LazyVerticalGrid(
            columns = GridCells.Fixed(cols), modifier = Modifier.testTag("m-menu"),
            contentPadding = PaddingValues(bottom = 28.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp), horizontalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            // i is not reset for each family, so the second family's first tile continues the
            // count: with two games in the first family, it gets k = 2.
            var i = 0
            Montessori.FAMILIES.forEachIndexed { fi, fam ->
                val (fid, flabel) = fam
                val list = games.filter { it.family == fid }.sortedBy { it.level }
                // An empty family emits neither its header nor any items, so no header is ever
                // left without tiles under it.
                if (list.isEmpty()) return@forEachIndexed
                // The "fam-" prefix keeps header keys apart from game ids, because keys in one
                // lazy grid must be unique.
                item(key = "fam-" + fid, span = { androidx.compose.foundation.lazy.grid.GridItemSpan(maxLineSpan) }) { FamilyHeader(fid, flabel) }
                list.forEach { g ->
                    val k = i++
                    item(key = g.id) {
                        // Hors famille "montessori", les jeux attendent la mission du jour.
                        val tLocked = g.family != "montessori" && store.gamesLocked(kid)
                        // && short-circuits, so Montessori.unlocked is not called while the
                        // daily-mission lock applies.
                        val ok = !tLocked && Montessori.unlocked(store, ctx, kid, g)
                        val done = store.gameDoneToday(kid, g.id)
                        // The first matching branch wins, so the mission lock outranks the other
                        // lock texts, and any lock outranks the done text.
                        val td = when {
                            tLocked -> "🔒 Après ta mission du jour"
                            !ok -> Montessori.lockText(store, ctx, kid, g)
                            done -> "Réussi aujourd'hui ✓"
                            g.family == "montessori" -> "${g.stepsFor(store.level(kid)).size} étapes · ${g.stars} ★"
                            else -> "Niveau ${g.level} · ${g.stars} ★"
                        }
                        if (ok)
                            // The colour index is (fi + k) % 7, which wraps: fi = 1 and k = 6 give
                            // 0, which is Pal.create. The tile number k + 1 counts from 1.
                            Box(Modifier.testTag("mtile-" + g.id)) { Tile(g.emoji, g.title, td, pal[(fi + k) % pal.size], Modifier.height(176.dp), k + 1, { go(Dest.MontessoriGame(kid, g.id)) }) }
                        else
                            LockedTile(g, td, Modifier.testTag("mlock-" + g.id))
                    }
                }
            }
        }
    }
}
