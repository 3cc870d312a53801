package fr.solnenor.ecole

import android.os.SystemClock
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.SkipNext
import androidx.compose.material.icons.filled.SkipPrevious
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay

@Composable
fun StoryScreen(kid: Kid, id: String, back: () -> Unit) {
  val ctx = LocalContext.current
  // An unknown id renders nothing and does not call back.
  val story = Stories.all(ctx).firstOrNull { it.id == id } ?: return
  val night = story.kind == "dodo"
  val store = LocalStore.current
  // Reading the change count recomposes the screen whenever the video cache changes.
  VideoCache.changes.intValue
  // Keeps the story's cached files pinned while the screen is shown.
  DisposableEffect(story.id) {
    StoryCache.pin(story)
    onDispose {
      StoryCache.unpin(story)
      // Leaving the screen both unpins the story and releases its cached files.
      StoryCache.release(story)
    }
  }
  val audioReady = StoryCache.audioReady(ctx, story)
  var retry by remember { mutableIntStateOf(0) }
  // Keyed on retry, so bumping it reruns the request for whatever files are still missing.
  LaunchedEffect(story.id, retry) {
    StoryCache.request(ctx, StoryCache.missing(ctx, story), true)
  }
  // Keyed on audioReady, so a new Reader is built once the audio lands; the old one is stopped by
  // the dispose below.
  val reader = remember(audioReady) { Reader(ctx, story, night) }
  DisposableEffect(reader) { onDispose { reader.release() } }
  // The reader ticks every 200 ms while it plays, and the list follows the current passage.
  LaunchedEffect(reader.playing) {
    // The loop ends as soon as playing turns false; the key restarts it when playback resumes.
    while (reader.playing) { reader.tick(); delay(200) }
  }
  val list = rememberLazyListState()
  LaunchedEffect(reader.current) {
    if (reader.current >= 0) list.animateScrollToItem(reader.current + 1)
  }
  var quiz by remember { mutableStateOf(false) }
  val ink = if (night) Color(0xFFF6EBD0) else Pal.ink
  val accent = if (night) Color(0xFF6C63D9) else kidColor(kid)
  // Checked after the effects, so the pin, the download request and the reader stay composed while
  // the quiz shows.
  if (quiz) {
    StoryQuiz(kid, story, back)
    return
  }
  // Remembered once, so it keeps the time of the first composition across recompositions.
  val screenStart = remember { SystemClock.uptimeMillis() }
  CompositionLocalProvider(LocalScreenStart provides screenStart) {
  Backdrop(kid, dark = night) {
  // Until the audio is cached, only the waiting or failure view is shown and the player is never
  // laid out.
  if (!audioReady) {
    val stalled = StoryCache.phase(story) is StoryCache.Phase.Failed
    Column(
      Modifier.fillMaxSize().statusBarsPadding().padding(24.dp),
      horizontalAlignment = Alignment.CenterHorizontally,
      verticalArrangement = Arrangement.Center,
    ) {
      if (stalled) {
        Text("Le téléchargement de l'écoute audio s'est interrompu.", color = ink,
             fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
        // Clears the failed state, then bumps retry to relaunch the download effect.
        TextButton({ StoryCache.retry(ctx); retry++ }) { Text("Réessayer") }
        TextButton(back) { Text("Retour") }
      } else {
        Text("L'histoire se prépare…", color = ink, fontWeight = FontWeight.Bold)
        Text("téléchargement de l'écoute audio et musique", fontSize = 12.sp,
             color = ink.copy(alpha = .6f))
      }
    }
    return@Backdrop
  }
  Column(Modifier.fillMaxSize().statusBarsPadding()) {
    TopBar(ink, night, back)
    Text(story.title, Modifier.padding(horizontal = 18.dp),
         color = ink, fontWeight = FontWeight.Bold, fontSize = 22.sp)
    // Every written passage follows the story, in order, one tap to read it.
    LazyColumn(Modifier.weight(1f).padding(horizontal = 18.dp, vertical = 8.dp),
               state = list, verticalArrangement = Arrangement.spacedBy(10.dp)) {
      itemsIndexed(reader.scenes) { i, _ ->
        StoryItemContent(reader.scenes, reader, kid, night, ink, story, i)
      }
    }
    // The audio controls sit at the bottom.
    Row(Modifier.fillMaxWidth().padding(14.dp), verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(6.dp)) {
      IconButton({ reader.previous() }) {
        Icon(Icons.Filled.SkipPrevious, null, tint = ink)
      }
      if (reader.preparing) {
        Box(Modifier.padding(horizontal = 10.dp)) {
          CircularProgressIndicator(color = accent, strokeWidth = 3.dp, modifier = Modifier.size(30.dp))
        }
      } else {
        IconButton({ reader.toggle() }, Modifier.size(56.dp)
            .clip(CircleShape).background(accent)) {
          Icon(if (reader.playing) Icons.Filled.Pause else Icons.Filled.PlayArrow,
               null, tint = Color.White, modifier = Modifier.size(34.dp))
        }
      }
      // A null from next() means there is no passage after the current one, so the quiz replaces
      // the player.
      IconButton({ reader.next() ?: run { quiz = true } }) {
        Icon(Icons.Filled.SkipNext, null, tint = ink)
      }
      Spacer(Modifier.weight(1f))
      TextButton({
        val back = reader.skipTitle()
        // A passage is played only when skipTitle gives an index.
        if (back != null) reader.play(back)
      }) { Text("‹ Histoire précédente", color = accent, fontSize = 12.sp) }
    }
  }
  }
  }
}

@Composable
private fun TopBar(ink: Color, night: Boolean, back: () -> Unit) {
  Row(Modifier.padding(10.dp), verticalAlignment = Alignment.CenterVertically) {
    // At night the arrow gives way to a text button with the same action.
    if (!night) IconButton(back) { Icon(Icons.Filled.ArrowBack, null, tint = ink) }
    else TextButton(back) { Text("Arrêter") }
  }
}
