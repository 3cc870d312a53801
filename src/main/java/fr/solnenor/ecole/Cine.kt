package fr.solnenor.ecole

import android.content.Context
import androidx.compose.runtime.mutableIntStateOf
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Catalogue « ciné » : des chaînes et leurs vidéos, rangées sur leur propre
 * étagère du cache vidéo et rafraîchies au plus toutes les 3 h.
 */
object Cine {
    const val DONE = "C'est fini pour aujourd'hui, on reprend demain"

    private val shelf = VideoCache.Shelf.CINE
    private const val URL_CATALOGUE = "https://catalogue-host.example/panel/media.php?ccat=1"
    private const val URL_SEEN = "https://catalogue-host.example/panel/media.php?cseen="

    private const val FILE = "catalogue.json"
    private const val REFRESH_MS = 3 * 3600_000L // 3 h
    @Volatile internal var checkedAt = 0L

    // Ids acceptés : alphanumériques, _ et -, 36 caractères au plus
    private val ID = Regex("^[A-Za-z0-9][A-Za-z0-9_-]{0,35}$")

    // Âge associé au niveau scolaire, 10 par défaut
    fun ageOf(level: String): Int = mapOf(
        "CP" to 6, "CE1" to 7, "CE2" to 8, "CM1" to 9, "CM2" to 10,
        "6e" to 11, "5e" to 12, "4e" to 13,
    )[level] ?: 10

    private val EMPTY = CineCatalogue(0, emptyList(), emptyList())

    @Volatile private var cached: CineCatalogue? = null

    /** Un élément mal formé est ignoré ; un JSON illisible donne null. */
    fun parse(text: String): CineCatalogue? = try {
        val root = JSONObject(text)
        val ca = root.optJSONArray("channels") ?: return null
        val va = root.optJSONArray("videos") ?: return null
        val channels = (0 until ca.length()).mapNotNull { i ->
            val c = ca.optJSONObject(i) ?: return@mapNotNull null
            val id = c.optString("id")
            if (!ID.matches(id)) return@mapNotNull null
            val ta = c.optJSONArray("themes")
            CineChannel(
                id,
                c.optString("label", id).take(40),
                c.optInt("age", 99).coerceIn(3, 99),
                ta?.let { t -> (0 until t.length()).map { t.optString(it) } } ?: emptyList(),
            )
        }
        val validChannels = channels.map { it.id }.toSet()
        val videos = (0 until va.length()).mapNotNull { i ->
            val v = va.optJSONObject(i) ?: return@mapNotNull null
            val id = v.optString("id")
            // Videos of a dropped or unknown channel are dropped too.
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
        // For duplicate video ids the first one is kept. Channels are not deduplicated.
        CineCatalogue(root.optLong("version"), channels, videos.distinctBy { it.id })
    } catch (_: Throwable) { null }

    private fun file(ctx: Context) = java.io.File(VideoCache.dir(ctx, shelf), FILE)

    fun catalogue(ctx: Context): CineCatalogue {
        // Lock-free fast path. The null check is repeated under the lock so that only one thread
        // loads the file.
        cached?.let { return it }
        return synchronized(this) {
            // A missing or unreadable file caches EMPTY (version 0), so the file is not read again
            // until install replaces the cache.
            cached ?: (try { parse(file(ctx).readText()) } catch (_: Throwable) { null } ?: EMPTY)
                .also { cached = it }
        }
    }

    /** Enregistre un nouveau catalogue ; si sa version change, le store reçoit
     *  la liste des vidéos qu'il contient. */
    fun install(ctx: Context, store: Store, text: String): Boolean {
        val parsed = parse(text) ?: return false
        // Read before the file is replaced. If nothing was installed before, this is 0.
        val old = catalogue(ctx).version
        val f = file(ctx)
        val tmp = java.io.File(f.parentFile, "catalogue.json.tmp")
        tmp.writeText(text)
        // renameTo ne remplace pas forcément un fichier existant : on le
        // supprime puis on réessaie.
        if (!tmp.renameTo(f)) { f.delete(); if (!tmp.renameTo(f)) return false }
        // Reached only after the rename succeeded, so a failed write leaves the old catalogue in
        // the cache.
        synchronized(this) { cached = parsed }
        // If the content changes but the version stays the same, the store is not notified.
        if (parsed.version != old) store.cineRefreshed(parsed.videos.map { it.id }.toSet())
        changes.intValue++
        return true
    }

    val changes = mutableIntStateOf(0)
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    // Au plus toutes les 3 h sauf si force, et seulement en ligne avec une clé de synchro.
    fun refresh(ctx: Context, store: Store, force: Boolean = false) {
        val now = System.currentTimeMillis()
        if (!force && now - checkedAt < REFRESH_MS) return
        if (!VideoCache.online(ctx)) return
        if (Sync.key(ctx).isEmpty()) return
        // Set before the fetch, so calls in the next 3 h are skipped. A failed fetch resets it to
        // 0 so the next call retries at once.
        checkedAt = now
        val app = ctx.applicationContext
        scope.launch {
            // Vu ou caché : les deux sont envoyés au serveur comme vus.
            for (kid in KIDS) sendSeen(app, kid, store.cineSeen(kid) + store.cineHidden(kid))
            val text = VideoCache.fetchText(app, URL_CATALOGUE)
            if (text == null) checkedAt = 0L else install(app, store, text)
        }
    }

    private fun sendSeen(ctx: Context, kid: Kid, ids: Set<String>) {
        // Only ids matching ID are put into the URL.
        val valid = ids.filter { ID.matches(it) }
        // Par paquets de 80 ids par requête.
        for (chunk in valid.chunked(80)) {
            // For example, 200 ids give three requests of 80, 80 and 40 ids.
            VideoCache.fetchText(ctx, URL_SEEN + kid.id + "&v=" + chunk.joinToString(","), 10_000)
        }
    }

    /** Marque la vidéo vue en local, puis la signale au serveur si possible. */
    fun markSeen(ctx: Context, store: Store, kid: Kid, v: CineVideo) {
        // If the video is already seen, nothing is stored or sent again.
        if (v.id in store.cineSeen(kid)) return
        store.cineMarkSeen(kid, v.id)
        val app = ctx.applicationContext
        if (VideoCache.online(ctx) && Sync.key(ctx).isNotEmpty()) {
            scope.launch { sendSeen(app, kid, setOf(v.id)) }
        }
    }

    // Chaînes permises par l'âge du niveau scolaire de l'enfant.
    fun channelsOfAge(store: Store, ctx: Context, kid: Kid): List<CineChannel> {
        val maxAge = ageOf(store.level(kid))
        return catalogue(ctx).channels.filter { it.age <= maxAge }
    }

    fun channelsFor(store: Store, ctx: Context, kid: Kid): List<CineChannel> {
        val off = store.cineOff(kid)
        return channelsOfAge(store, ctx, kid).filter { it.id !in off }
    }

    /** Les vidéos jouables : chaîne active pour l'enfant, vidéo pour tous ou
     *  pour lui, et pas cachée. */
    fun videosFor(store: Store, ctx: Context, kid: Kid): List<CineVideo> {
        val onChannels = channelsFor(store, ctx, kid).map { it.id }.toSet()
        val hidden = store.cineHidden(kid)
        return catalogue(ctx).videos.filter {
            // An empty kids list means every kid may see the video.
            it.channel in onChannels && (it.kids.isEmpty() || kid.id in it.kids) && it.id !in hidden
        }
    }

    fun local(ctx: Context, name: String, touch: Boolean = false): java.io.File? =
        VideoCache.file(ctx, shelf, name, touch)

    fun request(ctx: Context, names: List<String>, front: Boolean = true) =
        VideoCache.enqueue(ctx, shelf, names, front)

    /** La vidéo est déjà sur la tablette. */
    fun isCached(ctx: Context, v: CineVideo): Boolean = local(ctx, v.file) != null

    fun clock(ms: Long): String {
        val s = ms / 1000
        // 125_000 ms gives "2:05". Minutes are not wrapped into hours, so 3_725_000 gives "62:05".
        return "%d:%02d".format(s / 60, s % 60)
    }

    /** Remet l'état à zéro — pour les tests seulement. */
    internal fun resetForTest() {
        cached = null
        checkedAt = 0L
    }
}
