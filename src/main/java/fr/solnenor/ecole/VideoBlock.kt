package fr.solnenor.ecole

import android.net.Uri
import android.widget.MediaController
import android.widget.VideoView
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.views.YouTubePlayerView
import java.io.File

/**
 * Bloc vidéo d'une leçon. Si [videoId] est en cache, la vidéo se lit HORS LIGNE via
 * un VideoView ; sinon le lecteur YouTube est affiché, avec un bouton de téléchargement
 * (Wi-Fi requis) et une barre de progression en pourcentage. États surfacés clairement :
 * Wi-Fi manquant, tablette pas encore acceptée, échec du téléchargement.
 */
@Composable
fun VideoBlock(videoId: String, modifier: Modifier = Modifier) {
    val context = LocalContext.current

    // Les changements d'état du cache recomposent le bloc.
    VideoCache.changes.intValue
    // Runs once when the block enters composition, not on every recomposition.
    LaunchedEffect(Unit) { VideoCache.warm(context) }

    // Checked again on every recomposition, so a finished download switches to local playback.
    val local = VideoCache.file(context, videoId)
    if (local != null) {
        // En cache : lecture locale.
        LocalVideo(file = local, modifier = modifier)
        // Returning here leaves out the YouTube player and the download controls once the file is
        // cached.
        return
    }

    Column(modifier = modifier) {
        // Le lecteur YouTube s'affiche immédiatement (pas d'attente de la vidéo locale).
        YouTubeBox(videoId)
        val status = VideoCache.status[videoId]
        // Vidéo absente du serveur : seul le lecteur YouTube est proposé.
        if (VideoCache.onServer(videoId) == false) {
        } else {
            Spacer(Modifier.height(8.dp))
            // A null status, meaning no request yet, falls into the else branch and shows the
            // button with no hint.
            when (status?.state) {
                VideoCache.State.LOADING -> Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .testTag("video-loading")
                    ) {
                        // Guards against a zero total, which would give NaN; 3 000 000 of 12 000
                        // 000 bytes gives 0.25, shown as "25 %".
                        val ratio =
                            if (status.total > 0) status.done.toFloat() / status.total else 0f
                        LinearProgressIndicator(
                            progress = { ratio },
                            modifier = Modifier.fillMaxWidth(),
                        )
                        Text(
                            "Téléchargement : ${(ratio * 100).toInt()} %",
                            fontSize = 13.sp,
                            color = Pal.soft,
                            modifier = Modifier.padding(top = 4.dp),
                        )
                    }

                VideoCache.State.QUEUED -> Text(
                        "⏳ En attente de téléchargement",
                        fontSize = 13.sp,
                        color = Pal.soft,
                    )

                else -> {
                    OutlinedButton(
                        onClick = { VideoCache.request(context, videoId) },
                        modifier = Modifier
                            .fillMaxWidth()
                            .heightIn(min = 48.dp)
                            .testTag("video-download"),
                        shape = RoundedCornerShape(18.dp),
                    ) {
                        Text("⬇️  Télécharger la vidéo", fontSize = 16.sp)
                    }
                    // Only NO_WIFI and FAILED produce a hint. Other states show the button alone.
                    val failHint = when (status?.state) {
                        VideoCache.State.NO_WIFI -> "Il faut le Wi-Fi pour télécharger."
                        // Any sync state other than "ok" is read as the tablet not yet being
                        // accepted, so that hint replaces the generic failure message.
                        VideoCache.State.FAILED -> if (Sync.state(context) != "ok") {
                            "La tablette doit d'abord être acceptée dans le panneau."
                        } else {
                            "Le téléchargement n'a pas abouti, réessaie plus tard."
                        }

                        else -> null
                    }
                    if (failHint != null) {
                        Text(
                            failHint,
                            fontSize = 13.sp,
                            color = Pal.soft,
                            modifier = Modifier.padding(top = 4.dp),
                        )
                    }
                }
            }
        }
    }
}

@Composable
private fun LocalVideo(file: File, modifier: Modifier) {
    val context = LocalContext.current
    // Plays a cached file with the native VideoView. Playback stops when the view leaves
    // composition.
    AndroidView(
        factory = { ctx ->
            VideoView(ctx).apply {
                // Lecteur natif Android ; marche sans Google Play Services.
                val controller = MediaController(ctx)
                // Anchoring to the VideoView places the control bar over the video.
                controller.setAnchorView(this)
                setMediaController(controller)
                setVideoURI(Uri.fromFile(file))
                setOnPreparedListener { mp ->
                    // Affiche la première image locale au lieu d'un écran noir.
                    mp.seekTo(1)
                }

                VideoCache.file(context, file.nameWithoutExtension, true)
            }
        },
        // Place l'AndroidView dans la mise en page Compose, pleine largeur en 16:9 ;
        // aspectRatio évite les dimensions circulaires. Barre de contrôle de MediaController.
        modifier = modifier
            .fillMaxWidth()
            .aspectRatio(16f / 9f)
            .clip(RoundedCornerShape(18.dp))
            .background(Color.Black)
            .testTag("video-local"),
        onRelease = { view -> view.stopPlayback() },
    )
}

/** Le lecteur YouTube : la vidéo est chargée (aperçu) une fois le lecteur prêt, sans démarrer. */
@Composable
private fun YouTubeBox(videoId: String) {
    AndroidView(
        factory = { ctx -> YouTubePlayerView(ctx).apply { addYouTubePlayerListener(VideoCueListener(videoId)) } },
        modifier = Modifier.fillMaxWidth().aspectRatio(16f / 9f).clip(RoundedCornerShape(18.dp))
            .background(Color.Black).testTag("video-youtube"),
        onRelease = { it.release() },
    )
}
