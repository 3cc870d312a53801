package fr.solnenor.ecole

import android.content.Context
import android.net.Uri
import android.widget.MediaController
import android.widget.VideoView
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import java.io.File

@Composable
internal fun CinePlayer(kid: Kid, video: CineVideo, onBack: () -> Unit) {
    val store = LocalStore.current
    val ctx = LocalContext.current
    // Lu pour recomposer quand le cache change.
    VideoCache.changes.intValue
    val file = Cine.local(ctx, video.file)
    // Bumped by the retry buttons only. It is a key of the request effect, so each retry sends a
    // new request.
    var attempt by remember { mutableIntStateOf(0) }

    // Tant que cette vidéo est ouverte, elle reste épinglée dans le cache.
    DisposableEffect(video.id) {
        // Pin and unpin take the same one-file list, and the effect is keyed by video.id, so a new
        // video unpins the old one first.
        VideoCache.pin(listOf(video.file))
        onDispose { VideoCache.unpin(listOf(video.file)) }
    }
    // Pas encore sur la tablette : on la demande.
    LaunchedEffect(video.id, attempt, file != null) {
        // The key flips when the file lands, which reruns the effect, but nothing is requested
        // once the file exists.
        if (file == null) Cine.request(ctx, listOf(video.file))
    }

    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text(
            video.title,
            color = Pal.ink,
            fontSize = 20.sp,
            fontWeight = FontWeight.Black,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.testTag("cine-title"),
        )
        if (file != null) {
            // The factory runs only once per view, so the URI is the file found at first
            // composition. Playback starts by itself once prepared. On release, a 10 000 ms video
            // counts as seen from 6 000 ms on; a duration of 0 or less, or a read that throws,
            // never marks it.
            AndroidView(
                factory = { c ->
                    VideoView(c).apply {
                        val mc = MediaController(c)
                        mc.setAnchorView(this)
                        setMediaController(mc)
                        setVideoURI(Uri.fromFile(file))
                        setOnPreparedListener { start() }
                        // Reaching the end marks it seen here, and release may mark it seen again,
                        // so markSeen can run twice for one viewing.
                        setOnCompletionListener { Cine.markSeen(ctx, store, kid, video) }
                    }.also { Cine.local(ctx, video.file, true) }
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .aspectRatio(16f / 9f)
                    .clip(RoundedCornerShape(18.dp))
                    .background(Color.Black)
                    .testTag("cine-player"),
                onRelease = { v ->
                    // Regardée à 60 % au moins : comptée comme vue, même si
                    // l'enfant a refermé avant la fin.
                    val d = runCatching { v.duration }.getOrDefault(0)
                    val p = runCatching { v.currentPosition }.getOrDefault(0)
                    if (d > 0 && p >= d * 0.6) Cine.markSeen(ctx, store, kid, video)
                    v.stopPlayback()
                },
            )
        } else {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(18.dp))
                    .background(Color.White)
                    .padding(20.dp)
                    .testTag("cine-fetch"),
                contentAlignment = Alignment.TopStart,
            ) {
                val st = VideoCache.status[video.file]
                // A null status, before the cache reports anything, falls through to the waiting
                // text.
                when (st?.state) {
                    VideoCache.State.LOADING -> {
                        // With no known total the bar stays at 0. For example, 3 of 12 MB gives
                        // 0.25, shown as "25 %"; the percentage is truncated, not rounded.
                        val frac = if (st.total > 0) st.done.toFloat() / st.total else 0f
                        Column(verticalArrangement = Arrangement.Top,
                            modifier = Modifier.testTag("cine-loading")) {
                            Text(
                                "⬇️ La vidéo arrive sur la tablette… ${(frac * 100).toInt()} %",
                                color = Pal.ink,
                                fontSize = 18.sp,
                                fontWeight = FontWeight.ExtraBold,
                            )
                            Spacer(Modifier.height(10.dp))
                            LinearProgressIndicator(
                                progress = { frac },
                                modifier = Modifier.fillMaxWidth(),
                            )
                        }
                    }
                    VideoCache.State.NO_WIFI, VideoCache.State.OFFLINE -> {
                        Column(verticalArrangement = Arrangement.spacedBy(10.dp),
                            modifier = Modifier.testTag("cine-offline")) {
                            Text("📡 Pas de Wi-Fi", color = Pal.bad,
                                fontSize = 20.sp, fontWeight = FontWeight.Black)
                            Text(
                                "Cette vidéo n'est pas encore sur la tablette. Choisis " +
                                    "une vidéo marquée « Sur la tablette », ou reconnecte " +
                                    "le Wi-Fi puis touche « Réessayer ».",
                                color = Pal.ink,
                                fontSize = 17.sp,
                            )
                            // Removing the status drops the screen back to the waiting text until
                            // the cache posts a new state. Incrementing attempt sends the request
                            // again.
                            OutlinedButton(
                                onClick = {
                                    VideoCache.status.remove(video.file)
                                    attempt++
                                },
                                modifier = Modifier.testTag("cine-retry"),
                            ) { Text("Réessayer") }
                        }
                    }
                    VideoCache.State.FAILED -> {
                        Column(verticalArrangement = Arrangement.spacedBy(10.dp),
                            modifier = Modifier.testTag("cine-failed")) {
                            // Any sync state other than "ok" is taken to mean the tablet is not
                            // yet accepted.
                            Text(
                                if (Sync.state(ctx) != "ok")
                                    "La tablette doit d'abord être acceptée dans le panneau."
                                else
                                    "Le téléchargement n'a pas abouti. Réessaie dans un moment.",
                                color = Pal.ink,
                                fontSize = 17.sp,
                            )
                            // Same retry as the offline case.
                            OutlinedButton(
                                onClick = {
                                    VideoCache.status.remove(video.file)
                                    attempt++
                                },
                            ) { Text("Réessayer") }
                        }
                    }
                    else -> {
                        Text("⏳ La vidéo se prépare…",
                            color = Pal.ink,
                            fontSize = 18.sp,
                            fontWeight = FontWeight.ExtraBold,
                            modifier = Modifier.testTag("cine-queued"))
                    }
                }
            }
        }
        // The 48 dp minimum keeps the button a comfortable touch target.
        OutlinedButton(
            onClick = onBack,
            modifier = Modifier.heightIn(min = 48.dp).testTag("cine-back"),
            shape = RoundedCornerShape(18.dp),
        ) { Text("Retour à mon cinéma") }
    }
}
