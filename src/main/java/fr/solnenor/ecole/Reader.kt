package fr.solnenor.ecole

import android.content.Context
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.util.Locale

/**
 * Lecture à voix haute d'une histoire.
 *  • avec story.audio : un fichier audio, lu par un MediaPlayer — l'horloge
 *    audio pilote `current`, qui surligne le paragraphe en cours ;
 *  • sinon : la voix du téléphone (TextToSpeech), titre en tête.
 */
class Reader(ctx: Context, private val story: Story, slow: Boolean) {
    /** La lecture par fichier a déjà démarré : sinon on repart du début */
    private var started = false
    /** Index du paragraphe en cours de lecture, -1 = aucun */
    var current by mutableIntStateOf(-1)
    /** Lecture en cours ? */
    var playing by mutableStateOf(false)
    /** Avancement 0→1 (lecture par fichier) */
    var progress by mutableFloatStateOf(0f)
    /** Une version audio enregistrée est disponible */
    val recorded get() = player != null
    /** L'histoire a un fichier audio, mais il n'est pas disponible */
    val waiting get() = story.audio != null && player == null
    /** Mini-histoire sans audio : aucune lecture */
    val silent get() = story.kind == "heros" && story.audio == null
    /** Les passages de l'histoire, dans l'ordre */
    val scenes: List<String> get() = story.paragraphs
    /** L'histoire a été lue jusqu'au bout */
    private var ended = false

    /**
     * Built only when story.audio is set and StoryCache.file returns a file; any failure while
     * preparing leaves it null, which makes `waiting` true.
     */
    private var player: MediaPlayer? = story.audio?.let {
        StoryCache.file(ctx, it, true)?.let { f ->
            var mp: MediaPlayer? = null
            try {
                MediaPlayer().also { mp = it }.apply {
                    setAudioAttributes(
                        AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_MEDIA)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build())
                    setDataSource(f.path)
                    prepare()   // fichier local
                    // Resetting started here makes the next play() without an index seek back to 0
                    // instead of restarting at the end.
                    setOnCompletionListener { playing = false; started = false; current = -1; progress = 1f; ended = true }
                }
            } catch (_: Throwable) {
                try { mp?.release() } catch (_: Throwable) {}
                null
            }
        }
    }

    /** La voix du téléphone démarre : rien ne peut encore être lu */
    var preparing by mutableStateOf(player == null && story.audio == null && story.kind != "heros")

    // pas de fichier audio → voix du téléphone
    private val tts: TextToSpeech? = if (player == null && story.audio == null && story.kind != "heros") Voices.open(ctx) { s ->
        preparing = false
        if (s != null) { Voices.pick(s, Locale.FRANCE); s.setSpeechRate(if (slow) 0.85f else 0.95f) }
    }?.also { t ->
        t.setOnUtteranceProgressListener(object : UtteranceProgressListener() {
            // Utterance ids are paragraph indexes as text; "titre" does not parse, so current
            // keeps its value while the title is spoken.
            override fun onStart(id: String) { current = id.toIntOrNull() ?: current }
            override fun onDone(id: String) {
                // Only the end of the last paragraph stops playback; earlier onDone calls leave
                // playing true.
                if (id.toIntOrNull() == story.paragraphs.lastIndex) { playing = false; current = -1; ended = true }
            }
            @Deprecated("") override fun onError(id: String) { playing = false }
        })
    } else null

    /** Lance (ou relance) la lecture, depuis un paragraphe donné si fourni */
    fun play(from: Int? = null) {
        ended = false
        val p = player
        if (p != null) {
            try {
                when {
                    // Paragraph 0 always seeks to 0, whatever starts[0] holds.
                    from != null -> p.seekTo(if (from > 0) story.starts[from] else 0)
                    // With no index, a paused file resumes where it stopped; only a first or
                    // finished play restarts at 0.
                    !started -> p.seekTo(0)
                }
                p.start(); started = true; playing = true
                if (from != null) current = from
            } catch (_: Throwable) {}
            return
        }
        val t = tts ?: return
        val start = from ?: current.coerceAtLeast(0)
        playing = true
        // Clears the queue so paragraphs queued below are not added after the ones still pending.
        t.stop()
        // The title is read only when starting from the first paragraph.
        if (start == 0) t.speak(story.title, TextToSpeech.QUEUE_ADD, null, "titre")
        story.paragraphs.forEachIndexed { i, p ->
            if (i >= start) t.speak(p, TextToSpeech.QUEUE_ADD, null, i.toString())
        }
    }

    fun toggle() { if (playing) pause() else play() }

    /** Passage en cours ; après la fin, le dernier */
    private fun at(): Int = if (current >= 0) current else if (ended) story.paragraphs.lastIndex else -1

    /** Lit le passage suivant et rend son index ; null s'il n'y en a plus */
    fun next(): Int? {
        val n = at() + 1
        if (n > story.paragraphs.lastIndex) return null
        current = n; play(n)
        return n
    }

    /** Relit le passage précédent (le premier au plus) */
    fun previous() {
        val n = (at() - 1).coerceAtLeast(0)
        current = n; play(n)
    }

    /** Le premier passage, pour reprendre l'histoire au début ; null si on y est déjà */
    fun skipTitle(): Int? = if (at() > 0) 0 else null

    fun pause() {
        try { player?.pause() } catch (_: Throwable) {}
        tts?.stop()
        playing = false
    }

    /** Lit la position audio et avance le surlignage */
    fun tick() {
        val p = player ?: return
        try {
            val ms = p.currentPosition
            // 120 ms lead: at 4880 ms a paragraph starting at 5000 is already highlighted. Before
            // the first start, indexOfLast gives -1.
            current = story.starts.indexOfLast { it <= ms + 120 }
            progress = if (p.duration > 0) ms.toFloat() / p.duration else 0f
        } catch (_: Throwable) {}
    }

    fun release() {
        try { player?.release() } catch (_: Throwable) {}
        // Cleared so recorded turns false and later pause/tick calls skip the released player.
        player = null
        try { tts?.stop(); tts?.shutdown() } catch (_: Throwable) {}
    }
}
