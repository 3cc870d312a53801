/*
 * Speaks a dictation text aloud, preferring a bundled audio file whose name Dictation.fileOf
 * derives from the text and otherwise using text-to-speech. The asset listing is read once at
 * construction, so files added later are not seen. Each call to say begins with stop, so only one
 * player or utterance runs at a time. After release, texts without a recording are no longer
 * spoken.
 */
package fr.solnenor.ecole

import android.content.Context
import android.media.MediaPlayer
import android.speech.tts.TextToSpeech
import java.util.Locale

/**
 * Lit le français des dictées. Priorité aux enregistrements présents dans
 * assets/dictee_audio/ ; à défaut le TTS du téléphone.
 */
class DictationPlayer(private val ctx: Context) {
    private var tts: TextToSpeech? = null
    private var mp: MediaPlayer? = null
    /**
     * A missing folder lists as null and becomes an empty set, so every text then goes to
     * text-to-speech.
     */
    private val recorded: Set<String> = ctx.assets.list("dictee_audio")?.toSet() ?: emptySet()

    init {
        tts = Voices.open(ctx) { e -> if (e != null) Voices.pick(e, Locale.FRANCE) }
    }

    fun hasRecording(text: String): Boolean = Dictation.fileOf(text) in recorded

    fun say(text: String, slow: Boolean) {
        stop()
        val f = Dictation.fileOf(text)
        if (f in recorded) {
            try {
                val fd = ctx.assets.openFd("dictee_audio/$f")
                mp = MediaPlayer().apply {
                    setDataSource(fd.fileDescriptor, fd.startOffset, fd.length)
                    fd.close()
                    setOnPreparedListener { p ->
                        try {
                            // Slow mode plays at 0.72x; if the speed change throws, playback still
                            // starts at normal speed.
                            p.playbackParams = p.playbackParams.setSpeed(if (slow) 0.72f else 1f)
                        } catch (_: Throwable) {}
                        p.start()
                    }
                    // Clears mp only if it still refers to this player, so a newer player from a
                    // later say is kept.
                    setOnCompletionListener { it.release(); if (mp === it) mp = null }
                    prepareAsync()
                }
            } catch (_: Throwable) { /* lecture muette plutôt qu'un crash */ }
            // Returns even after a failed open, so a text that has a recording never falls back to
            // text-to-speech.
            return
        }
        // Does nothing while tts is null.
        tts?.apply {
            // QUEUE_FLUSH drops any speech still queued.
            setSpeechRate(if (slow) 0.6f else 0.85f)
            speak(text, TextToSpeech.QUEUE_FLUSH, null, "dictee")
        }
    }

    fun stop() {
        runCatching { mp?.release() }
        mp = null
        runCatching { tts?.stop() }
    }

    fun release() {
        stop()
        runCatching { tts?.shutdown() }
        tts = null
    }
}
