/*
 * Builds the video browsing screen for one kid: it reads the store and context from composition
 * locals, asks Cine for the kid's channels, videos and catalogue, reads the store's seen set, and
 * lays the videos out in a lazy grid. A local filter string, empty meaning every channel, narrows
 * the list, and the channel bar at the top of the grid writes it back through a callback. Reading
 * the cache counter makes the per-card cached flags refresh. Tapping a card passes its video to
 * onOpen, and an empty result shows a hint card instead.
 */
package fr.solnenor.ecole

import android.content.Context
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.VideoLibrary
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Cine browser screen: lists the videos, filtered by the chosen channel, in a grid.

@Composable
internal fun CineBrowser(kid: Kid, onOpen: (CineVideo) -> Unit) {
    val store = LocalStore.current
    val context: Context = LocalContext.current
    // The value is discarded; only the read matters, because it subscribes this composable to the
    // counter.
    VideoCache.changes.intValue // re-compose quand le cache vidéo change
    val channels = Cine.channelsFor(store, context, kid)
    val allVideos = Cine.videosFor(store, context, kid)
    // Holds a channel id, or the empty string for all channels; remember keeps it across
    // recompositions only, so it resets when the screen leaves composition.
    var filter by remember { mutableStateOf("") }
    // Matches on channel id, the same value the chips pass to onPick, so a chip selection and this
    // filter agree.
    val shown = if (filter.isEmpty()) allVideos else allVideos.filter { it.channel == filter }
    val seen = store.cineSeen(kid)
    val catalogue = Cine.catalogue(context)

    BoxWithConstraints(Modifier.fillMaxSize()) {
        // Strictly greater than 700dp: a 700dp-wide screen gets 2 columns, a 701dp one gets 3.
        val columns = if (maxWidth > 700.dp) 3 else 2
        LazyVerticalGrid(
            columns = GridCells.Fixed(columns),
            modifier = Modifier.testTag("cine-grid"),
            contentPadding = PaddingValues(bottom = 28.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
            horizontalArrangement = Arrangement.spacedBy(14.dp)
        ) {
            // Full-width header slot; it is always emitted, even when there are no videos and the
            // bar inside it is skipped.
            item(span = { GridItemSpan(maxLineSpan) }) {
                // The bar is hidden only when the kid has no videos at all; with a filter that
                // matches nothing it stays, so the user can switch back.
                if (allVideos.isNotEmpty()) CineChannelBar(channels, filter) { filter = it }
            }
            // Covers both no videos and a channel filter with no match; the card sits under the
            // bar, spanning the row.
            if (shown.isEmpty()) {
                item(span = { GridItemSpan(maxLineSpan) }) {
                    HintCard(EmptyCab, stringResource(R.string.cine_empty_title), stringResource(R.string.cine_empty_body))
                }
            }
            // Indexes into shown, so the grid always reflects the current filter.
            items(shown.size) { i ->
                val video = shown[i]
                VideoCard(
                    video = video,
                    cached = Cine.isCached(context, video),
                    catalogue = catalogue,
                    watched = video.id in seen,
                    modifier = Modifier.testTag("cine-video-${video.id}")
                ) { onOpen(video) }
            }
        }
    }
}

/** Filtre par chaîne : « Tout » (filtre vide) puis une pastille par chaîne. */
@Composable
internal fun CineChannelBar(channels: List<CineChannel>, filter: String, onPick: (String) -> Unit) {
    Row(
        Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(vertical = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // Picking "Tout" clears the filter to the empty string, which the browser reads as no
        // filtering.
        Chip("Tout", filter.isEmpty(), Pal.ink) { onPick("") }
        // A chip is selected when the filter equals its id, so at most one channel chip is
        // highlighted.
        for (ch in channels) Chip(ch.label, filter == ch.id, Pal.ink) { onPick(ch.id) }
    }
}

/** Icône de l'état vide du catalogue. */
internal val EmptyCab: ImageVector get() = Icons.Rounded.VideoLibrary

/** Carte d'aide : une icône, un titre et une explication. */
@Composable
internal fun HintCard(icon: ImageVector, title: String, body: String) {
    // The test tag is fixed, so every hint card carries "cine-empty" whatever its content.
    SoftCard(Modifier.fillMaxWidth().testTag("cine-empty")) {
        Row(Modifier.padding(20.dp), horizontalArrangement = Arrangement.spacedBy(16.dp), verticalAlignment = Alignment.CenterVertically) {
            // The icon has no content description, so accessibility services skip it.
            Icon(icon, null, tint = Pal.soft, modifier = Modifier.size(40.dp))
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Text(title, color = Pal.ink, fontSize = 19.sp, fontWeight = FontWeight.Black)
                Text(body, color = Pal.soft, fontSize = 16.sp)
            }
        }
    }
}
