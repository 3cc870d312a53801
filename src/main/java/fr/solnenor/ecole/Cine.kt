/*
 * Runs the cinema feature: a server JSON catalogue of channels and videos is parsed, kept in
 * memory and in a file on the cinema shelf of VideoCache, and refreshed in a background coroutine
 * that first reports seen or hidden ids for every kid. Per-kid lists filter that catalogue by the
 * age derived from the school level, by channel switches and by hidden ids kept in Store.
 * CineScreen counts watched seconds against the day's budget in Store, commits them in small
 * batches, and switches between the gate, the player, the catalogue browser and the YouTube tab.
 * CinePlayer pins the video file, asks VideoCache to download it and marks it seen. CineParentBox
 * edits prices, daily minutes and allowed channels. Cine.changes, VideoCache.changes and
 * store.version are integer states that composables read only so they recompose when the data
 * changes.
 */
package fr.solnenor.ecole

import android.content.Context
import androidx.compose.runtime.mutableIntStateOf
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import org.json.JSONObject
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
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.platform.testTag
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import kotlinx.coroutines.delay
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.TextButton
import android.net.Uri
import android.widget.MediaController
import android.widget.VideoView
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.ui.viewinterop.AndroidView
import java.io.File
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.foundation.layout.RowScope

/**
 * Catalogue « ciné » : des chaînes et leurs vidéos, rangées sur leur propre
 * étagère du cache vidéo et rafraîchies au plus toutes les 3 h.
 */
object Cine {
    const val DONE = "C'est fini pour aujourd'hui, on reprend demain"

    /**
     * Every file this object reads or requests goes through VideoCache with this shelf, so the
     * catalogue, thumbnails and videos share one directory.
     */
    private val shelf = VideoCache.Shelf.CINE
    /**
     * Only refresh fetches this address, and the whole response body goes to install.
     */
    private const val URL_CATALOGUE = "https://catalogue-host.example/panel/media.php?ccat=1"
    /**
     * sendSeen completes this prefix with the kid id, then "&v=" and a comma-joined chunk of video
     * ids.
     */
    private const val URL_SEEN = "https://catalogue-host.example/panel/media.php?cseen="

    /**
     * install first writes the new text to this name plus ".tmp" in the same directory, then
     * renames it into place.
     */
    private const val FILE = "catalogue.json"
    /**
     * 3 × 3_600_000 = 10_800_000 ms.
     */
    private const val REFRESH_MS = 3 * 3600_000L // 3 h
    /**
     * Time of the last refresh attempt, not the last success: it is set before the fetch starts
     * and reset to 0 when the fetch returns null, so the next refresh call tries again
     * immediately.
     */
    @Volatile internal var checkedAt = 0L

    // Ids acceptés : alphanumériques, _ et -, 36 caractères au plus
    private val ID = Regex("^[A-Za-z0-9][A-Za-z0-9_-]{0,35}$")

    // Âge associé au niveau scolaire, 10 par défaut
    fun ageOf(level: String): Int = mapOf(
        "CP" to 6, "CE1" to 7, "CE2" to 8, "CM1" to 9, "CM2" to 10,
        "6e" to 11, "5e" to 12, "4e" to 13,
    )[level] ?: 10

    /**
     * Used when no file exists or it cannot be parsed. Its version is 0, so a first installed
     * catalogue with a non-zero version triggers store.cineRefreshed, while one that omits
     * "version" (read as 0 by optLong) does not.
     */
    private val EMPTY = CineCatalogue(0, emptyList(), emptyList())

    /**
     * Stays null until the first catalogue() or install call. After that it is replaced only by
     * install or resetForTest, so later edits to the file on disk are not reread.
     */
    @Volatile private var cached: CineCatalogue? = null

    /** Un élément mal formé est ignoré ; un JSON illisible donne null. */
    fun parse(text: String): CineCatalogue? = try {
        // Any exception thrown here or below, including a JSON syntax error, is caught by the
        // outer try and turns into null.
        val root = JSONObject(text)
        // Both top-level arrays are required. A document without "channels" or "videos" yields
        // null rather than an empty catalogue, and install then refuses it.
        val ca = root.optJSONArray("channels") ?: return null
        val va = root.optJSONArray("videos") ?: return null
        // The result keeps catalogue order and drops entries that are not objects or whose id
        // fails the regex. Channels are not deduplicated, but CineCatalogue.channel returns the
        // first match.
        val channels = (0 until ca.length()).mapNotNull { i ->
            val c = ca.optJSONObject(i) ?: return@mapNotNull null
            val id = c.optString("id")
            if (!ID.matches(id)) return@mapNotNull null
            val ta = c.optJSONArray("themes")
            // The label falls back to the id and is cut to 40 characters. The age is clamped: a
            // missing age becomes 99 and so fails every age filter, and an age of 1 becomes 3.
            CineChannel(
                id,
                c.optString("label", id).take(40),
                c.optInt("age", 99).coerceIn(3, 99),
                ta?.let { t -> (0 until t.length()).map { t.optString(it) } } ?: emptyList(),
            )
        }
        // Built from the accepted channels only, so a video that points to a rejected or unknown
        // channel is dropped on the next step.
        val validChannels = channels.map { it.id }.toSet()
        // duration defaults to 0 when absent. An empty or missing "kids" array means the video is
        // meant for every kid, as checked in videosFor.
        val videos = (0 until va.length()).mapNotNull { i ->
            val v = va.optJSONObject(i) ?: return@mapNotNull null
            val id = v.optString("id")
            if (!ID.matches(id) || v.optString("channel") !in validChannels) return@mapNotNull null
            val ka = v.optJSONArray("kids")
            CineVideo(
                id,
                v.optString("title", id).take(120),
                v.optString("channel"),
                v.optInt("duration"),
                ka?.let { k -> (0 until k.length()).map { k.optString(it) } } ?: emptyList(),
            )
        }
        // Duplicate video ids keep their first occurrence. The version becomes 0 when it is
        // absent.
        CineCatalogue(root.optLong("version"), channels, videos.distinctBy { it.id })
    } catch (_: Throwable) { null }

    /**
     * The file sits inside the cinema shelf directory, so it is stored alongside the cached
     * videos.
     */
    private fun file(ctx: Context) = java.io.File(VideoCache.dir(ctx, shelf), FILE)

    /**
     * Returns the in-memory catalogue, loading it from disk at most once. A missing or unreadable
     * file gives EMPTY, and that result is cached too.
     */
    fun catalogue(ctx: Context): CineCatalogue {
        // This is the fast path with no lock. The field is volatile, so a value written by install
        // on the IO scope is visible here.
        cached?.let { return it }
        return synchronized(this) {
            // The second check inside the lock keeps two threads from both reading the file.
            // Whichever value wins is stored before the lock is released.
            cached ?: (try { parse(file(ctx).readText()) } catch (_: Throwable) { null } ?: EMPTY)
                .also { cached = it }
        }
    }

    /** Enregistre un nouveau catalogue ; si sa version change, le store reçoit
     *  la liste des vidéos qu'il contient. */
    fun install(ctx: Context, store: Store, text: String): Boolean {
        // The text is validated before anything touches the disk, so a bad download leaves the
        // current file and cache unchanged.
        val parsed = parse(text) ?: return false
        // Read before the swap so the version change can be detected. This may itself load the old
        // file from disk.
        val old = catalogue(ctx).version
        val f = file(ctx)
        // Writing to a temporary file and renaming it means a reader never sees a half-written
        // catalogue.json.
        val tmp = java.io.File(f.parentFile, "catalogue.json.tmp")
        tmp.writeText(text)
        // renameTo ne remplace pas forcément un fichier existant : on le
        // supprime puis on réessaie.
        if (!tmp.renameTo(f)) { f.delete(); if (!tmp.renameTo(f)) return false }
        // The freshly parsed value replaces the cache directly, with no reread of the file.
        synchronized(this) { cached = parsed }
        // store.cineRefreshed receives the ids only when the version differs. Installing the same
        // version again keeps the store untouched but still bumps changes.
        if (parsed.version != old) store.cineRefreshed(parsed.videos.map { it.id }.toSet())
        changes.intValue++
        return true
    }

    /**
     * Composables read intValue to recompose. install increments it after every successful
     * install.
     */
    val changes = mutableIntStateOf(0)
    /**
     * The SupervisorJob means that one failed refresh or seen report does not cancel the other
     * coroutines on this scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    // Au plus toutes les 3 h sauf si force, et seulement en ligne avec une clé de synchro.
    fun refresh(ctx: Context, store: Store, force: Boolean = false) {
        val now = System.currentTimeMillis()
        // With checkedAt at 0 (start or after a failed fetch), now − 0 is far above REFRESH_MS, so
        // the call goes ahead.
        if (!force && now - checkedAt < REFRESH_MS) return
        if (!VideoCache.online(ctx)) return
        if (Sync.key(ctx).isEmpty()) return
        // Set before the coroutine starts, so repeated calls during a slow fetch return early
        // instead of launching parallel refreshes.
        checkedAt = now
        // The application context is kept so the coroutine does not hold on to an activity that
        // may be destroyed.
        val app = ctx.applicationContext
        scope.launch {
            // Vu ou caché : les deux sont envoyés au serveur comme vus.
            for (kid in KIDS) sendSeen(app, kid, store.cineSeen(kid) + store.cineHidden(kid))
            // Seen ids are sent for every kid before the catalogue is fetched. The union of seen
            // and hidden ids is reported, so hiding a video also reports it.
            val text = VideoCache.fetchText(app, URL_CATALOGUE)
            // A null body clears checkedAt so the next call retries. A body that fails to parse
            // goes to install, which returns false, and checkedAt keeps its value.
            if (text == null) checkedAt = 0L else install(app, store, text)
        }
    }

    private fun sendSeen(ctx: Context, kid: Kid, ids: Set<String>) {
        // Ids that fail the regex are never placed in the query string.
        val valid = ids.filter { ID.matches(it) }
        // Par paquets de 80 ids par requête.
        for (chunk in valid.chunked(80)) {
            // The responses are ignored. For example, 170 valid ids go out as three requests of
            // 80, 80 and 10 ids.
            VideoCache.fetchText(ctx, URL_SEEN + kid.id + "&v=" + chunk.joinToString(","), 10_000)
        }
    }

    /** Marque la vidéo vue en local, puis la signale au serveur si possible. */
    fun markSeen(ctx: Context, store: Store, kid: Kid, v: CineVideo) {
        // An id already seen returns here, so the completion listener and the 60 % check in
        // CinePlayer can both call this without a second local mark or a second report.
        if (v.id in store.cineSeen(kid)) return
        // The local mark happens even offline. The next refresh sends the full seen set, so an
        // offline view is reported later.
        store.cineMarkSeen(kid, v.id)
        val app = ctx.applicationContext
        // This repeats the checks that refresh uses, and the report is launched on the same IO
        // scope.
        if (VideoCache.online(ctx) && Sync.key(ctx).isNotEmpty()) {
            scope.launch { sendSeen(app, kid, setOf(v.id)) }
        }
    }

    // Chaînes permises par l'âge du niveau scolaire de l'enfant.
    fun channelsOfAge(store: Store, ctx: Context, kid: Kid): List<CineChannel> {
        val maxAge = ageOf(store.level(kid))
        // Example: level "CE2" gives 8, which keeps channels aged 3 to 8 and drops one clamped to
        // 99.
        return catalogue(ctx).channels.filter { it.age <= maxAge }
    }

    fun channelsFor(store: Store, ctx: Context, kid: Kid): List<CineChannel> {
        // store.cineOff is the set of channel ids switched off for this kid. Only channels that
        // already pass the age filter can reach this point.
        val off = store.cineOff(kid)
        return channelsOfAge(store, ctx, kid).filter { it.id !in off }
    }

    /** Les vidéos jouables : chaîne active pour l'enfant, vidéo pour tous ou
     *  pour lui, et pas cachée. */
    fun videosFor(store: Store, ctx: Context, kid: Kid): List<CineVideo> {
        // Built through channelsFor, so a video is playable only if its channel passes both the
        // age filter and the kid's switch.
        val onChannels = channelsFor(store, ctx, kid).map { it.id }.toSet()
        val hidden = store.cineHidden(kid)
        return catalogue(ctx).videos.filter {
            // A video with an empty kids list is open to all. Otherwise the kid's id must appear
            // in it.
            it.channel in onChannels && (it.kids.isEmpty() || kid.id in it.kids) && it.id !in hidden
        }
    }

    /**
     * Returns null when the file is not cached under this shelf. CinePlayer passes touch = true
     * once, when its VideoView is created.
     */
    fun local(ctx: Context, name: String, touch: Boolean = false): java.io.File? =
        VideoCache.file(ctx, shelf, name, touch)

    /**
     * Downloads are queued on the cinema shelf. The player keeps the default front = true, while
     * thumbnails pass false.
     */
    fun request(ctx: Context, names: List<String>, front: Boolean = true) =
        VideoCache.enqueue(ctx, shelf, names, front)

    /** La vidéo est déjà sur la tablette. */
    fun isCached(ctx: Context, v: CineVideo): Boolean = local(ctx, v.file) != null

    /**
     * Whole seconds are taken by integer division. For example 125_999 ms gives s = 125 and
     * "2:05". Minutes are not wrapped into hours, so 3_700_000 ms gives "61:40".
     */
    fun clock(ms: Long): String {
        val s = ms / 1000
        return "%d:%02d".format(s / 60, s % 60)
    }

    /** Remet l'état à zéro — pour les tests seulement. */
    internal fun resetForTest() {
        // Clearing cached makes the next catalogue() call read the file again. Clearing checkedAt
        // lets the next refresh run at once.
        cached = null
        checkedAt = 0L
    }
}

// Loads a cached thumbnail for a video and requests a download when needed.
@Composable
private fun rememberCineThumb(v: CineVideo): ImageBitmap? {
    // This function returns null until the thumbnail is cached and decodes it at most once per
    // thumb name after it arrives.
    val context = LocalContext.current
    // Relit l'état du cache pour recomposer quand il change.
    VideoCache.changes.intValue
    // Because changes is read above, this is recomputed whenever the cache changes, and have turns
    // true once the thumbnail lands.
    val have = Cine.local(context, v.thumb) != null
    // Demande automatique de la miniature si elle n'est pas encore en cache
    // (en arrière-plan). On ne lance rien si déjà demandée ou déjà reçue.
    LaunchedEffect(v.thumb, have) {
        // The effect is keyed on (thumb, have), so it reruns when the thumbnail arrives and stops
        // here.
        if (have) return@LaunchedEffect
        if (!VideoCache.online(context)) return@LaunchedEffect
        if (Sync.key(context).length <= 0) return@LaunchedEffect
        // A thumb that already has a status entry (queued, loading, failed and so on) is not
        // enqueued again on each recomposition.
        if (VideoCache.status[v.thumb] != null) return@LaunchedEffect
        Cine.request(context, listOf(v.thumb), false)
    }
    return remember(v.thumb, have) {
        // Decoding failures, including a file deleted between the check and the read, give null,
        // and the card keeps its placeholder.
        if (!have) null else runCatching {
            val f = Cine.local(context, v.thumb)!!
            // With inSampleSize 2, BitmapFactory decodes at half the width and half the height,
            // which is a quarter of the pixels.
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
    // The card redraws on its own when the thumbnail arrives, because rememberCineThumb reads
    // VideoCache.changes.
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
            // If the catalogue has no channel with this id, the raw channel id is shown instead of
            // a label.
            Text("${catalogue.channel(video.channel)?.label ?: video.channel} · ${video.minutes} min",
                color = Pal.soft, fontSize = 14.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            if (cached) Text("📥 Sur la tablette", color = Pal.good, fontSize = 14.sp, fontWeight = FontWeight.Bold)
            if (watched) Text("✓ Déjà vue", color = Pal.soft, fontSize = 14.sp, fontWeight = FontWeight.Bold)
        }
    }
}

@Composable
fun CineScreen(kid: Kid, back: () -> Unit) {
    // store.version and Cine.changes are read below only to subscribe this screen to
    // recomposition.
    val store = LocalStore.current
    // Read so the screen recomposes when the store changes.
    store.version.intValue
    val context = LocalContext.current
    // Read so the screen recomposes when the cinema data changes.
    Cine.changes.intValue
    // Runs once per entry into the screen. refresh itself enforces the 3 h spacing and the online
    // check.
    LaunchedEffect(Unit) { Cine.refresh(context, store) }
    var tick by remember { mutableIntStateOf(0) }
    // Seconds counted but not yet written to the store. Batching them keeps the store from being
    // written every second.
    var pending by remember { mutableIntStateOf(0) }
    var playing by remember { mutableStateOf<CineVideo?>(null) }
    var tab by remember { mutableIntStateOf(0) }
    // Read from the store on each recomposition. Uncommitted seconds are subtracted next, so the
    // timer moves every second without a store write.
    val total = store.cineLeftMs(kid)
    // Example: 300_000 ms left in the store with pending = 3 gives 297_000, shown as "4:57". The
    // result never goes below 0.
    val leftMs = (total - pending * 1000L).coerceAtLeast(0)
    val left = leftMs > 0
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // The latest back lambda is captured here, so the long-running loop below calls the current
    // one and not the one from its first composition.
    val leave by rememberUpdatedState(back)
    // Commits the seconds watched so far to the store.
    val flush = {
        store.cineAddWatch(kid, pending)
        pending = 0
    }
    // The loop is keyed on left, so it starts when time remains and is cancelled once left turns
    // false.
    LaunchedEffect(left) {
        if (!left) return@LaunchedEffect
        delay(1_000)
        while (true) {
            // Seconds are counted only while the screen is resumed, so time spent in the
            // background or behind another activity is free.
            if (lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) pending += 1
            tick += 1
            // Example: 4_000 ms left in the store and pending = 4 gives 0, so the time is spent
            // and the seconds are committed at once.
            val spent = store.cineLeftMs(kid) - pending * 1000L <= 0L
            // The commit happens every 5 counted seconds, and at once when the time is used up so
            // the store is exact before leaving.
            if (pending >= 5 || spent) flush()
            if (spent) {
                // Closing the player and resetting the tab before leave() means the screen reopens
                // on the catalogue.
                playing = null
                tab = 0
                // runCatching keeps a failure to show the toast from stopping the exit that
                // follows.
                runCatching { Toast.makeText(context, "C'est fini pour aujourd'hui, on reprend demain", Toast.LENGTH_LONG).show() }
                leave()
                return@LaunchedEffect
            }
            delay(1_000)
        }
    }
    // Keyed on Unit, so the observer is added once per screen entry and removed when the screen
    // leaves.
    DisposableEffect(Unit) {
        // ON_STOP commits the pending seconds so they are not lost if the process is killed in the
        // background.
        val observer = LifecycleEventObserver { _, event -> if (event == Lifecycle.Event.ON_STOP) flush() }
        lifecycle.addObserver(observer)
        // The seconds are committed before the observer is removed. Leaving the screen by any path
        // stores them.
        onDispose { flush(); lifecycle.removeObserver(observer) }
    }
    // This is only enabled while a video plays, so system back first closes the player and
    // otherwise falls through to the normal back handling.
    BackHandler(enabled = playing != null) { playing = null }
    // The top-bar back follows the same order: close the player first, then reset the tab and
    // leave the screen.
    Screen("Cinéma", kid, onBack = {
        if (playing != null) playing = null else { tab = 0; back() }
    }, actions = {
        if (left) Box(
            Modifier.padding(end = 8.dp).clip(RoundedCornerShape(50))
                .background(if (leftMs < 60_000) Pal.bad else Pal.ink)
                .padding(horizontal = 14.dp, vertical = 8.dp).testTag("cine-timer"),
            contentAlignment = Alignment.TopStart,
        ) { Text("⏱ ${Cine.clock(leftMs)}", color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Black) }
        else StarCount(store.freeStars(kid), Modifier.padding(end = 8.dp))
    }) { pad ->
        Box(Modifier.padding(pad).padding(horizontal = 20.dp).fillMaxSize(), Alignment.TopStart) {
            val shown = playing
            // !left is tested first, so when time runs out during playback the gate replaces the
            // player.
            when {
                // The gate's onDismiss only bumps tick. The gate itself reads store.version for
                // its own updates.
                !left -> CineGate(kid) { tick += 1 }
                shown != null -> CinePlayer(kid, shown) { playing = null }
                else -> Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                    CineTabs(tab) { tab = it }
                    // Tab 1 is the YouTube search and any other value is the catalogue. Picking a
                    // video in the browser opens the player.
                    if (tab == 1) CineYoutubeTab { tab = 0 } else CineBrowser(kid) { playing = it }
                }
            }
        }
    }
}

private fun readPending(state: MutableIntState): Int = state.intValue

private fun readWatchSeconds(state: MutableIntState): Int = state.intValue

private fun readPhase(state: MutableIntState): Int = state.intValue

private fun selectedVideo(state: MutableState<CineVideo?>): CineVideo? = state.value

private fun setPending(state: MutableIntState, n: Int) { state.intValue = n }

private fun setPhase(state: MutableIntState, n: Int) { state.intValue = n }

private fun setSelectedVideo(state: MutableState<CineVideo?>, v: CineVideo?) { state.value = v }

/** Add the pending watch time for [kid] and reset the counter. */
private fun addPendingWatch(store: Store, kid: Kid, pending: MutableIntState) {
    if (readPending(pending) > 0) {
        store.cineAddWatch(kid, readPending(pending))
        setPending(pending, 0)
    }
}

/** Call [onPause] when [lifecycle] reaches ON_PAUSE, and once more when the effect is disposed. */
private fun DisposableEffectScope.observePause(lifecycle: Lifecycle, onPause: () -> Unit): DisposableEffectResult {
    val observer = LifecycleEventObserver { _, e ->
        if (e == Lifecycle.Event.ON_PAUSE) onPause()
    }
    lifecycle.addObserver(observer)
    return onDispose {
        lifecycle.removeObserver(observer)
        onPause()
    }
}

/** One step back: exit the player, or return to the list, or leave the cinema. */
private fun handleBack(videoState: MutableState<CineVideo?>, phaseState: MutableIntState, onBack: () -> Unit) {
    when {
        selectedVideo(videoState) != null -> setSelectedVideo(videoState, null)
        readPhase(phaseState) == 1 -> setPhase(phaseState, 0)
        else -> onBack()
    }
}

/** The two tabs of the cinema: the catalogue and the YouTube search. */
@Composable
internal fun CineTabs(selected: Int, onSelect: (Int) -> Unit) {
    Row(
        Modifier.fillMaxWidth().padding(bottom = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // The list index is the tab number passed to onSelect, so the catalogue is tab 0 and
        // YouTube is tab 1, matching CineScreen.
        listOf(
            "🎬 Le catalogue" to "cine-tab-cat",
            "🔎 Chercher sur YouTube" to "cine-tab-yt",
        ).forEachIndexed { i, (label, tag) ->
            val on = selected == i
            Box(
                Modifier.clip(RoundedCornerShape(50))
                    .background(if (on) Pal.ink else Color(0x14000000))
                    .bouncy(onClick = { onSelect(i) })
                    .padding(horizontal = 18.dp, vertical = 10.dp)
                    .testTag(tag),
            ) {
                Text(label, color = if (on) Color.White else Pal.ink, fontSize = 17.sp, fontWeight = FontWeight.ExtraBold)
            }
        }
    }
}

@Composable
internal fun CineGate(kid: Kid, onDismiss: () -> Unit) {
    val s = LocalStore.current
    // Read only so the gate recomposes after a purchase or unlock changes the store.
    @Suppress("UNUSED_VARIABLE") val v = s.version.intValue
    val ctx = LocalContext.current

    // Uses the same filtering as the browser, so the count matches what the kid can play.
    val count = Cine.videosFor(s, ctx, kid).size
    val unlocked = s.cineUnlocked(kid)
    val cost = s.cineSessionCost(kid)
    val price = s.cineUnlockPrice(kid)
    val minutes = s.cineMinutes(kid)
    val doneToday = s.cineDoneToday(kid)

    // "unlock" asks for the permanent unlock; other non-empty values ask for a session
    val askState = remember { mutableStateOf("") }
    // The delegates below read and write the same state holders that are passed down to
    // CineGateButton and CineGateColumn, so those helpers can open the dialog or post a refusal.
    var ask by askState
    val refusedState = remember { mutableStateOf("") }
    var refused by refusedState

    // The dialog exists only while ask is set. Cancel and dismiss both clear ask, so nothing is
    // spent.
    if (ask.isNotEmpty()) {
        AlertDialog(
            onDismissRequest = { ask = "" },
            confirmButton = {
                CineGateButton(s, kid, price, cost,
                    { onDismiss() }, askState, refusedState)
            },
            dismissButton = {
                TextButton(onClick = { ask = "" }) { Text("Annuler") }
            },
            title = { Text(if (ask == "unlock") "Débloquer le cinéma pour toujours ?" else "Ouvrir le cinéma pour aujourd'hui ?") },
            text = {
                if (ask == "unlock")
                    Text("$price ★ partent de ton porte-monnaie, une seule fois. " +
                            "Ensuite, chaque jour de cinéma coûte $cost ★.", fontSize = 17.sp)
                else
                    Text("$cost ★ partent de ton porte-monnaie. Tu as $minutes minutes " +
                            "pour la journée, catalogue et YouTube ensemble.", fontSize = 17.sp)
            },
        )
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .testTag("cine-gate"),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        // When the day is done, the count line and any refusal text are hidden and only the moon
        // message remains.
        if (doneToday) {
            Box(
                modifier = Modifier.fillMaxWidth()
                    .clip(RoundedCornerShape(18.dp)).background(Pal.badBg)
                    .padding(20.dp).testTag("cine-done"),
                contentAlignment = Alignment.TopStart,
            ) {
                Text("🌙 C'est fini pour aujourd'hui, on reprend demain",
                    color = Pal.bad, fontSize = 22.sp, fontWeight = FontWeight.Black)
            }
        } else {
            Text(
                if (count == 0) "Le cinéma n'a pas encore de vidéos pour toi. Reviens bientôt !"
                else "$count vidéos t'attendent, sans publicité, et la recherche sur YouTube.",
                color = Pal.soft, fontSize = 18.sp,
                modifier = Modifier.testTag("cine-count"))
        }

        // A refusal set by the unlock button or by the helpers stays on screen until it is cleared
        // to "".
        if (refused.isNotEmpty() && !doneToday) {
            Box(
                modifier = Modifier.fillMaxWidth()
                    .clip(RoundedCornerShape(18.dp)).background(Pal.badBg)
                    .padding(16.dp).testTag("cine-refus"),
                contentAlignment = Alignment.TopStart,
            ) { Text(refused, color = Pal.bad, fontSize = 18.sp, fontWeight = FontWeight.ExtraBold) }
        }

        // The daily session card appears only once the cinema is unlocked and the day is not over.
        if (unlocked && !doneToday) {
            SoftCard {
                CineGateColumn(minutes, cost, s, kid, count,
                    refusedState, askState)
            }
        }

        // This card shows even on a finished day, so a locked kid can still see the unlock offer.
        if (unlocked) {
            Text("🔓 Cinéma débloqué pour toujours", color = Pal.good, fontSize = 17.sp,
                fontWeight = FontWeight.ExtraBold, modifier = Modifier.testTag("cine-unlocked"))
        } else {
            SoftCard {
                Column(Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    Text("🔓 Débloquer pour toujours", color = Pal.ink, fontSize = 22.sp,
                        fontWeight = FontWeight.Black)
                    Text("$price ★ une seule fois pour ouvrir le cinéma. " +
                            "Ensuite, chaque jour de cinéma ($minutes minutes) coûte $cost ★.",
                        color = Pal.soft, fontSize = 17.sp,
                        modifier = Modifier.testTag("cine-unlock-price"))
                    // The missing amount is computed against the unlock price.
                    val miss = s.cineMissing(kid, price)
                    if (miss > 0) {
                        Text("Il te manque $miss ★.", color = Pal.bad, fontSize = 17.sp,
                            fontWeight = FontWeight.ExtraBold, modifier = Modifier.testTag("cine-missing-unlock"))
                    }
                    // When stars are missing, the button only explains why and never opens the
                    // dialog. Otherwise any old refusal is cleared before asking for confirmation.
                    OutlinedButton(
                        onClick = {
                            if (miss > 0) refused = "Il te manque $miss ★ pour débloquer le cinéma. " +
                                    "Rien n'a été dépensé."
                            else { refused = ""; ask = "unlock" }
                        },
                        shape = RoundedCornerShape(18.dp),
                        modifier = Modifier.fillMaxWidth().heightIn(min = 52.dp).testTag("cine-unlock"),
                    ) { CineUnlockLabel(price) }
                }
            }
        }

        Spacer(Modifier.height(24.dp))
    }
}

@Composable
internal fun CinePlayer(kid: Kid, video: CineVideo, onBack: () -> Unit) {
    val store = LocalStore.current
    val ctx = LocalContext.current
    // Lu pour recomposer quand le cache change.
    VideoCache.changes.intValue
    val file = Cine.local(ctx, video.file)
    // Bumped by the retry buttons. As an effect key, it makes the request run again.
    var attempt by remember { mutableIntStateOf(0) }

    // Tant que cette vidéo est ouverte, elle reste épinglée dans le cache.
    DisposableEffect(video.id) {
        // Keyed on video.id, so switching videos unpins the old file and pins the new one.
        VideoCache.pin(listOf(video.file))
        onDispose { VideoCache.unpin(listOf(video.file)) }
    }
    // Pas encore sur la tablette : on la demande.
    LaunchedEffect(video.id, attempt, file != null) {
        // When the file arrives, the key file != null changes and the effect reruns, but it does
        // nothing then.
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
            // The factory runs once per view, so the file captured here is the one present when
            // the player first appeared. Example for the 60 % rule in onRelease: a 600_000 ms
            // video closed at 360_000 ms or later counts as seen.
            AndroidView(
                factory = { c ->
                    VideoView(c).apply {
                        val mc = MediaController(c)
                        mc.setAnchorView(this)
                        setMediaController(mc)
                        setVideoURI(Uri.fromFile(file))
                        // Playback starts by itself as soon as the file is prepared, with no tap
                        // needed.
                        setOnPreparedListener { start() }
                        // Reaching the end marks the video seen. markSeen ignores a second call,
                        // so the 60 % check on release does not duplicate it.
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
                // A status missing here, which happens right after a retry removes it or before
                // the queue picks the file up, falls to the else branch.
                val st = VideoCache.status[video.file]
                when (st?.state) {
                    VideoCache.State.LOADING -> {
                        // Example: done = 30 and total = 120 gives 0.25, shown as "25 %". A total
                        // of 0 shows 0 instead of dividing by zero.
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
                            // Removing the status entry first lets the rerun request start fresh,
                            // and the view shows the waiting message meanwhile.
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
                            // The message depends on Sync.state: any value other than "ok" gives
                            // the acceptance message.
                            Text(
                                if (Sync.state(ctx) != "ok")
                                    "La tablette doit d'abord être acceptée dans le panneau."
                                else
                                    "Le téléchargement n'a pas abouti. Réessaie dans un moment.",
                                color = Pal.ink,
                                fontSize = 17.sp,
                            )
                            OutlinedButton(
                                onClick = {
                                    VideoCache.status.remove(video.file)
                                    attempt++
                                },
                            ) { Text("Réessayer") }
                        }
                    }
                    else -> {
                        // Covers a null status and any other state not listed above.
                        Text("⏳ La vidéo se prépare…",
                            color = Pal.ink,
                            fontSize = 18.sp,
                            fontWeight = FontWeight.ExtraBold,
                            modifier = Modifier.testTag("cine-queued"))
                    }
                }
            }
        }
        OutlinedButton(
            onClick = onBack,
            modifier = Modifier.heightIn(min = 48.dp).testTag("cine-back"),
            shape = RoundedCornerShape(18.dp),
        ) { Text("Retour à mon cinéma") }
    }
}

@Composable
fun CineParentBox(store: Store, kid: Kid) {
    // Read only so the parent box recomposes on store or catalogue changes.
    store.version.intValue
    Cine.changes.intValue

    val ctx = LocalContext.current
    val age = Cine.ageOf(store.level(kid))
    val cat = Cine.catalogue(ctx)
    // Sessions of kind "unlock" are left out, so the minutes total sums only viewing sessions.
    val sessions = store.cineSessions(kid).filterNot { it.kind == "unlock" }

    // Minutes come from integer division by 60. For example 150 seconds in total shows as 2 min.
    Text("Vidéos gardées sur la tablette, sans publicité, et recherche sur YouTube (Wi-Fi). ${Cine.videosFor(store, ctx, kid).size} vidéos pour ${kid.name} (${age} ans d'après sa classe). Étoiles dépensées au cinéma : ${store.cineSpent(kid)} ★ · ${sessions.sumOf { it.seconds } / 60} min regardées en tout" +
        (if (store.cinePaidToday(kid)) " · aujourd'hui ${store.cineUsedToday(kid) / 60} min sur ${store.cineBudgetToday(kid)}" else "") +
        (if (store.cineUnlocked(kid)) " · débloqué pour toujours." else "."),
        color = Pal.soft, fontSize = 15.sp)

    Row(verticalAlignment = Alignment.CenterVertically) {
        Text("Montrer le cinéma", fontSize = 17.sp, modifier = Modifier.weight(1f))
        Switch(checked = store.cineOn(kid),
               onCheckedChange = { store.setCineOn(kid, it) },
               modifier = Modifier.testTag("cine-on-${kid.id}"))
    }

    PriceRow(
        label = "Déblocage définitif",
        price = store.cineUnlockPrice(kid),
        step = 10,
        formula = "40 jours de plafond : ${store.cineUnlockFormula(kid)} ★",
        tag = "cine-punlock-${kid.id}",
        onChange = { store.setCineUnlockPrice(kid, it) })

    PriceRow(
        label = "Un jour de cinéma",
        price = store.cineSessionPrice(kid),
        step = 1,
        formula = "un demi-plafond : ${store.cineSessionFormula(kid)} ★",
        tag = "cine-psession-${kid.id}",
        onChange = { store.setCineSessionPrice(kid, it) })

    Text("Minutes par jour (catalogue et YouTube ensemble)", fontWeight = FontWeight.SemiBold)
    Row(Modifier.horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
        for (m in CINE_MINUTES) {
            FilterChip(selected = store.cineMinutes(kid) == m,
                onClick = { store.setCineMinutes(kid, m) },
                label = { Text("$m min") },
                modifier = Modifier.testTag("cine-min-$m-${kid.id}"))
        }
    }
    // This note appears when today was paid with a different budget than the current setting. The
    // new minutes apply from the next day.
    if (store.cinePaidToday(kid) && store.cineBudgetToday(kid) != store.cineMinutes(kid)) {
        Text("Aujourd'hui reste à ${store.cineBudgetToday(kid)} min : le nouveau temps vaut à partir de demain.",
            color = Pal.soft, fontSize = 14.sp,
            modifier = Modifier.testTag("cine-min-tomorrow-${kid.id}"))
    }

    if (cat.channels.isEmpty()) {
        Text("Les chaînes apparaîtront ici quand le catalogue sera arrivé du panneau.",
            color = Pal.soft)
    } else {
        Text("Chaînes autorisées", fontWeight = FontWeight.SemiBold)
        val off = store.cineOff(kid)
        // Sorting on the lowercased label makes the order case-insensitive.
        for (ch in cat.channels.sortedBy { it.label.lowercase() }) {
            // Uses the same age test as channelsOfAge, so a too-young kid sees the channel greyed
            // out with a disabled switch.
            val ok = ch.age <= age
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text(ch.label, fontSize = 16.sp,
                        color = if (ok) Pal.ink else Pal.soft)
                    Text(if (ok) "À partir de ${ch.age} ans · " + ch.themes.joinToString(", ")
                                else "À partir de ${ch.age} ans : pas avant pour ${kid.name}",
                        color = Pal.soft, fontSize = 13.sp)
                }
                // A channel above the kid's age shows as off whatever cineOff holds.
                Switch(checked = ok && ch.id !in off,
                    onCheckedChange = { cineChannelToggled(store, kid, ch, it) },
                    enabled = ok,
                    modifier = Modifier.testTag("cine-chan-${ch.id}-${kid.id}"))
            }
        }
    }
}

// Prix réglable à la main, arrondi au pas ; la croix le remet à 0.
@Composable
private fun PriceRow(label: String, price: Int, step: Int, formula: String, tag: String, onChange: (Int) -> Unit) {
    // Local UI state only. The price shown outside edit mode always comes from the caller.
    var editing by remember { mutableStateOf(false) }
    var raw by remember { mutableStateOf("") }
    if (editing) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("$label (défaut $formula)", Modifier.weight(1f), color = Pal.soft, fontSize = 14.sp)
            OutlinedTextField(raw, { raw = it }, singleLine = true,
                modifier = Modifier.width(110.dp).testTag("$tag-field"),
                label = { Text("étoiles") }, textStyle = androidx.compose.ui.text.TextStyle(fontSize = 20.sp, fontWeight = FontWeight.Bold))
            // Text that is not a number gives 0. A number is clamped to 0–9 990 and then rounded
            // down to the step: with step 10, "1234" gives 1230 and "-5" gives 0. Callers pass a
            // step of 10 or 1.
            Button(onClick = {
                onChange(raw.toIntOrNull()?.coerceIn(0, 9_990)?.let { (it / step) * step } ?: 0)
                editing = false
            }, modifier = Modifier.testTag("$tag-manual-ok")) { Text("OK") }
            // Leaves edit mode without calling onChange, so the price stays as it was.
            IconButton(onClick = { editing = false }) {
                Icon(Icons.Default.Close, null, tint = Pal.soft)
            }
        }
    } else {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(label, Modifier.weight(1f), fontSize = 17.sp)
            // The field is cleared on entry, so the edit starts empty instead of holding the
            // current price.
            OutlinedButton(onClick = { raw = ""; editing = true },
                modifier = Modifier.testTag("$tag-manual")) { Text("$price ★") }
            // The reset cross is hidden at 0, since it would change nothing.
            if (price > 0) {
                IconButton(onClick = { onChange(0) }, modifier = Modifier.testTag("$tag-reset")) {
                    Icon(Icons.Default.Close, null, tint = Pal.soft, modifier = Modifier.size(20.dp))
                }
            }
        }
    }
}

// Autoriser une chaîne passe tout de suite ; la bloquer demande le déverrouillage parent s'il est actif.
private fun cineChannelToggled(store: Store, kid: Kid, ch: CineChannel, enable: Boolean) {
    // Enabling never asks the parent and takes effect at once.
    if (enable) { store.setCineChannel(kid, ch.id, true); return }
    // When the parent lock is active, the channel is switched off only if the unlock callback
    // reports success. On failure nothing changes.
    if (store.parentLocked()) {
        store.unlockParent { ok -> if (ok) store.setCineChannel(kid, ch.id, false) }
    } else {
        store.setCineChannel(kid, ch.id, false)
    }
}
