/*
 * Loads the stories from a bundled JSON asset once, decodes their illustrations, and draws the
 * story screens. The story shelf groups stories into sections. The reading screen keeps the
 * story's cached files pinned while it is shown and requests any that are missing. It shows a
 * waiting or retry panel until the audio is ready, then builds a Reader that drives playback and
 * scrolling. Stepping past the last passage swaps in the comprehension quiz, which scores first
 * and second attempts and turns the score into stars. The calculation duel puts one half per entry
 * of KIDS side by side, and each half deals items from Coach and records answers in Store.
 */
package fr.solnenor.ecole

import android.content.Context
import android.graphics.BitmapFactory
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONObject
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.sin
import kotlin.random.Random
import android.os.SystemClock
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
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
import androidx.compose.material3.TextButton
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextAlign
import kotlinx.coroutines.delay
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.ui.platform.testTag
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.width
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

/**
 * Shared by the whole process: the parsed story list is built once and reused, and reduced
 * illustrations are kept in memory across screens.
 */
object Stories {
    /**
     * Volatile so that a list stored under the lock in all() is visible to threads that read it
     * without the lock.
     */
    private @Volatile var cached: List<Story>? = null

    // Illustrations des histoires, décodées depuis le cache. `small = true` échantillonne au quart
    // (inSampleSize = 4) ; seules ces versions réduites sont gardées en mémoire.
    private val images = ConcurrentHashMap<String, ImageBitmap>()
    /**
     * The cache key includes the small flag, so a full-size and a reduced decode of the same part
     * never overwrite each other. Full-size bitmaps are decoded again on every call. The result is
     * null when the file is not in the story cache or cannot be decoded.
     */
    fun image(ctx: Context, id: String, part: String, small: Boolean = false): ImageBitmap? {
        // A cached reduced image is returned without touching the disk.
        val key = "$id/$part/$small"; images[key]?.let { return it }
        val f = StoryCache.file(ctx, StoryCache.imageName(id, part), true) ?: return null
        // Decode errors are turned into null. A file that BitmapFactory cannot read also yields
        // null, and both cases end in the early null return.
        val bmp = runCatching {
            val opts = BitmapFactory.Options().apply { if (small) inSampleSize = 4 }
            BitmapFactory.decodeFile(f.path, opts)
        }.getOrNull()?.asImageBitmap() ?: return null
        if (small) images[key] = bmp
        return bmp
    }

    /** Oublie les images décodées d'une histoire. */
    fun forget(id: String) { images.keys.removeAll { it.startsWith("$id/") } }

    /**
     * Double-checked locking: the first read avoids the lock, and the second read under the lock
     * makes sure only one thread reads and parses the asset. If the asset is missing or malformed,
     * the exception propagates and nothing is cached, so the next call tries again.
     */
    fun all(ctx: Context): List<Story> {
        cached?.let { return it }
        synchronized(this) {
            cached?.let { return it }
            // use closes the reader even if parsing throws. also stores the list only after it has
            // parsed completely.
            return ctx.assets.open("stories.json").bufferedReader().use { parse(it.readText()) }.also { cached = it }
        }
    }

    /**
     * Expects a top-level "stories" array. A story without id, kind, title or paragraphs makes
     * getString or getJSONArray throw, which fails the whole parse. The optional fields fall back
     * to defaults: emoji 📖, minutes 5, empty level, no cover, no pictures and no questions.
     */
    fun parse(text: String): List<Story> {
        val arr = JSONObject(text).getJSONArray("stories")
        return arr.objects().map { o ->
            val paragraphs = o.getJSONArray("paragraphs").strings()
            // A missing "starts" array gives an empty list. getInt throws if an entry is not a
            // number.
            val starts = o.optJSONArray("starts")?.let { a -> (0 until a.length()).map { a.getInt(it) } }.orEmpty()
            // Each question's answer is an index into its choices. Under the audio rule, a story
            // with 4 paragraphs but only 3 start marks gets audio = null even if it names an audio
            // file.
            Story(
                id = o.getString("id"),
                kind = o.getString("kind"),
                title = o.getString("title"),
                emoji = o.optString("emoji", "📖"),
                minutes = o.optInt("minutes", 5),
                paragraphs = paragraphs,
                questions = o.optJSONArray("questions")?.objects()?.map { q ->
                    StoryQ(q.getString("prompt"), q.getJSONArray("choices").strings(),
                           q.getInt("answer"), q.optString("type", ""), q.optString("proof", ""))
                } ?: emptyList(),
                level = o.optString("level", ""),
                // L'audio n'est retenu que si chaque paragraphe a son repère de départ.
                audio = o.optString("audio", "").takeIf { it.isNotEmpty() && starts.size == paragraphs.size },
                starts = starts,
                cover = o.optBoolean("cover", false),
                pics = o.optJSONArray("pics")?.let { a -> (0 until a.length()).map { a.getInt(it) } }.orEmpty(),
            )
        }
    }

}

/**
 * Cached image of a story part, or null while it is missing. A missing image is requested
 * once when online and synced, unless it is already queued.
 */
@Composable
fun rememberStoryImage(id: String, part: String, small: Boolean = false): ImageBitmap? {
    val ctx = LocalContext.current
    // Read so the image is looked up again whenever the cache changes.
    VideoCache.changes.intValue
    // Both the name and the on-disk check are recomputed on every composition. Reading the change
    // count above is what triggers those recompositions.
    val name = StoryCache.imageName(id, part)
    val present = StoryCache.has(ctx, name)
    // Keyed on name and presence, so the effect runs again when the file disappears or arrives. A
    // request is made only while the file is absent, the device is online and Sync.key is
    // non-empty. The request is skipped if the cache already reports the name as QUEUED. The flag
    // passed to request is the inverse of small.
    LaunchedEffect(name, present) {
        if (!present && VideoCache.online(ctx) && Sync.key(ctx).isNotEmpty()) {
            if (VideoCache.status[name]?.state != VideoCache.State.QUEUED) {
                StoryCache.request(ctx, listOf(name), !small)
            }
        }
    }
    // Decoding happens once per combination of name, presence and size. When presence flips to
    // true after a download, the key changes and the image is looked up.
    return remember(name, present, small) {
        if (present) Stories.image(ctx, id, part, small) else null
    }
}

/** Story shelf: stories at the child's level, bedtime stories, then the other levels. */
@Composable
fun StoryList(kid: Kid, go: (Dest) -> Unit, back: () -> Unit) {
    val store = LocalStore.current
    // Reading the version subscribes this screen to Store changes, so changing the child's level
    // rebuilds the sections.
    store.version.intValue
    val ctx = LocalContext.current
    val all = Stories.all(ctx)
    val level = store.level(kid)
    // Lecture stories with no level go into the child's own section, so the others list skips
    // them. A story therefore appears at most once, and each id is used as a list key only once.
    val mine = all.filter { it.kind == "lecture" && (it.level.isEmpty() || it.level == level) }
    val others = all.filter { it.kind == "lecture" && it.level.isNotEmpty() && it.level != level }
    // Each section is a title, its stories and a night flag. Empty sections are dropped, so a
    // shelf with no bedtime stories shows no bedtime heading. The third title depends on
    // kid.young.
    val sections = listOf(
        Triple("\ud83d\udcd6 \u00c0 lire", mine, false),
        Triple("\ud83c\udf19 Pour dormir", all.filter { it.kind == "dodo" }, true),
        Triple(if (kid.young) "\ud83d\ude80 Pour les grands" else "\ud83d\udc23 Plus faciles", others, false)
    ).filter { it.second.isNotEmpty() }
    Screen("Histoires", kid, back) { pad ->
        LazyColumn(
            Modifier.padding(pad).padding(horizontal = 20.dp),
            contentPadding = PaddingValues(top = 2.dp, bottom = 24.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // Running number of the story cards across all sections.
            var index = 0
            // index keeps counting across sections as the lazy list builder runs in order. With 3
            // stories to read, the first bedtime story gets number 4.
            for ((title, stories, night) in sections) {
                // Section titles share the key space with story ids. A story id equal to a section
                // title would clash.
                item(key = title) {
                    Text(title, fontSize = 20.sp, fontWeight = FontWeight.ExtraBold)
                }
                for (story in stories) {
                    val number = ++index
                    item(key = story.id) {
                        StoryListCard(night, kid, number, go, story, store)
                    }
                }
            }
        }
    }
}

/** Twinkling stars drawn over the whole area. */
@Composable
fun NightSky(modifier: Modifier = Modifier) {
    // t climbs linearly from 0 to 1 over 5000 ms, then jumps back to 0.
    val t by rememberInfiniteTransition("ciel").animateFloat(
        0f,
        1f,
        infiniteRepeatable(tween(5000, easing = LinearEasing), RepeatMode.Restart),
        label = "t"
    )
    // Fixed seed so the stars keep their places.
    val stars = remember {
        val random = Random(7)
        // Each star is x, y and phase. y is limited to 0..0.9 of the height, which keeps the
        // bottom tenth empty. phase sets both the twinkle offset and the size.
        List(46) { Triple(random.nextFloat(), random.nextFloat() * 0.9f, random.nextFloat()) }
    }
    Canvas(modifier.fillMaxSize()) {
        for ((x, y, phase) in stars) {
            // Maps one sine cycle per 5 s loop into 0.25..0.80. For example, t + phase = 0.25
            // gives sin = 1, so the alpha is 1 × 0.55 + 0.25 = 0.80.
            val alpha = (sin((t + phase) * 2f * 3.1415927f) * 0.5f + 0.5f) * 0.55f + 0.25f
            // The radius grows with phase, from 1.2 dp up to just under 3.4 dp.
            drawCircle(
                Color(0xFFFFF3C9).copy(alpha = alpha),
                radius = (phase * 2.2f + 1.2f).dp.toPx(),
                center = Offset(x * size.width, y * size.height)
            )
        }
    }
}

/**
 * The steps run in this order: pin the story's files, request missing ones, wait for the audio,
 * build a Reader, play while ticking, scroll to the current passage, then hand over to the quiz at
 * the end.
 */
@Composable
fun StoryScreen(kid: Kid, id: String, back: () -> Unit) {
  val ctx = LocalContext.current
  // An unknown id draws nothing.
  val story = Stories.all(ctx).firstOrNull { it.id == id } ?: return
  // Stories of kind "dodo" switch to the night palette and the night top bar.
  val night = story.kind == "dodo"
  val store = LocalStore.current
  // Reading the change count recomposes the screen whenever the video cache changes.
  VideoCache.changes.intValue
  // Keeps the story's cached files pinned while the screen is shown.
  DisposableEffect(story.id) {
    // Pinned when the screen enters. The files are unpinned and released together when it leaves
    // or when the story id changes.
    StoryCache.pin(story)
    onDispose {
      StoryCache.unpin(story)
      StoryCache.release(story)
    }
  }
  // Checked again on every recomposition. The VideoCache change count read above is what triggers
  // those checks after a download.
  val audioReady = StoryCache.audioReady(ctx, story)
  // The retry button increments this, which re-keys the request effect so the missing files are
  // requested again.
  var retry by remember { mutableIntStateOf(0) }
  // Asks for whatever StoryCache.missing reports for this story.
  LaunchedEffect(story.id, retry) {
    StoryCache.request(ctx, StoryCache.missing(ctx, story), true)
  }
  // A fresh Reader is built when audioReady flips. The effect below, keyed on the reader, releases
  // the previous one.
  val reader = remember(audioReady) { Reader(ctx, story, night) }
  DisposableEffect(reader) { onDispose { reader.release() } }
  // The reader ticks every 200 ms while it plays, and the list follows the current passage.
  LaunchedEffect(reader.playing) {
    // The effect is keyed on playing, so it is relaunched each time playback starts. The loop
    // exits as soon as playing reads false.
    while (reader.playing) { reader.tick(); delay(200) }
  }
  val list = rememberLazyListState()
  // A negative current means no passage is selected, so no scroll happens.
  LaunchedEffect(reader.current) {
    if (reader.current >= 0) list.animateScrollToItem(reader.current + 1)
  }
  // Set when the reader has no next passage.
  var quiz by remember { mutableStateOf(false) }
  val ink = if (night) Color(0xFFF6EBD0) else Pal.ink
  val accent = if (night) Color(0xFF6C63D9) else kidColor(kid)
  // The effects declared above stay active while the quiz is shown. The files stay pinned and the
  // reader is not released until the screen leaves.
  if (quiz) {
    StoryQuiz(kid, story, back)
    return
  }
  // Remembered once for this screen instance and handed to every child through LocalScreenStart.
  val screenStart = remember { SystemClock.uptimeMillis() }
  CompositionLocalProvider(LocalScreenStart provides screenStart) {
  Backdrop(kid, dark = night) {
  // Until the audio is ready, only the waiting or failure panel is drawn. return@Backdrop skips
  // the reader UI.
  if (!audioReady) {
    // Only a Failed phase offers the retry and back buttons. Any other phase shows the preparing
    // message.
    val stalled = StoryCache.phase(story) is StoryCache.Phase.Failed
    Column(
      Modifier.fillMaxSize().statusBarsPadding().padding(24.dp),
      horizontalAlignment = Alignment.CenterHorizontally,
      verticalArrangement = Arrangement.Center,
    ) {
      if (stalled) {
        Text("Le téléchargement de l'écoute audio s'est interrompu.", color = ink,
             fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
        // Resets the cache's failure state first, then bumps retry so the request effect runs
        // again.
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
      // Scene content gets the whole scene list and its index, so each item can relate to the
      // Reader's current scene.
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
      // While the reader is preparing, a spinner takes the play button's place, so playback cannot
      // be toggled.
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
      // next() yields null past the last passage, which opens the quiz.
      IconButton({ reader.next() ?: run { quiz = true } }) {
        Icon(Icons.Filled.SkipNext, null, tint = ink)
      }
      Spacer(Modifier.weight(1f))
      // The local back shadows the screen's back callback. Inside this lambda it holds the value
      // from skipTitle, and playback starts only when that value is non-null.
      TextButton({
        val back = reader.skipTitle()
        if (back != null) reader.play(back)
      }) { Text("‹ Histoire précédente", color = accent, fontSize = 12.sp) }
    }
  }
  }
  }
}

/**
 * Both variants call back. Night stories show the word "Arrêter" instead of an arrow.
 */
@Composable
private fun TopBar(ink: Color, night: Boolean, back: () -> Unit) {
  Row(Modifier.padding(10.dp), verticalAlignment = Alignment.CenterVertically) {
    if (!night) IconButton(back) { Icon(Icons.Filled.ArrowBack, null, tint = ink) }
    else TextButton(back) { Text("Arrêter") }
  }
}

/**
 * Picks one of three states from the audio file's cache status: a download in progress, online but
 * waiting or failed, or offline. A story with no audio has a null status and falls to the online
 * or offline branches.
 */
@Composable
fun StoryFetchNotice(story: Story, faded: Boolean, textColor: Color, accent: Color,
                     retry: () -> Unit) {
    val context = LocalContext.current
    // Lu pour recomposer à chaque changement du cache.
    val _tick = VideoCache.changes.intValue
    // Status is looked up by the audio name, not the story id.
    val status = story.audio?.let { VideoCache.status[it] }
    val online = VideoCache.online(context)
    Column(
        Modifier.fillMaxWidth().padding(horizontal = 24.dp, vertical = 6.dp)
            .clip(RoundedCornerShape(20.dp))
            .background(if (faded) Color.White.copy(alpha = 0.1f) else Color.White)
            .padding(16.dp).testTag("story-fetch"),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // Order matters: a running transfer shows its progress before the online check is made. A
        // null status while online shows the queued text.
        when {
            // Transfert démarré : barre de progression, en français.
            status?.state == VideoCache.State.LOADING -> {
                // With done 3 and total 4, p is 0.75 and the text shows 75 %. An unknown total of
                // 0 shows 0 %.
                val p = if (status.total > 0) status.done.toFloat() / status.total else 0f
                Text("⬇️  L'histoire arrive sur la tablette… ${(p * 100).toInt()} %",
                    color = textColor, fontSize = 18.sp, fontWeight = FontWeight.ExtraBold,
                    modifier = Modifier.testTag("story-loading"))
                LinearProgressIndicator(progress = { p }, color = accent,
                    trackColor = accent.copy(alpha = 0.18f),
                    modifier = Modifier.fillMaxWidth().height(6.dp).clip(RoundedCornerShape(50)))
            }
            // En ligne : le téléchargement va partir, ou il a échoué.
            online && status?.state != VideoCache.State.OFFLINE ->
                if (status?.state == VideoCache.State.FAILED) {
                    // A failure while the sync state is "ok" is shown as a temporary problem. In
                    // any other state, the tablet first has to be accepted in the panel.
                    val adopted = Sync.state(context) == "ok"
                    Text(
                        if (adopted) "L'histoire n'a pas pu arriver. Réessaie dans un moment."
                        else "La tablette doit d'abord être acceptée dans le panneau Lumio pour recevoir les histoires.",
                        color = textColor, fontSize = 17.sp, fontWeight = FontWeight.ExtraBold,
                        modifier = Modifier.testTag("story-failed"))
                    OutlinedButton(retry, modifier = Modifier.testTag("story-retry")) {
                        Text("Réessayer", color = textColor)
                    }
                } else {
                    Text("⏳  L'histoire arrive sur la tablette…",
                        color = textColor, fontSize = 18.sp, fontWeight = FontWeight.ExtraBold,
                        modifier = Modifier.testTag("story-queued"))
                }
            // Pas d'Internet : on propose de réessayer, le texte reste lisible.
            else -> {
                Text("📡  Pas d'Internet", color = textColor, fontSize = 20.sp, fontWeight = FontWeight.Black,
                    modifier = Modifier.testTag("story-offline"))
                Text("Cette histoire n'est pas encore sur la tablette. Connecte la tablette au Wi-Fi, puis touche « Réessayer ». En attendant, tu peux lire le texte.",
                    color = textColor, fontSize = 17.sp)
                OutlinedButton(retry, modifier = Modifier.testTag("story-retry")) {
                    Text("Réessayer", color = textColor)
                }
            }
        }
    }
}

/**
 * Card that offers to replay the story; the button only calls onReplay.
 */
@Composable
fun StuckNotice(onReplay: () -> Unit, dark: Color, accent: Color) {
    Column(
        Modifier.fillMaxWidth().padding(24.dp)
            .clip(RoundedCornerShape(20.dp)).background(Color.White)
            .padding(16.dp).testTag("story-stuck"),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text("Tu veux réécouter l'histoire ?", color = dark,
            fontSize = 20.sp, fontWeight = FontWeight.Black)
        Text("Encore sur le Wi-Fi (jamais en 4G).",
            color = dark, fontSize = 17.sp, fontWeight = FontWeight.ExtraBold)
        Button(onReplay, colors = ButtonDefaults.buttonColors(containerColor = accent),
            modifier = Modifier.testTag("story-replay")) {
            Text("Réécouter", color = Color.White, fontSize = 17.sp, fontWeight = FontWeight.Black)
        }
    }
}

/**
 * Shows one question at a time, then the results. A first-try pick may be followed by a single
 * second try after rereading the proof sentence, or by a proof-touch step. Answers are recorded
 * through Raisonner and store.noteForm, and the stars are saved once at the end.
 */
@Composable
fun StoryQuiz(kid: Kid, story: Story, back: () -> Unit) {
    val store = LocalStore.current
    val ctx = LocalContext.current
    // read speaks a text; stopRead is called when the quiz leaves composition, so speech does not
    // outlive the screen.
    val (read, stopRead) = rememberReader()
    DisposableEffect(Unit) { onDispose { stopRead() } }
    var i by remember { mutableIntStateOf(0) }
    var good by remember { mutableIntStateOf(0) }     // bonnes du premier coup
    var second by remember { mutableIntStateOf(0) }   // bonnes au deuxième essai (après re-lecture)
    var picked by remember { mutableIntStateOf(-1) }
    var retry by remember { mutableIntStateOf(-1) }   // réponse tentée après re-lecture
    var touched by remember { mutableIntStateOf(-1) }
    var asked by remember { mutableStateOf(false) }
    val total = story.questions.size
    Screen("As-tu bien compris ?", kid, back) {
        Column(Modifier.padding(it).padding(24.dp).verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(14.dp)) {
            // Reached when the next button pushes i past the last question.
            if (i >= total) {
                // Each first-try success counts 1 and each second-try success counts 0.5.
                val score = good + second * 0.5f
                // With 4 questions: 4 first-try answers score 4, which gives 3 stars. 3 first-try
                // answers plus 1 retry score 3.5, which is at least 3, so 2 stars. 2 plus 1 retry
                // score 2.5, which gives 1 star. A story with no questions has a total of 0, so it
                // gets 3 stars.
                val stars = when { score >= total -> 3; score >= total - 1f -> 2; else -> 1 }
                // Keyed on Unit, so the save runs once while the results stay on screen, not on
                // every recomposition.
                LaunchedEffect(Unit) { storyQuizSave(store, kid, story, stars, ctx) }
                StarRow(stars, size = 56)
                Text("$good bonnes réponses du premier coup sur $total", fontSize = 26.sp, fontWeight = FontWeight.ExtraBold)
                if (second > 0) Text("Et $second de plus au second essai.", color = Pal.soft, fontSize = 20.sp)
                val gap = StoryForms.did(story)
                if (gap.isNotEmpty()) DidCard(kid, gap)
                BigButton("Retour aux histoires") { back() }
            } else {
                val q = story.questions[i]
                // An unknown type becomes null. That turns off both the Raisonner recording and
                // the notion reminder for this question.
                val type = q.type.takeIf { StoryForms.valid(it) }
                // Both lookups are remembered per story and question index, so they stay stable
                // while the answers change.
                val assigned = remember(story.id, i) { StoryForms.askFor(story, i) }       // délibération guidée imposée ?
                val lookBack = remember(story.id, i) { StoryForms.touchFor(story, i) }     // « touche la phrase qui le prouve » ?
                // The first paragraph that contains the proof text. It is null when the proof is
                // empty or found nowhere, and then no second try is offered.
                val clue = remember(story.id, i) { q.proof.takeIf { it.isNotEmpty() }?.let { story.paragraphs.firstOrNull { p -> it in p } } }
                val gotIt = picked == q.answer
                // On ne reproche pas un choix : on relit.
                val canRetry = picked >= 0 && !gotIt && clue != null
                // Locked means the next button stays hidden. This happens before any pick, after a
                // right pick while the proof sentence is still untouched, or after a wrong pick
                // while the second try is pending. A wrong pick with no clue unlocks at once and
                // reveals the answer.
                val locked = picked < 0 || (gotIt && lookBack != null && touched < 0) ||
                        (canRetry && retry < 0)
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("Question ${i + 1} sur $total", Modifier.weight(1f), color = Pal.soft)
                    TextButton({ read(q.prompt) }, Modifier.testTag("consigne-listen")) { Text("🔊 Écouter la consigne", fontWeight = FontWeight.Bold) }
                }
                // La consigne est lue toute seule, avec la question guidée s'il y en a une.
                val heard = if (assigned != null) "${q.prompt}. ${assigned.question}" else q.prompt
                // The index is passed as the key, so the prompt is spoken again for each new
                // question.
                AutoReadConsigne(kid, heard, read, i)
                Text(q.prompt, fontSize = 26.sp, fontWeight = FontWeight.Bold)
                // The guided step must be completed before the choices appear. asked is reset by
                // the next button.
                if (assigned != null && !asked) {
                    // La délibération guidée vient avant les choix.
                    AskStep(kid, assigned, {}, i) { asked = true }
                } else {
                    if (assigned != null) Text("Bien ! ${assigned.after}", color = Pal.good, fontSize = 19.sp, fontWeight = FontWeight.Bold)
                    // Before any pick, every choice uses the primary colour. Once unlocked, the
                    // answer is green and wrong picks are red. During the proof step, only the
                    // answer is green. During a pending retry, the first pick is greyed and the
                    // rest stay selectable.
                    q.choices.forEachIndexed { idx, c ->
                        val col = when {
                            picked < 0 -> MaterialTheme.colorScheme.primary
                            !locked -> when {
                                idx == q.answer -> Pal.good
                                idx == picked || idx == retry -> Pal.bad
                                else -> Color(0xFFB9BCCB)
                            }
                            gotIt -> if (idx == q.answer) Pal.good else Color(0xFFB9BCCB)
                            else -> if (idx == picked) Color(0xFFB9BCCB) else MaterialTheme.colorScheme.primary
                        }
                        BigButton(c, Modifier.fillMaxWidth().testTag("choice-$idx"), col) {
                            // Only the first pick is recorded with Raisonner. Taps after that
                            // count only as the single second try, and only on a different choice.
                            if (picked < 0) {
                                picked = idx
                                val ok = idx == q.answer
                                type?.let { Raisonner.record(kid, store, StoryForms.notion(it), "reponse", ok) }
                                if (ok) { good++; Fx.party() } else Sfx.bad()
                            } else if (canRetry && retry < 0 && idx != picked) {
                                // Deuxième essai, après relecture.
                                retry = idx
                                if (idx == q.answer) { second++; Fx.party() } else Sfx.bad()
                            }
                        }
                    }
                    // The reread panel stays visible after the second try. The proof sentence is
                    // then not repeated below.
                    if (canRetry) {
                        // The "relis" key makes this speak once per question, separately from the
                        // prompt.
                        AutoReadConsigne(kid, "Relis : la réponse est dans cette phrase. ${q.proof}", read, "relis$i")
                        Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(20.dp))
                                .background(Pal.rule).padding(16.dp).testTag("reread"),
                            verticalArrangement = Arrangement.spacedBy(8.dp)) {
                            Text("Relis : la réponse est dans cette phrase.", color = Pal.ruleLine,
                                fontSize = 20.sp, fontWeight = FontWeight.ExtraBold)
                            // canRetry requires clue != null, so clue!! holds here.
                            ClueText(clue!!, q.proof, 20.sp, Modifier.testTag("reread-text"))
                            if (retry < 0) Text("Choisis une autre réponse.", fontSize = 18.sp, fontWeight = FontWeight.Bold)
                        }
                    }
                    // The proof step follows only a right first pick on a question that has touch
                    // options.
                    if (gotIt && lookBack != null) {
                        AutoReadConsigne(kid, "Touche la phrase qui le prouve.", read, "touch$i")
                        Text("Touche la phrase qui le prouve.", Modifier.padding(top = 6.dp).testTag("touch-step"),
                            color = Pal.ruleLine, fontSize = 22.sp, fontWeight = FontWeight.ExtraBold)
                        lookBack.options.forEachIndexed { k, o ->
                            val col = when {
                                touched < 0 -> Pal.logic
                                k == lookBack.right -> Pal.good
                                k == touched -> Pal.bad
                                else -> Color(0xFFB9BCCB)
                            }
                            BigButton(o, Modifier.fillMaxWidth().testTag("touch-$k"), col) {
                                // Only the first touch counts. It is recorded as the "preuve" form
                                // under the notion that StoryForms.notion gives for "litteral".
                                if (touched < 0) {
                                    touched = k
                                    val ok = k == lookBack.right
                                    store.noteForm(kid, Raisonner.topic(StoryForms.notion("litteral")), "preuve", ok)
                                    if (ok) Fx.party() else Sfx.bad()
                                }
                            }
                        }
                        if (touched >= 0) {
                            Text(
                                if (touched == lookBack.right) "Oui, c'est cette phrase."
                                else "Pas tout à fait : la phrase qui le prouve est celle en vert.",
                                Modifier.testTag("touch-result"),
                                color = if (touched == lookBack.right) Pal.good else Pal.ink,
                                fontSize = 19.sp, fontWeight = FontWeight.Bold,
                            )
                        }
                    }
                    if (!locked) {
                        // Three outcomes: right on the first try, right after rereading, or a
                        // reveal of the correct choice.
                        Text(
                            if (gotIt) cheer()
                            else if (retry == q.answer) "Bravo, tu l'as retrouvé en relisant !"
                            else "La bonne réponse : ${q.choices[q.answer]}",
                            color = if (gotIt || retry == q.answer) Pal.good else Pal.bad,
                            fontSize = 22.sp, fontWeight = FontWeight.Bold)
                        // Rappel de la notion, une fois la réponse donnée.
                        type?.let { NotionReview(StoryForms.NAME.getValue(it), "", null, emptyList()) }
                        // The proof sentence is shown here only when the reread panel has not
                        // already shown it.
                        if (clue != null && !canRetry) {
                            Text("La phrase du texte :", color = Pal.soft, fontSize = 15.sp)
                            ClueText(clue, q.proof, 18.sp, Modifier.testTag("proof-text"))
                        }
                        BigButton("Suivant ➜") {
                            // Clears every per-question state. After the last question, i equals
                            // total, and the next composition shows the results.
                            i++; picked = -1; retry = -1; touched = -1; asked = false
                        }
                    }
                }
            }
        }
    }
}

/**
 * Two-player race to 10 correct answers. The index in scores follows the order of KIDS, which has
 * two entries.
 */
@Composable
fun DuelScreen(back: () -> Unit) {
    val store = LocalStore.current
    // Incremented by the rematch button. The key below then throws away the old scores and both
    // halves' remembered items.
    var round by remember { mutableIntStateOf(0) }
    // Each new round restarts the duel with fresh scores.
    key(round) {
        val scores = remember { mutableStateListOf(0, 0) }
        val goal = 10
        // The first index to reach the goal, or -1 while nobody has.
        val winner = scores.indexOfFirst { it >= goal }
        Screen("Duel de calcul", null, back) { pad ->
            Column(Modifier.padding(pad).fillMaxSize().padding(12.dp)) {
                if (winner < 0) {
                    Row(Modifier.fillMaxSize(), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
                        // Only correct answers move a score. A wrong answer just deals the next
                        // item in that half.
                        KIDS.forEachIndexed { k, kid ->
                            DuelHalf(kid, scores[k], goal, Modifier.weight(1f).fillMaxHeight()) { ok ->
                                if (ok) scores[k] = scores[k] + 1
                            }
                        }
                    }
                } else {
                    Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally) {
                        Text("🏆", fontSize = 80.sp)
                        Text("${KIDS[winner].name} gagne !", fontWeight = FontWeight.ExtraBold, fontSize = 36.sp)
                        Text("${scores[0]} à ${scores[1]}. Chacun avait des calculs de son niveau, bravo à tous les deux !",
                            color = Pal.soft, fontSize = 20.sp, textAlign = TextAlign.Center)
                        Spacer(Modifier.height(20.dp))
                        // Changing round changes the key, so a new scores list starting at 0, 0 is
                        // remembered.
                        BigButton("Revanche ! ➜") { round++ }
                    }
                }
            }
        }
    }
}

/**
 * One child's side of the duel: an item, typed digits from NumPad and a submit button. The result
 * goes up through onAnswer, and index is that child's score.
 */
@Composable
fun DuelHalf(kid: Kid, index: Int, total: Int, modifier: Modifier, onAnswer: (Boolean) -> Unit) {
    val store = LocalStore.current
    // Items come from Coach.pick. A skill whose id starts with "p" is replaced by that child's
    // Coach.skills entry at index 1 before the item is made.
    var item by remember { mutableStateOf(Coach.pick(kid, store, null).let { if (it.id.startsWith("p")) Coach.skills(kid)[1] else it }.let { Coach.make(it, false) }) }
    var text by remember { mutableStateOf("") }
    var flash by remember { mutableStateOf<Boolean?>(null) }
    // The border flashes for 600 ms, then resets to the child's colour. A second answer with the
    // same outcome within those 600 ms does not change the key, so the timer is not restarted.
    LaunchedEffect(flash) { if (flash != null) { delay(600); flash = null } }
    val c = kidColor(kid)
    fun submit() {
        val ok = Coach.isCorrect(item, text.trim())
        // The answer is recorded against the skill of the item just answered, so this must run
        // before the item is replaced below.
        store.record(kid, item.skill.id, ok)
        flash = ok
        if (ok) Sfx.good() else Sfx.bad()
        item = Coach.pick(kid, store, null).let { if (it.id.startsWith("p")) Coach.skills(kid)[1] else it }.let { Coach.make(it, false) }
        text = ""
        // The parent learns the result after the next item is already in place.
        onAnswer(ok)
    }
    // Below 700 dp the layout is short, and below 600 dp it is also tight. For example, 650 dp is
    // short but not tight.
    val screenHeightDp = LocalConfiguration.current.screenHeightDp
    val short = screenHeightDp < 700
    val tight = screenHeightDp < 600
    Column(
        modifier = modifier.clip(RoundedCornerShape(24.dp)).background(c.copy(alpha = 0.10f))
            .border(3.dp, when (flash) { true -> Pal.good; false -> Pal.bad; null -> c }, RoundedCornerShape(24.dp))
            .padding(if (tight) 10.dp else 14.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("${kid.emoji} ${kid.name}", color = c, fontSize = if (tight) 20.sp else 24.sp, fontWeight = FontWeight.ExtraBold)
            Spacer(Modifier.width(16.dp))
            Text("$index / $total", fontSize = if (tight) 20.sp else 24.sp, fontWeight = FontWeight.Bold)
        }
        // The bar fills with the score out of the goal. At 5 of 10 it is half full.
        LinearProgressIndicator(
            progress = { index.toFloat() / total },
            modifier = Modifier.fillMaxWidth().padding(horizontal = 0.dp, vertical = if (tight) 4.dp else 8.dp).height(if (tight) 7.dp else 10.dp).clip(RoundedCornerShape(50)),
            color = c,
        )
        Text(item.text, fontSize = when { tight -> 26.sp; short -> 30.sp; else -> 38.sp }, fontWeight = FontWeight.ExtraBold, textAlign = TextAlign.Center)
        // champ de réponse (zone unique, plus compacte en mode serré)
        val field: @Composable (Modifier) -> Unit = { m ->
            Box(m.height(if (tight) 46.dp else if (short) 50.dp else 64.dp).clip(RoundedCornerShape(16.dp)).background(Color.White), contentAlignment = Alignment.Center) {
                Text(text.ifEmpty { "?" }, fontSize = if (short) 28.sp else 34.sp, fontWeight = FontWeight.ExtraBold)
            }
        }
        // On tight screens, Valider moves next to the answer field to save a row.
        if (tight) { // deux colonnes : champ + Valider à droite
            Row(Modifier.fillMaxWidth().padding(horizontal = 0.dp, vertical = 4.dp), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                field(Modifier.weight(1f))
                // Valider stays disabled until at least one digit is typed.
                BigButton("Valider", Modifier.weight(1f), c, text.isNotEmpty(), ::submit)
            }
        } else {
            field(Modifier.padding(horizontal = 0.dp, vertical = if (short) 4.dp else 8.dp).fillMaxWidth(0.6f))
        }
        // pavé : occupe tout l'espace restant (weight 1)
        NumPad(text, withDecimal = item.decimal, onChange = { text = it },
            modifier = Modifier.fillMaxWidth().weight(1f).testTag("duel-pad-${kid.id}"),
            bigKeys = true)
        if (!tight) {
            Spacer(Modifier.height(8.dp))
            BigButton("Valider", Modifier.fillMaxWidth(), c, text.isNotEmpty(), ::submit)
        }
    }
}

/**
 * Read helpers for the duel's state holders.
 */
private fun duelItem(state: MutableState<Item>): Item = state.value

private fun duelAnswer(state: MutableState<String>): String = state.value

private fun duelRevealed(state: MutableState<Boolean>): Boolean = state.value

// Checks the typed answer (comma accepted as decimal separator), records it,
// then clears the input and deals the next duel item.
private fun submitDuelAnswer(
    store: Store,
    kid: Kid,
    onResult: (Boolean) -> Unit,
    answerState: MutableState<String>,
    itemState: MutableState<Item>,
    revealedState: MutableState<Boolean>
) {
    // A comma is accepted as the decimal mark, so "2,5" parses as 2.5. Text that cannot be parsed
    // gives null and counts as wrong.
    val x = duelAnswer(answerState).replace(',', '.').toDoubleOrNull()
    // Numbers are compared within 1e-9 rather than exactly, so tiny floating-point differences
    // still count as correct.
    val ok = x != null && Math.abs(x - duelItem(itemState).answer) < 1e-9
    store.record(kid, duelItem(itemState).skill.id, ok)
    // Revealed mirrors the result of this answer.
    setDuelRevealed(revealedState, ok)
    onResult(ok)
    setDuelAnswer(answerState, "")
    val s2 = Coach.pick(kid, store, null)
    // Uses the same skill substitution as DuelHalf.
    val target = if (s2.id.startsWith("p")) Coach.skills(kid)[1] else s2
    setDuelItem(itemState, Coach.make(target, false))
}

/**
 * Returns the animated value currently held by the state.
 */
private fun nightSkyAlpha(state: State<Float>): Float = state.value

/**
 * Internal, unlike the other setters, so it can be called from elsewhere in the module.
 */
internal fun setStoryPage(state: MutableIntState, page: Int) {
    state.intValue = page
}

/**
 * The six quiz-slot setters are identical: each writes the given value into the state it receives.
 */
private fun setQuizSlot1(state: MutableIntState, value: Int) {
    state.intValue = value
}

private fun setQuizSlot2(state: MutableIntState, value: Int) {
    state.intValue = value
}

private fun setQuizSlot3(state: MutableIntState, value: Int) {
    state.intValue = value
}

private fun setQuizSlot4(state: MutableIntState, value: Int) {
    state.intValue = value
}

private fun setQuizSlot5(state: MutableIntState, value: Int) {
    state.intValue = value
}

private fun setQuizSlot6(state: MutableIntState, value: Int) {
    state.intValue = value
}

private fun setDuelTab(state: MutableIntState, value: Int) {
    state.intValue = value
}

/**
 * The setters below write straight into the duel's state holders.
 */
private fun setDuelItem(state: MutableState<Item>, value: Item) {
    state.value = value
}

private fun setDuelAnswer(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setDuelRevealed(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}
