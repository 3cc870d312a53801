package fr.solnenor.ecole

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.speech.RecognitionListener
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import java.text.Normalizer
import kotlin.math.abs
import kotlin.math.roundToInt

// ─────────────────────────────────────────────────────────────────────────────
//  L'ORACLE — comparer ce que l'enfant DIT à ce qui était ÉCRIT.
//
//  La reconnaissance vocale vient d'Android ; ici on décide quels mots ont
//  été lus et lesquels marquer.
// ─────────────────────────────────────────────────────────────────────────────
object Fluence {

    interface Voice {
        /** Écoute en continu : [onText] reçoit les mots entendus (cumulés),
         *  [onFail] un message si l'écoute échoue. */
        fun start(onText: (String) -> Unit, onFail: (String) -> Unit)
        fun stop()
    }

    /** Branchée sur l'oreille Android ; null si l'appareil n'en a pas. */
    var voice: (Context) -> Voice? = { ctx ->
        if (SpeechRecognizer.isRecognitionAvailable(ctx)) AndroidVoice(ctx) else null
    }

    /** Objectif de mots selon l'âge de l'enfant. */
    fun goal(kid: Kid): Int = if (kid.young) 70 else 120

    /** Textes de lecture du niveau donné, découpés en mots : on ajoute des
     *  paragraphes entiers jusqu'à atteindre le plafond, et on ne garde que
     *  les textes d'au moins la moitié de ce plafond. */
    fun texts(ctx: Context, kid: Kid, level: String): List<ReadText> {
        // Cap in words. Paragraphs are added whole, so a text can pass the cap: with 55 words and
        // a 20-word paragraph next, a young reader gets 75 words.
        val min = if (kid.young) 60 else 120
        return Stories.all(ctx)
            .filter { it.kind == "lecture" && it.level == level }
            .map { st ->
                val words = mutableListOf<String>()
                for (p in st.paragraphs) {
                    // The check runs before adding, so the last paragraph may overshoot the cap.
                    if (words.size >= min) break
                    words += p.split(Regex("\\s+")).filter { it.isNotBlank() }
                }
                ReadText("read-${st.id}", st.title, words, st.emoji)
            }
            .filter { it.words.size >= min / 2 }
    }

    data class ReadText(val id: String, val title: String, val words: List<String>, val emoji: String = "📖")

    // ── Normalisation : la forme sous laquelle on compare les mots ──

    private val NUMBERS = mapOf(
        "0" to "zero", "1" to "un", "2" to "deux", "3" to "trois", "4" to "quatre",
        "5" to "cinq", "6" to "six", "7" to "sept", "8" to "huit", "9" to "neuf",
        "10" to "dix", "11" to "onze", "12" to "douze", "13" to "treize",
        "14" to "quatorze", "15" to "quinze", "16" to "seize", "20" to "vingt",
        "30" to "trente", "100" to "cent", "1er" to "premier",
    )

    fun key(w: String): String {
        /**
         * Only surrounding punctuation is trimmed; inner apostrophes and hyphens are removed
         * further down.
         */
        val t = w.lowercase().trim().trim { it in ",.!?;:«»\"…()" }
        /**
         * Numbers are looked up before accents are stripped, so "2" heard and "deux" written
         * compare equal.
         */
        NUMBERS[t]?.let { return it }
        /**
         * NFD splits accented letters into base letter plus combining mark, and the marks are
         * dropped: "élève" becomes "eleve".
         */
        val f = Normalizer.normalize(t, Normalizer.Form.NFD).replace("\\p{M}+".toRegex(), "")
        /**
         * "l'école" becomes "lecole". A token made only of punctuation becomes empty and is never
         * matched.
         */
        return f.filter { it.isLetterOrDigit() }
    }

    /** Mots égaux, ou mots d'au moins 5 lettres ne différant que d'une
     *  lettre : insérée, supprimée ou substituée. */
    private fun close(a: String, b: String): Boolean {
        if (a == b) return true
        // Short words must match exactly. A length gap over 1 cannot be a single edit.
        if (a.length < 5 || b.length < 5 || abs(a.length - b.length) > 1) return false
        var i = 0; var j = 0; var diffs = 0
        while (i < a.length && j < b.length) {
            if (a[i] == b[j]) { i++; j++; continue }
            // On a mismatch, skip a letter in the longer word, or in both words if they are the
            // same length.
            if (++diffs > 1) return false
            when {
                a.length > b.length -> i++
                a.length < b.length -> j++
                else -> { i++; j++ }
            }
        }
        // Leftover tail letters count as the edit: "maisons" against "maison" ends with one letter
        // left, so it is accepted.
        return diffs + (a.length - i) + (b.length - j) <= 1
    }

    /**
     * pos is just past the last matched word. missed() only covers words before it, so words not
     * yet reached are not counted as missed.
     */
    class Alignment(val read: BooleanArray, val pos: Int) {
        val count get() = read.count { it }
        fun missed() = (0 until pos).filter { !read[it] }
    }

    /** Aligne ce qu'il a dit sur ce qui était écrit, mot à mot, fenêtre de 4 :
     *  les mots sautés sont laissés non lus sans arrêter l'alignement. */
    fun align(expected: List<String>, heard: String): Alignment {
        val keys = expected.map { key(it) }
        val read = BooleanArray(expected.size)
        var pos = 0
        // Empty keys (punctuation) count as read once the cursor passes them.
        fun skipBlank() { while (pos < keys.size && keys[pos].isEmpty()) read[pos++] = true }
        for (w in heard.split(Regex("\\s+")).map { key(it) }.filter { it.isNotEmpty() }) {
            skipBlank()
            if (pos >= keys.size) break
            // A heard word can jump up to 3 written words ahead. Heard words that match nothing
            // leave pos where it was.
            val hit = (pos until minOf(pos + 4, keys.size))
                .firstOrNull { keys[it].isNotEmpty() && close(keys[it], w) }
            if (hit != null) { read[hit] = true; pos = hit + 1 }
        }
        // Trailing punctuation after the last match is marked read only if something advanced the
        // cursor.
        if (pos > 0) skipBlank()
        // Covers empty keys jumped over by the window, which skipBlank never visited.
        for (i in keys.indices) if (keys[i].isEmpty() && i < pos) read[i] = true
        return Alignment(read, pos)
    }

    /** Mots justes par minute, la durée comptant au moins 10 secondes. */
    fun wpm(correct: Int, seconds: Int): Int =
        if (seconds <= 0) 0 else (correct * 60f / seconds.coerceAtLeast(10)).roundToInt()

    // ── L'oreille d'Android ──

    private class AndroidVoice(private val ctx: Context) : Voice {
        private var rec: SpeechRecognizer? = null
        private var running = false
        // Text of finished recognition sessions. The current session's partial text is appended to
        // it.
        private var done = ""
        private var onText: (String) -> Unit = {}
        private var onFail: (String) -> Unit = {}

        override fun start(onText: (String) -> Unit, onFail: (String) -> Unit) {
            this.onText = onText; this.onFail = onFail
            // Clear previous text so a new start does not carry over an earlier reading.
            running = true; done = ""
            rec = SpeechRecognizer.createSpeechRecognizer(ctx).apply {
                setRecognitionListener(listener)
            }
            listen()
        }

        private fun listen() {
            val i = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).apply {
                putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                    RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
                putExtra(RecognizerIntent.EXTRA_LANGUAGE, "fr-FR")
                putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true)
                // Hors-ligne de préférence.
                putExtra(RecognizerIntent.EXTRA_PREFER_OFFLINE, true)
                // Une PAUSE n'est pas un arrêt : on écoute jusqu'à quatre
                // secondes de silence avant de clore.
                putExtra("android.speech.extras.SPEECH_INPUT_COMPLETE_SILENCE_LENGTH_MILLIS", 4000L)
                putExtra("android.speech.extras.SPEECH_INPUT_POSSIBLY_COMPLETE_SILENCE_LENGTH_MILLIS", 4000L)
            }
            // A failing start is reported through onFail instead of throwing.
            try { rec?.startListening(i) } catch (e: Throwable) {
                onFail("La tablette n'a pas pu écouter.")
            }
        }

        // First candidate, or "" when there are no results.
        private fun best(b: Bundle?) =
            b?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)?.firstOrNull() ?: ""

        private val listener = object : RecognitionListener {
            override fun onResults(b: Bundle?) {
                done = "$done ${best(b)}".trim()
                // Restarting after every result keeps listening continuous across sessions.
                if (running) { onText(done); listen() }      // session suivante suit
            }
            override fun onPartialResults(b: Bundle?) {
                if (running) onText("$done ${best(b)}".trim())
            }
            override fun onError(error: Int) {
                // Once stopped, errors neither restart listening nor report.
                if (!running) return
                when (error) {
                    // rien compris, silence ou moteur occupé — on réécoute
                    SpeechRecognizer.ERROR_NO_MATCH,
                    SpeechRecognizer.ERROR_SPEECH_TIMEOUT,
                    SpeechRecognizer.ERROR_RECOGNIZER_BUSY -> listen()
                    // A permission error stops retrying, because listening again cannot succeed.
                    SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS -> {
                        running = false
                        onFail("Il faut autoriser le micro.")
                    }
                    else -> { running = false; onFail("La tablette n'arrive pas à suivre la voix ici (erreur $error).") }
                }
            }
            override fun onReadyForSpeech(params: Bundle?) = Unit
            override fun onBeginningOfSpeech() = Unit
            override fun onRmsChanged(rmsdB: Float) = Unit
            override fun onBufferReceived(buffer: ByteArray?) = Unit
            override fun onEndOfSpeech() = Unit
            override fun onEvent(eventType: Int, extras: Bundle?) = Unit
        }

        override fun stop() {
            // Cleared first so late callbacks neither report text nor restart listening.
            running = false
            try { rec?.cancel(); rec?.destroy() } catch (e: Throwable) { /* déjà mort */ }
            rec = null
        }
    }
}
