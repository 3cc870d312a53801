/*
 * Effect cleanup that unpins the video's file from VideoCache when the effect leaves composition.
 */
package fr.solnenor.ecole

import androidx.compose.runtime.DisposableEffectResult

class CinePlayerDispose(val video: CineVideo) : DisposableEffectResult {
    override fun dispose() {
        VideoCache.unpin(listOf(video.file))
    }
}
