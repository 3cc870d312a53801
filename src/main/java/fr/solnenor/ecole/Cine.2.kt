package fr.solnenor.ecole

import android.graphics.BitmapFactory
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Loads a cached thumbnail for a video and requests a download when needed.
@Composable
private fun rememberCineThumb(v: CineVideo): ImageBitmap? {
    val context = LocalContext.current
    // Relit l'état du cache pour recomposer quand il change.
    VideoCache.changes.intValue
    // have keys both the effect and remember, so a thumbnail that lands in the cache triggers a
    // fresh decode.
    val have = Cine.local(context, v.thumb) != null
    // Demande automatique de la miniature si elle n'est pas encore en cache
    // (en arrière-plan). On ne lance rien si déjà demandée ou déjà reçue.
    LaunchedEffect(v.thumb, have) {
        if (have) return@LaunchedEffect
        if (!VideoCache.online(context)) return@LaunchedEffect
        if (Sync.key(context).length <= 0) return@LaunchedEffect
        // A non-null status means a request was already made, so none is sent twice.
        if (VideoCache.status[v.thumb] != null) return@LaunchedEffect
        Cine.request(context, listOf(v.thumb), false)
    }
    return remember(v.thumb, have) {
        // runCatching covers a file removed after the check and a failed decode, both giving null.
        if (!have) null else runCatching {
            val f = Cine.local(context, v.thumb)!!
            // Halves each side, e.g. 640x360 decodes to 320x180, a quarter of the pixels.
            val opts = BitmapFactory.Options().apply { inSampleSize = 2 }
            BitmapFactory.decodeFile(f.path, opts)
        }.getOrNull()?.asImageBitmap()
    }
}

/** Carte d'une vidéo du catalogue : miniature, titre, chaîne, durée, et si elle est déjà là ou vue. */
@Composable
internal fun VideoCard(
    video: CineVideo,
    cached: Boolean,
    catalogue: CineCatalogue,
    watched: Boolean,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    val thumb = rememberCineThumb(video)
    SoftCard(modifier, onClick = onClick) {
        Column(Modifier.padding(10.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Box(
                Modifier.fillMaxWidth().aspectRatio(16f / 9f).clip(RoundedCornerShape(14.dp)).background(Pal.rule),
                contentAlignment = Alignment.Center,
            ) {
                if (thumb != null) Image(thumb, null, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
                else Text("🎬", fontSize = 40.sp)
            }
            Text(video.title, color = Pal.ink, fontSize = 17.sp, fontWeight = FontWeight.ExtraBold,
                maxLines = 2, overflow = TextOverflow.Ellipsis)
            Text("${catalogue.channel(video.channel)?.label ?: video.channel} · ${video.minutes} min",
                color = Pal.soft, fontSize = 14.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            if (cached) Text("📥 Sur la tablette", color = Pal.good, fontSize = 14.sp, fontWeight = FontWeight.Bold)
            if (watched) Text("✓ Déjà vue", color = Pal.soft, fontSize = 14.sp, fontWeight = FontWeight.Bold)
        }
    }
}
