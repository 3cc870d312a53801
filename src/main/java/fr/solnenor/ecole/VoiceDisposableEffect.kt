package fr.solnenor.ecole

import androidx.compose.runtime.DisposableEffectResult

// À la sortie de l'écran, coupe la voix encore en cours.
class VoiceDisposableEffect(private val voices: Array<Fluence.Voice?>) :
    DisposableEffectResult {
    /**
     * Reads slot 0 only at dispose, so a voice set later still stops.
     */
    override fun dispose() { voices[0]?.stop() }
}
