package fr.solnenor.ecole

import android.content.Context
import java.io.File

// =====================================================================
// Cache local des histoires : audio + illustrations (.webp), rangés sur
// l'étagère STORY de VideoCache.
// =====================================================================
object StoryCache {
    private val shelf = VideoCache.Shelf.STORY

    fun audioName(s: Story): String? = s.audio

    // Nom d'image : <id>_<part>.webp
    fun imageName(id: String, part: String): String = "${id}_$part.webp"

    /**
     * Id "a", audio "a.mp3", cover, pics [1,2] gives a.mp3, a_c.webp, a_1.webp, a_2.webp.
     */
    fun names(s: Story): List<String> = listOfNotNull(s.audio) +
        (if (s.cover) listOf(imageName(s.id, "c")) else emptyList()) +
        s.pics.map { imageName(s.id, "$it") }

    fun file(ctx: Context, name: String, touch: Boolean = false): File? = VideoCache.file(ctx, shelf, name, touch)
    fun has(ctx: Context, name: String): Boolean = VideoCache.file(ctx, shelf, name) != null
    fun missing(ctx: Context, s: Story): List<String> = names(s).filter { !has(ctx, it) }
    fun audioReady(ctx: Context, s: Story): Boolean = s.audio == null || has(ctx, s.audio)

    /** Met les noms en file de téléchargement ; front = en tête de file. */
    fun request(ctx: Context, names: List<String>, front: Boolean = true) {
        VideoCache.enqueue(ctx, shelf, names, front)
    }

    /** Où en est le téléchargement d'une histoire : prête, en cours, ou interrompue. */
    sealed interface Phase {
        object Ready : Phase
        object Loading : Phase
        object Failed : Phase
    }

    private val stopped = setOf(VideoCache.State.FAILED, VideoCache.State.OFFLINE, VideoCache.State.NO_WIFI)

    fun phase(s: Story): Phase = names(s).mapNotNull { VideoCache.status[it]?.state }.let { st ->
        when {
            st.any { it in stopped } -> Phase.Failed
            st.isEmpty() -> Phase.Ready
            else -> Phase.Loading
        }
    }

    /** Relance, en tête de file, les fichiers d'histoire dont le téléchargement a échoué. */
    fun retry(ctx: Context) {
        val failed = VideoCache.status.filter { (name, st) -> st.state in stopped && shelf.idRx.matches(name) }.keys
        request(ctx, failed.toList(), front = true)
    }

    /** L'écran de l'histoire est quitté : ses fichiers encore en file n'y passent plus devant, et ses
     *  illustrations décodées quittent la mémoire. */
    fun release(s: Story) { VideoCache.dequeue(shelf, names(s)); Stories.forget(s.id) }

    // --- Épingle / désépingle les fichiers d'une histoire dans VideoCache ---
    fun pin(s: Story) { VideoCache.pin(names(s)) }
    fun unpin(s: Story) { VideoCache.unpin(names(s)) }

    // --- Histoires visibles pour un enfant à un niveau donné ---
    fun storiesOf(all: List<Story>, kid: Kid, level: String): List<Story> = all.filter {
        when (it.kind) {
            "heros", "serie" -> it.id.startsWith("${it.kind}-${kid.id}-")
            "dodo" -> true
            "lecture" -> it.level.isEmpty() || it.level == level
            else -> false
        }
    }

    /** Tout ce qu'il vaut mieux avoir hors-ligne : audio + images, par enfant × niveau. */
    fun prefetchNames(all: List<Story>, kids: List<Pair<Kid, String>>): List<String> {
        // distinctBy id lists a story shared by several kids only once.
        val v = kids.flatMap { (k, l) -> storiesOf(all, k, l) }.distinctBy { it.id }
        // Covers come from every story, not just the visible ones.
        val covers = all.filter { it.cover }.map { imageName(it.id, "c") }
        val audios = v.mapNotNull { audioName(it) }
        val imgs = v.flatMap { names(it) }
        // Audio names also come through names(), and distinct drops the repeats.
        return (audios + imgs + covers).distinct()
    }

    // --- Préchargement des fichiers manquants (en ligne et avec une clé de synchro) ---
    fun prefetch(ctx: Context, store: Store) {
        val all = Stories.all(ctx)
        val owner = store.owner()
        // An empty owner keeps every kid, otherwise only the owner's kid.
        val kids = KIDS.filter { owner.isEmpty() || it.id == owner }
        val todo = prefetchNames(all, kids.map { it to store.level(it) })
            .filter { !has(ctx, it) }
        // Filtering happens before these checks, and nothing is queued offline or without a sync
        // key.
        if (todo.isEmpty() || !VideoCache.online(ctx) || Sync.key(ctx).isEmpty()) return
        request(ctx, todo, front = false)
    }
}
