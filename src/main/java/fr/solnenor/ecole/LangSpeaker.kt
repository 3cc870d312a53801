package fr.solnenor.ecole

import android.content.Context
import android.media.MediaPlayer
import android.speech.tts.TextToSpeech
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.runtime.mutableStateMapOf
import java.security.MessageDigest
import java.util.Locale

/**
 * Dit un mot en anglais / portugais.
 *
 * D'abord un enregistrement livré avec l'app s'il existe, sinon la voix **synthétique** du
 * téléphone, ouverte et choisie via [Voices].
 */
class LangSpeaker(private val ctx: Context) {
    /** Le moteur a fini de s'ouvrir : [available] dit alors pour CHAQUE langue si elle est disponible. */
    val ready: MutableState<Boolean> = mutableStateOf(false)
    /**
     * Only "en" and "pt" are ever filled in. If the engine fails to open, both stay absent.
     */
    val available: SnapshotStateMap<String, Boolean> = mutableStateMapOf()

    /** Les enregistrements livrés avec l'app (nommés par [fileOf]). */
    private val recorded: Set<String> =
        runCatching { ctx.assets.list(DIR)?.toSet() }.getOrNull() ?: emptySet()
    private var player: MediaPlayer? = null

    private var tts: TextToSpeech? = Voices.open(ctx) { engine ->
        if (engine != null) for (code in listOf("en", "pt"))
            // Country and variant matches rank above LANG_AVAILABLE, so they also count as
            // available.
            available[code] = runCatching {
                (tts?.isLanguageAvailable(code.locale()) ?: TextToSpeech.LANG_NOT_SUPPORTED) >= TextToSpeech.LANG_AVAILABLE
            }.getOrDefault(false)
        // This is set even when the engine failed, so callers waiting on it never hang.
        ready.value = true
    }

    /**
     * Any code other than "pt" is spoken in British English.
     */
    private fun String.locale(): Locale = if (this == "pt") Locale("pt", "PT") else Locale.UK

    /** On peut parler si une voix est là, OU si le mot a été enregistré d'avance. */
    fun hasRecording(spec: String): Boolean = fileOf(spec) in recorded
    /**
     * A spec without "|" uses the whole spec as the language key.
     */
    fun canSay(spec: String): Boolean = hasRecording(spec) || available[spec.substringBefore("|")] == true
    fun speak(spec: String) {
        val lang = spec.substringBefore("|")
        val file = fileOf(spec)
        // L'enregistrement d'abord : un geste, à tous les coups pareil.
        if (file in recorded) {
            runCatching { tts?.stop() } // ne pas parler par-dessus une voix de téléphone
            // If the asset fails to open or play, this falls through to the synthetic voice.
            if (runCatching {
                    // The previous player is released first, so only one recording holds resources
                    // at a time.
                    player?.release()
                    player = ctx.assets.openFd("$DIR/$file").use { fd ->
                        MediaPlayer().apply {
                            setDataSource(fd.fileDescriptor, fd.startOffset, fd.length)
                            prepare()
                            start()
                        }
                    }
                }.isSuccess) return
        }

        tts?.runCatching {
            Voices.pick(this, lang.locale())
            setSpeechRate(0.85f) // un peu moins vite
            // QUEUE_FLUSH cuts off any word still being spoken.
            speak(spec.substringAfter("|"), TextToSpeech.QUEUE_FLUSH, null, "mot")
        }
    }

    fun release() {
        runCatching { tts?.stop(); tts?.shutdown() }
        runCatching { player?.release() }
        player = null
    }

    companion object {
        /** Les voix enregistrées d'avance vivent ici, dans les assets, nommées par leur CONTENU. */
        const val DIR = "lang_audio"

        /** Le nom du fichier pour une phrase ([spec] = la langue, puis la phrase, séparées par un « | »). */
        fun fileOf(spec: String): String {
            val lang = spec.substringBefore("|")
            // The hash covers the whole spec, language included, and keeps the first 12 hex
            // characters, giving "en_" + 12 hex + ".ogg".
            val hash = MessageDigest.getInstance("SHA-1").digest(spec.toByteArray(Charsets.UTF_8))
                .joinToString("") { "%02x".format(it) }.take(12)
            return "${lang}_$hash.ogg"
        }
    }
}
