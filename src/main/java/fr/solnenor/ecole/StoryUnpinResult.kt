package fr.solnenor.ecole

import androidx.compose.runtime.DisposableEffectResult

/** Désépingle les fichiers de l'histoire quand l'écran quitte la composition. */
class StoryUnpinResult(private val story: Story) : DisposableEffectResult {
    /**
     * Unpins the same names StoryCache.pin computed from this story.
     */
    override fun dispose() { StoryCache.unpin(story) }
}
