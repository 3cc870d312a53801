package fr.solnenor.ecole

import android.content.Context
import android.media.MediaPlayer

/**
 * Lecture des mots via les enregistrements maison rangés dans
 * `assets/bright_audio/`.
 *
 * Le set de fichiers est lu UNE fois (filesIn) : pas de re-scan des assets à
 * chaque appel. Seuls les mots ayant un fichier présent jouent ; pour les
 * autres, c'est à l'appelant de se rabattre sur le TTS.
 */
class BrightAudio(
    private val ctx: Context,
    // Cache des fichiers disponibles : `has()` peut être appelé souvent, et les
    // assets packagés ne changent pas au runtime.
    private val recorded: Set<String> = filesIn(ctx)
) {
    private var player: MediaPlayer? = null

    /** Le mot a-t-il un enregistrement maison ? (sinon : laisser le TTS prendre). */
    fun has(word: String): Boolean = fileOf(word) in recorded

    /** Joue l'enregistrement maison si le mot est couvert ; no-op sinon. */
    fun play(word: String) {
        val file = fileOf(word)
        if (file !in recorded) return
        runCatching {
            // Release the previous player first so only one word plays at a time and its native
            // resources are freed.
            player?.release()
            // Assets are packed inside the APK, so the start offset and length pick out this
            // file's slice.
            player = ctx.assets.openFd("$DIR/$file").use { fd ->
                MediaPlayer().apply {
                    setDataSource(fd.fileDescriptor, fd.startOffset, fd.length)
                    prepare()
                    start()
                }
            }
        }
    }

    fun release() {
        runCatching { player?.release() }
        player = null
    }

    companion object {
        const val DIR = "bright_audio"

        /** Nom de fichier attendu pour un mot : `en_<slug>.ogg`. */
        fun fileOf(word: String): String {
            // Example: "Don't stop!" becomes "dont_stop", giving en_dont_stop.ogg. Accented
            // letters turn into underscores.
            val slug = word.trim().lowercase().replace("'", "").replace("’", "")
                .replace(Regex("[^a-z0-9]+"), "_").trim('_')
            return "en_$slug.ogg"
        }

        /**
         * If listing fails, the set is empty, so has() is false for every word and callers fall
         * back to TTS.
         */
        fun filesIn(ctx: Context): Set<String> = runCatching {
            ctx.assets.list(DIR)?.filter { it.endsWith(".ogg") }?.toSet()
        }.getOrNull().orEmpty()
    }
}
