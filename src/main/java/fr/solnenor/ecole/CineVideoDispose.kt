package fr.solnenor.ecole

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect

/** Cinéma : quand le lecteur quitte l'écran, le fichier de la vidéo est libéré dans le cache. */
@Composable
private fun CinePlayer(
    video: CineVideo,
) {
    // Keyed on the file, so changing the video unpins the old file first.
    DisposableEffect(video.file) {
        onDispose { VideoCache.unpin(listOf(video.file)) }
    }
}
