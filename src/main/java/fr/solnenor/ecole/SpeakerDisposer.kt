package fr.solnenor.ecole

import android.speech.tts.TextToSpeech
import androidx.compose.runtime.DisposableEffectResult

/** Petit wrapper pour disposer/stopper le moteur vocal via DisposableEffect. */
private class SpeakerDisposer(private val tts: Array<TextToSpeech?>) : DisposableEffectResult {
    /**
     * Stops speech before shutdown. Slot 0 is read when dispose runs, and a null slot is skipped.
     */
    override fun dispose() { tts[0]?.stop(); tts[0]?.shutdown() }
}
