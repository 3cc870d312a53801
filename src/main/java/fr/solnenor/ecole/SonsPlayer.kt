package fr.solnenor.ecole

import android.content.Context
import android.media.MediaPlayer

/**
 * La lecture des Sons : joue, via MediaPlayer, les fichiers prérendus de
 * assets/sons_audio. `said` garde la liste des textes demandés.
 */
class SonsPlayer(private val ctx: Context) {
    /**
     * Listed once at construction; a null listing means nothing is ever played.
     */
    private val recorded: Set<String> =
        (ctx.assets.list(Sons.DIR) ?: emptyArray()).toSet()
    private var mp: MediaPlayer? = null
    private var queue = ArrayDeque<String>()
    private var done: (() -> Unit)? = null
    val said = mutableListOf<String>()

    /** Vrai si le texte a son fichier audio prérendu. */
    fun has(text: String): Boolean = Dictation.fileOf(text) in recorded

    /** Joue les textes bout à bout, puis appelle `then`. Annule ce qui jouait.
     *  Un fichier absent ou illisible passe son tour. */
    fun say(vararg texts: String, then: (() -> Unit)? = null) {
        stop()
        queue = ArrayDeque(texts.toList())
        this.done = then
        next()
    }

    private fun next() {
        val t = queue.removeFirstOrNull() ?: run {
            // done is cleared before it runs, so it runs once and a say() made from inside it
            // keeps its own callback.
            val d = done; done = null; d?.invoke(); return
        }
        // Every text is logged, even when its file is skipped.
        said.add(t)
        val f = Dictation.fileOf(t)
        // En mode test instantané, rien n'est joué.
        if (f !in recorded || SonsTest.instant) { next(); return }
        runCatching {
            val afd = ctx.assets.openFd("${Sons.DIR}/$f")
            val player = MediaPlayer()
            player.setDataSource(afd.fileDescriptor, afd.startOffset, afd.length)
            afd.close()
            player.setOnPreparedListener { it.start() }
            player.setOnCompletionListener {
                // Clear mp only if it is still this player, not one started by a later say().
                it.release(); if (mp === it) mp = null; next()
            }
            player.setOnErrorListener { it, _, _ ->
                it.release(); if (mp === it) mp = null; next(); true
            }
            player.prepareAsync()
            mp = player
        }.onFailure { next() }
    }

    fun stop() {
        runCatching { mp?.release() }
        mp = null
        queue.clear()
        done = null
    }
}
