package fr.solnenor.ecole

import android.graphics.BitmapFactory
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext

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
