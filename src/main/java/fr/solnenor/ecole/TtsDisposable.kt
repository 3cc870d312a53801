package fr.solnenor.ecole

import android.speech.tts.TextToSpeech

import androidx.compose.runtime.DisposableEffectResult

/** Arrête puis libère la synthèse vocale à la sortie de l'écran. */
internal class TtsDisposable(private val tts: Array<TextToSpeech?>) : DisposableEffectResult {
    override fun dispose() {
        // Reads the slot at dispose time, so an engine stored after creation is still stopped and
        // released. stop runs before shutdown to cut any speech in progress.
        tts[0]?.stop()
        tts[0]?.shutdown()
    }
}
