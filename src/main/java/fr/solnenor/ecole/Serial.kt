package fr.solnenor.ecole

import android.content.Context
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.lazy.*
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.ColorMatrix
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Le feuilleton épisodique : les histoires kind=="serie" de chaque enfant, livrées une par une, en
 * ordre (id trié), au rythme des missions. La première fois, nous NOTONS où en est l'enfant sans
 * rien dire ; quand un nouvel épisode devient accessible, un message le lui signale.
 */
object Serial {
    /** Le titre du feuilleton, selon l'âge de l'enfant. */
    fun title(kid: Kid): String = if (kid.young) "Zoé et le pinceau magique" else "Le mystère du Ballon d'or"

    /** Tous les épisodes de l'enfant, dans l'ordre de déverrouillage. */
    fun episodes(ctx: Context, kid: Kid): List<Story> =
        Stories.all(ctx)
            .filter { it.kind == "serie" && it.id.startsWith("serie-${kid.id}-") }
            .sortedBy { it.id }

    /** L'épisode accessible : un de plus que de missions terminées (borné au dernier paru). */
    fun open(store: Store, ctx: Context, kid: Kid): Int =
        (store.missionsDone(kid) + 1).coerceAtMost(episodes(ctx, kid).size)

    /** Annonce éventuelle du nouvel épisode, à dire et à lire. */
    fun check(store: Store, kid: Kid, ctx: Context): List<String> {
        // Episodes are matched by id prefix and sorted by id as strings, so "serie-x-10" sorts
        // before "serie-x-2" unless the numbers are zero-padded.
        val eps = episodes(ctx, kid)
        if (eps.isEmpty()) return emptyList()
        val open = open(store, ctx, kid)
        val seen = store.serialSeen(kid)
        // A stored 0 means nothing has been recorded yet. The current position is saved silently,
        // so progress made before this check is never announced.
        if (seen == 0) { store.setSerialSeen(kid, open); return emptyList() }   // on note, on ne dit rien
        if (open <= seen) return emptyList()
        store.setSerialSeen(kid, open)
        // open is capped at eps.size, so open - 1 is always a valid index. For example, 3 missions
        // done with 5 episodes gives open 4 and eps[3].
        val ep = eps[open - 1]
        return listOf("\uD83D\uDCFA Nouvel épisode du feuilleton : « ${ep.title} »")
    }
}

/** MON FEUILLETON : liste des épisodes ; les épisodes verrouillés sont grisés (🔒), les épisodes
    déjà écoutés portent ✅, le dernier ouvert 🆕 et les autres ouverts ▶️. */
@Composable
fun SerialScreen(kid: Kid, go: (Dest) -> Unit, back: () -> Unit) {
    val store = LocalStore.current
    // Lecture pour recomposer quand le store change.
    store.version.intValue
    val ctx = LocalContext.current
    // The episode list is built once for this screen, while openCount below is recomputed on every
    // store change.
    val eps = remember { Serial.episodes(ctx, kid) }
    val openCount = Serial.open(store, ctx, kid)

    Screen("Mon feuilleton", kid, onBack = back) { pad ->
        LazyColumn(
            Modifier.padding(pad).padding(horizontal = 20.dp),
            contentPadding = PaddingValues(bottom = 28.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            item {
                Column(Modifier.fillMaxWidth().appear(0)) {
                    // The header cover comes from the first episode; with no episodes no image is
                    // shown.
                    val cover = eps.firstOrNull()?.let { rememberStoryImage(it.id, "c") }
                    if (cover != null) Image(cover, null, contentScale = ContentScale.Crop,
                        modifier = Modifier.fillMaxWidth().heightIn(max = 300.dp).aspectRatio(1.5f, matchHeightConstraintsFirst = true)
                            .clip(RoundedCornerShape(26.dp)).align(Alignment.CenterHorizontally))
                    Text(Serial.title(kid), fontSize = 28.sp, fontWeight = FontWeight.Black,
                        modifier = Modifier.padding(top = 12.dp))
                    // openCount is also the 1-based number of the latest open episode, so it can
                    // be shown directly.
                    Text(
                        if (openCount < eps.size) "Épisode $openCount sur ${eps.size} ouvert. Finis ta mission du jour pour ouvrir le suivant !"
                        else "Tous les épisodes sont ouverts. Bravo !",
                        color = Pal.soft, fontSize = 17.sp, fontWeight = FontWeight.SemiBold,
                        modifier = Modifier.testTag("serial-status"),
                    )
                }
            }
            items(eps.size) { i ->
                val ep = eps[i]
                // Episodes open from the start of the list: with openCount 3, indexes 0–2
                // (episodes 1–3) are open and the rest are locked.
                val isOpen = i < openCount
                // An episode counts as listened once its story has at least one star.
                val seen = store.stars(kid, "story-${ep.id}") > 0
                SoftCard(tint = kidColor(kid), index = i + 1, modifier = Modifier.testTag("serial-ep-${i + 1}"),
                    onClick = if (isOpen) { { go(Dest.StoryView(kid, ep.id)) } } else null) {
                    Row(Modifier.fillMaxWidth().padding(14.dp), verticalAlignment = Alignment.CenterVertically) {
                        val t = if (ep.cover) rememberStoryImage(ep.id, "c", true) else null
                        if (t != null) Image(t, null, contentScale = ContentScale.Crop,
                            modifier = Modifier.size(108.dp, 72.dp).clip(RoundedCornerShape(14.dp)),
                            alpha = if (isOpen) 1f else 0.45f,
                            colorFilter = if (isOpen) null else ColorFilter.colorMatrix(ColorMatrix().apply { setToSaturation(0f) }))
                        Spacer(Modifier.width(14.dp))
                        Column(Modifier.weight(1f)) {
                            Text("Épisode ${i + 1}", color = kidColor(kid), fontSize = 14.sp, fontWeight = FontWeight.ExtraBold)
                            Text(if (isOpen) ep.title else "Bientôt…", fontSize = 20.sp, fontWeight = FontWeight.ExtraBold,
                                color = if (isOpen) Pal.ink else Pal.soft)
                            Text(if (isOpen) "${ep.minutes} min · 🔊 à écouter" else "S'ouvre avec une mission finie",
                                color = Pal.soft, fontSize = 14.sp)
                        }
                        // Checks run in order: locked wins, then already listened, then the newest
                        // open episode. With openCount 3, index 2 shows 🆕 unless it already has
                        // stars, and indexes 0–1 show ▶️ or ✅.
                        Text(if (!isOpen) "🔒" else if (seen) "✅" else if (i == openCount - 1) "🆕" else "▶️", fontSize = 28.sp)
                    }
                }
            }
        }
    }
}
