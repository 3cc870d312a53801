package fr.solnenor.ecole

import androidx.compose.runtime.DisposableEffectResult

// Appelle hush quand l'effet est libéré.
class StoryQuizOnDispose(private val hush: () -> Unit) : DisposableEffectResult {
    /**
     * Compose calls this when the effect leaves composition or its keys change.
     */
    override fun dispose() = hush()
}
