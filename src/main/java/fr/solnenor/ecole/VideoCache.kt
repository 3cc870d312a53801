/*
 * Keeps a local, size-capped cache of media files for three shelves and downloads missing files
 * one at a time from a server index that lists each id's size and SHA-256. Callers enqueue ids; a
 * single worker coroutine drains the queue, checks the network each item needs, and runs each
 * download under a mutex that also guards index loading, eviction and clearing. A download resumes
 * from a ".part" file, is checked against the indexed size and hash, and is then renamed into
 * place. Eviction deletes the least recently modified unpinned files across all shelves until the
 * new file fits. Compose state (status, changes) lets the UI follow queue progress.
 */
package fr.solnenor.ecole

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import java.io.BufferedReader
import java.io.File
import java.io.FileOutputStream
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

// Cache local des médias téléchargés (vidéos, histoires, ciné), plafonné en taille.
object VideoCache {

    enum class State { QUEUED, LOADING, FAILED, NO_WIFI, OFFLINE }
    data class Status(val state: State, val done: Long = 0, val total: Long = 0)

/**
 * Each shelf has its own directory, index URL, file URL prefix, JSON list key and id pattern; the
 * pattern is checked before any id becomes a file name or URL.
 */
enum class Shelf(
        val dirName: String,
        val indexUrl: String,
        val fileUrl: String,    // suivie de l'id
        val listKey: String,
        val idRx: Regex
    ) {
        VIDEO("videos",
            "https://files.example/panel/media.php?index=1",
            "https://files.example/panel/media.php?id=",
            "videos", Regex("^[A-Za-z0-9_-]{11}\$")),
        STORY("stories",
            "https://files.example/panel/media.php?sindex=1",
            "https://files.example/panel/media.php?sid=",
            "files", Regex("^[a-z0-9][a-z0-9-]{0,62}(_c|_[0-9]{1,2})?\\.(ogg|webp)\$")),
        CINE("cine",
            "https://files.example/panel/media.php?cindex=1",
            "https://files.example/panel/media.php?cid=",
            "files", Regex("^[A-Za-z0-9][A-Za-z0-9_-]{0,39}\\.(mp4|jpg)\$"));

        /**
         * Only VIDEO adds an extension; the other shelves' patterns already require one, so the id
         * is the file name.
         */
        fun fileName(id: String) = if (this == VIDEO) "$id.mp4" else id
        /**
         * VIDEO accepts any ".mp4" name, while the other shelves need the full id pattern, so
         * stray files in those directories are never counted or evicted.
         */
        fun isMedia(f: File) = f.isFile && !f.name.endsWith(".part") &&
            (if (this == VIDEO) f.name.endsWith(".mp4") else idRx.matches(f.name))
        // Wi-Fi requis : vidéos et .mp4 du ciné ; le reste passe sur tout réseau.
        fun wifiOnly(id: String) = this == VIDEO || (this == CINE && id.endsWith(".mp4"))
    }

    /**
     * SupervisorJob keeps one failed child from cancelling the scope and the later launches in it.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Serializes downloads, index loads, eviction and clear, so eviction never deletes or counts
     * files while another file is being written.
     */
    private val lock = Mutex()
    /**
     * Ordered and free of duplicates; every access is inside synchronized(queue).
     */
    private val queue = LinkedHashSet<Pair<Shelf, String>>()
    /**
     * Read and written under the queue monitor, so at most one worker loop runs at a time.
     */
    @Volatile private var running = false
    private const val INDEX_MAX_AGE_MS = 6 * 3600_000L      // 6 h

    val CAPS_MB = listOf(400, 800)

    /**
     * Keyed by bare id, not by shelf; an absent key means nothing is pending or failed for that
     * id.
     */
    val status = mutableStateMapOf<String, Status>()
    /**
     * Incremented after every observable change so that composables reading it recompose.
     */
    val changes = mutableIntStateOf(0)     // compteur de changements (recomposition)

    private fun prefs(ctx: Context) =
        ctx.getSharedPreferences("yooz_videos", Context.MODE_PRIVATE)

    fun dir(ctx: Context): File = dir(ctx, Shelf.VIDEO)
    fun dir(ctx: Context, shelf: Shelf): File =
        File(ctx.filesDir, shelf.dirName).apply { mkdirs() }

    fun auto(ctx: Context) = prefs(ctx).getBoolean("auto", true)
    fun setAuto(ctx: Context, on: Boolean) {
        prefs(ctx).edit().putBoolean("auto", on).apply(); changes.intValue++
    }

    /**
     * Any stored value outside CAPS_MB falls back to 800.
     */
    fun capMb(ctx: Context): Int = prefs(ctx).getInt("cap_mb", 800)
        .let { if (it in CAPS_MB) it else 800 }

    fun setCapMb(ctx: Context, mb: Int) {
        prefs(ctx).edit().putInt("cap_mb", mb).apply()
        // Evicting with need 0 shrinks the cache to the new cap at once, under the same lock that
        // downloads use.
        scope.launch { lock.withLock { evict(ctx.applicationContext, 0) }; changes.intValue++ }
    }

    /**
     * For example, 400 gives 400,000,000 bytes.
     */
    private fun capBytes(ctx: Context) = capMb(ctx) * 1_000_000L   // Mo décimaux

    // touch=true : une lecture réussie RAFRAÎCHIT le mtime (vrai LRU).
    fun file(ctx: Context, id: String, touch: Boolean = false): File? =
        file(ctx, Shelf.VIDEO, id, touch)

    /**
     * The id is matched against the pattern before it is used in a path, so a name with separators
     * never reaches the filesystem.
     */
    fun file(ctx: Context, shelf: Shelf, id: String, touch: Boolean = false): File? {
        if (!shelf.idRx.matches(id)) return null
        val f = File(dir(ctx, shelf), shelf.fileName(id))
        if (!f.isFile) return null
        // The new mtime moves the file to the back of the eviction order used by evict.
        if (touch) f.setLastModified(System.currentTimeMillis())
        return f
    }

    /**
     * All shelves share one cap, so this list is what evict measures and prunes.
     */
    private fun mediaFiles(ctx: Context): List<File> =
        Shelf.entries.flatMap { s -> dir(ctx, s).listFiles()?.filter { s.isMedia(it) } ?: emptyList() }

    fun usedBytes(ctx: Context) = mediaFiles(ctx).sumOf { it.length() }
    fun count(ctx: Context) = count(ctx, Shelf.VIDEO)
    /**
     * A directory that cannot be listed counts as 0.
     */
    fun count(ctx: Context, shelf: Shelf) = dir(ctx, shelf).listFiles()?.count { shelf.isMedia(it) } ?: 0
    fun usedBytes(ctx: Context, shelf: Shelf) =
        dir(ctx, shelf).listFiles()?.filter { shelf.isMedia(it) }?.sumOf { it.length() } ?: 0L

    // Index CACHÉ (référentiel serveur). null = jamais chargé.
    private val index = ConcurrentHashMap<Shelf, Map<String, Pair<Long, String>>>()  // id -> bytes,sha
    /**
     * Load time in milliseconds; a missing entry or 0 means the index was never loaded.
     */
    private val indexAt = ConcurrentHashMap<Shelf, Long>()

    /** null = index jamais chargé (le caller ne doit pas conclure).
     *  true/false = l'id est/n'est pas sur le serveur courant. */
    fun onServer(id: String): Boolean? = onServer(Shelf.VIDEO, id)
    fun onServer(shelf: Shelf, id: String): Boolean? {
        // Without a loaded index the answer is unknown, not false.
        if ((indexAt[shelf] ?: 0) == 0L) return null
        return (index[shelf] ?: emptyMap()).containsKey(id)
    }

    /** Seam tests : null = réel, sinon forcé. */
    @Volatile internal var onlineForTest: Boolean? = null

    /** Réseau Wi-Fi actif (onlineForTest prime). */
    fun wifi(ctx: Context): Boolean {
        onlineForTest?.let { return it }
        val cm = ctx.getSystemService(ConnectivityManager::class.java) ?: return false
        // No active network or no capabilities gives false.
        return cm.getNetworkCapabilities(cm.activeNetwork)
            ?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true
    }

    /** Tout réseau avec capacité internet. */
    fun online(ctx: Context): Boolean {
        onlineForTest?.let { return it }
        val cm = ctx.getSystemService(ConnectivityManager::class.java) ?: return false
        val caps = cm.getNetworkCapabilities(cm.activeNetwork) ?: return false
        return caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }

    private fun reachable(ctx: Context, shelf: Shelf, id: String) =
        if (shelf.wifiOnly(id)) wifi(ctx) else online(ctx)

    /** Charge l'index des vidéos en arrière-plan s'il est absent ou périmé. */
    fun warm(ctx: Context) {
        // Index frais : aucun appel réseau.
        if ((indexAt[Shelf.VIDEO] ?: 0) > 0 &&
            System.currentTimeMillis() - (indexAt[Shelf.VIDEO] ?: 0) < INDEX_MAX_AGE_MS) return
        val app = ctx.applicationContext
        // Index failures are swallowed by runCatching; the next call will try again.
        scope.launch { runCatching { lock.withLock { loadIndex(app, Shelf.VIDEO) } } }
    }

    /**
     * Reference counts: pinning a name twice and unpinning it once leaves it pinned.
     */
    private val pinned = java.util.concurrent.ConcurrentHashMap<String, Int>()   // nom de fichier -> nombre d'épingles
    fun pin(names: Collection<String>) { names.forEach { pinned.merge(it, 1, Int::plus) } }
    fun unpin(names: Collection<String>) { names.forEach { pinned.computeIfPresent(it) { _, c -> if (c <= 1) null else c - 1 } } }
    fun isPinned(name: String) = pinned.containsKey(name)

    // Vide le cache (fichiers complets et partiels). Épinglés préservés.
    fun clear(ctx: Context) {
        val app = ctx.applicationContext
        scope.launch {
            lock.withLock {
                // Pending items are dropped first, so the worker cannot download them again after
                // the files are deleted.
                synchronized(queue) { queue.clear() }            // abandonne les téléchargements pending
                Shelf.entries.forEach { s ->
                    dir(app, s).listFiles()?.forEach {
                        // Partial files are matched to pins by their final name, so a pinned
                        // file's partial download is kept.
                        if ((s.isMedia(it) || it.name.endsWith(".part")) && !pinned.containsKey(it.name.removeSuffix(".part")))
                            it.delete()
                    }
                }
            }
            // Every status is dropped, including that of a download still running.
            status.clear(); changes.intValue++
        }
    }

    // Demande explicite : passe en tête de file.
    fun request(ctx: Context, id: String) {
        enqueue(ctx, Shelf.VIDEO, listOf(id), front = true)
    }

    // Préchargement, seulement si le réglage auto est actif.
    fun prefetch(ctx: Context, ids: List<String>) {
        if (auto(ctx)) enqueue(ctx, Shelf.VIDEO, ids, front = false)
    }

    // Retire de la file ceux qui attendent encore (un téléchargement en cours va au bout).
    fun dequeue(shelf: Shelf, ids: Collection<String>) {
        // Only items still waiting are removed; the item the worker has already taken continues.
        val gone = synchronized(queue) { ids.filter { queue.remove(shelf to it) } }
        // Only QUEUED statuses are removed, so LOADING, FAILED and network statuses stay visible.
        gone.forEach { if (status[it]?.state == State.QUEUED) status.remove(it) }
        if (gone.isNotEmpty()) changes.intValue++
    }

    // Met en file les ids valides pas encore en cache (en tête si front).
    fun enqueue(ctx: Context, shelf: Shelf, ids: List<String>, front: Boolean) {
        val app = ctx.applicationContext
        // Ids that fail the pattern or are already cached are skipped, and duplicates are removed.
        val wanted = ids.filter { shelf.idRx.matches(it) && file(app, shelf, it) == null }.distinct()
        if (wanted.isEmpty()) return
        val pairs = wanted.map { shelf to it }
        synchronized(queue) {
            // LinkedHashSet.addAll does not move entries already present, so the set is rebuilt:
            // queue [a,b,c] with front [c,d] becomes [c,d,a,b].
            if (front) { val rest = queue.filterNot { it in pairs }; queue.clear(); queue.addAll(pairs); queue.addAll(rest) }
            else queue.addAll(pairs)
        }
        // A LOADING status is kept so the running download still shows its progress.
        wanted.forEach { if (status[it]?.state != State.LOADING) status[it] = Status(State.QUEUED) }
        // Checked and set under the same monitor the worker uses to clear it, so two enqueues
        // cannot start two workers.
        val start = synchronized(queue) { if (running) false else { running = true; true } }
        if (start) scope.launch { work(app) }
    }

    private suspend fun work(ctx: Context) {
        try {
            while (true) {
                // Taking an item, or setting running to false when the queue is empty, happens in
                // one synchronized block, so an enqueue that adds right after still sees running
                // false and starts a new worker.
                val next = synchronized(queue) { queue.firstOrNull()?.also { queue.remove(it) } ?: run { running = false; null } } ?: return
                val (s, id) = next
                if (!reachable(ctx, s, id)) {
                    // An unreachable item is removed from the queue with a NO_WIFI or OFFLINE
                    // status and is not retried until enqueued again.
                    status[id] = Status(if (s.wifiOnly(id)) State.NO_WIFI else State.OFFLINE); changes.intValue++; continue
                }
                // An exception in download counts as a failure, the same as false.
                val ok = runCatching { lock.withLock { download(ctx, s, id) } }.getOrDefault(false)
                // On failure an existing NO_WIFI is kept; otherwise the status is FAILED if the
                // network is still up, or else the network status the item needs.
                if (ok) status.remove(id) else
                    if (status[id]?.state != State.NO_WIFI) status[id] = Status(
                        if (reachable(ctx, s, id)) State.FAILED else
                            if (s.wifiOnly(id)) State.NO_WIFI else State.OFFLINE)
                changes.intValue++
            }
        } catch (e: Throwable) {
            // Resets running when the loop exits by an exception, so the next enqueue starts
            // a new worker.
            synchronized(queue) { running = false }
            throw e
        }
    }

    // Clé d'accès en en-tête ; reprise via Range si from > 0.
    private fun open(ctx: Context, url: String, from: Long = 0): HttpURLConnection? {
        // No request is made when Sync.key returns an empty string; callers treat null as failure.
        val k = Sync.key(ctx)
        if (k.isEmpty()) return null
        return (URL(url).openConnection() as HttpURLConnection).apply {
            connectTimeout = 15000; readTimeout = 30000
            setRequestProperty("X-Yooz-Key", k)
            setRequestProperty("X-Learn-Key", k)
            // With from = 10000 the header is "bytes=10000-", asking for the rest of the file.
            if (from > 0) setRequestProperty("Range", "bytes=$from-")
        }
    }

    // GET texte, null au-delà de max octets ou en cas d'erreur.
    internal fun fetchText(ctx: Context, url: String, max: Int = 2_000_000): String? {
        // Any non-200 code, any exception, or a body over max bytes gives null; the connection is
        // closed in every case.
        val c = open(ctx, url) ?: return null
        return try {
            if (c.responseCode != 200) null else {
                val out = java.io.ByteArrayOutputStream()
                c.inputStream.use { val b = ByteArray(16384); while (true) { val n = it.read(b); if (n < 0) break; out.write(b, 0, n); if (out.size() > max) return null } }
                out.toString("UTF-8")
            }
        } catch (e: Exception) { null } finally { c.disconnect() }
    }

    private fun loadIndex(ctx: Context, shelf: Shelf): Boolean {
        // A loaded index younger than six hours is reused: one loaded 5 h ago is kept, one loaded
        // 7 h ago is fetched again.
        if ((indexAt[shelf] ?: 0) > 0 && System.currentTimeMillis() - (indexAt[shelf] ?: 0) < INDEX_MAX_AGE_MS) return true
        val c = open(ctx, shelf.indexUrl) ?: return false
        try {
            if (c.responseCode != 200) return false
            // A body that is not valid JSON throws here; callers treat the exception as failure.
            val j = BufferedReader(InputStreamReader(c.inputStream, Charsets.UTF_8)).readText().let { org.json.JSONObject(it) }
            val arr = j.optJSONArray(shelf.listKey) ?: return false
            val m = HashMap<String, Pair<Long, String>>()
            for (i in 0 until arr.length()) {
                val o = arr.optJSONObject(i) ?: continue
                val id = o.optString("id"); val sha = o.optString("sha256").lowercase()
                // Entries with a bad id or a hash that is not 64 characters are dropped; a missing
                // "bytes" reads as 0, which download rejects.
                if (shelf.idRx.matches(id) && sha.length == 64) m[id] = o.optLong("bytes") to sha
            }
            // The map is replaced as a whole, so readers see either the old index or the new one.
            index[shelf] = m; indexAt[shelf] = System.currentTimeMillis(); changes.intValue++
            return true
        } finally { c.disconnect() }
    }

    // LRU : purge les plus anciens (mtime) non épinglés jusqu'à faire tenir `need` octets sous le plafond.
    private fun evict(ctx: Context, need: Long) {
        val all = mediaFiles(ctx)
        var used = all.sumOf { it.length() }
        val cap = capBytes(ctx)
        // With an 800 MB cap, 790 MB used and need 30 MB, the oldest files are deleted until used
        // + 30 MB fits within 800,000,000 bytes.
        if (used + need <= cap) return
        // Pinned files are never deleted, so the loop can end still over the cap.
        for (f in all.filterNot { pinned.containsKey(it.name) }.sortedBy { it.lastModified() }) {
            if (used + need <= cap) break
            used -= f.length(); f.delete()
        }
        changes.intValue++
    }

    private fun sha256(f: File): String {
        val md = java.security.MessageDigest.getInstance("SHA-256")
        f.inputStream().use { val b = ByteArray(65536); while (true) { val n = it.read(b); if (n < 0) break; md.update(b, 0, n) } }
        // Lower-case hex; download compares it while ignoring case.
        return md.digest().joinToString("") { "%02x".format(it) }
    }

    private fun download(ctx: Context, shelf: Shelf, id: String): Boolean {
        if (file(ctx, shelf, id) != null) return true
        if (!loadIndex(ctx, shelf)) return false
        val (bytes, sha) = index[shelf]?.get(id) ?: return false
        // A file larger than the whole cap, or with no known size, is never fetched.
        if (bytes <= 0 || bytes > capBytes(ctx)) return false     // jamais plus que le cap
        // Space is made before writing, using the indexed size.
        evict(ctx, bytes)
        val final = File(dir(ctx, shelf), shelf.fileName(id))
        val part = File(dir(ctx, shelf), shelf.fileName(id) + ".part")
        // A partial file longer than the expected size cannot be resumed, so it is discarded.
        if (part.length() > bytes) part.delete()                 // partiel incohérent
        var got = part.length()
        status[id] = Status(State.LOADING, got, bytes)
        if (got < bytes) {
            val c = open(ctx, shelf.fileUrl + id, got) ?: return false
            try {
                val code = c.responseCode
                // On 200 the full body follows, so got becomes 0 and the stream below opens
                // without append, overwriting the partial file.
                if (code == 200) got = 0                          // serveur ignore Range
                else if (code != 206) return false
                else if (!(c.getHeaderField("Content-Range") ?: "").startsWith("bytes $got-")) return false
                var lastReport = 0L
                FileOutputStream(part, got > 0).use { out ->
                    c.inputStream.use { inp ->
                        val buf = ByteArray(65536)
                        while (true) {
                            val n = inp.read(buf); if (n < 0) break
                            out.write(buf, 0, n); got += n
                            // Progress is published only after more than 512,000 new bytes, so
                            // state updates stay few.
                            if (got - lastReport > 512_000) {
                                status[id] = Status(State.LOADING, got, bytes); lastReport = got
                            }
                            // A server that sends more than the indexed size makes the partial
                            // file useless, so it is deleted.
                            if (got > bytes) { part.delete(); return false }   // plus que la taille annoncée
                        }
                    }
                    // The data reaches the disk before the rename makes the file visible under its
                    // final name.
                    out.fd.sync()     // sync AVANT le renommage
                }
            } finally { c.disconnect() }
        }
        // A short partial file is kept so that the next attempt can resume from it.
        if (part.length() != bytes) return false
        // A wrong hash deletes the partial file, so the next attempt starts from zero.
        if (!sha256(part).equals(sha, true)) { part.delete(); return false }
        if (!part.renameTo(final)) return false
        // A fresh mtime makes the new file the last candidate for eviction.
        final.setLastModified(System.currentTimeMillis())
        return true
    }

    /**
     * Copies a file in with a chosen mtime, so eviction order can be set in tests.
     */
    internal fun putForTest(ctx: Context, shelf: Shelf, id: String, from: File, at: Long = System.currentTimeMillis()) {
        val f = File(dir(ctx, shelf), shelf.fileName(id))
        from.copyTo(f, overwrite = true); f.setLastModified(at); changes.intValue++
    }
    internal fun evictForTest(ctx: Context, need: Long) = evict(ctx, need)
    /**
     * Returns the queue, worker flag, statuses, pins, index and network override to their initial
     * state.
     */
    internal fun resetForTest() {
        synchronized(queue) { queue.clear(); running = false }
        status.clear(); pinned.clear(); index.clear(); indexAt.clear(); onlineForTest = null
    }
}
