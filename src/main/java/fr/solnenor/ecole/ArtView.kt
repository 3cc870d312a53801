/*
 * Keeps pinch zoom and pan as Compose state; zoomBy applies gestures to it, and toArt undoes that
 * transform to map screen points into the 1280×960 drawing space.
 */
package fr.solnenor.ecole

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.unit.IntSize

/** État de vue : zoom (pincement) et déplacement. */
class ArtView {
    var scale by mutableFloatStateOf(1f)   // 1x (vue entière) .. 6x
    var tx by mutableFloatStateOf(0f)
    var ty by mutableFloatStateOf(0f)
    val zoomed get() = scale > 1.02f

    fun reset() { scale = 1f; tx = 0f; ty = 0f }

    fun zoomBy(zoom: Float, pan: Offset, centroid: Offset, size: IntSize) {
        val newScale = (scale * zoom).coerceIn(1f, 6f)
        val cx = centroid.x - size.width / 2f
        val cy = centroid.y - size.height / 2f
        // Keeps the point under the centroid fixed: its offset from the view center scales by
        // newScale/scale, then the gesture pan is added.
        var ntx = cx - (cx - tx) * (newScale / scale) + pan.x
        var nty = cy - (cy - ty) * (newScale / scale) + pan.y
        // Pan limit: at 2x on a 1000-wide view mx is 500, so the scaled content's edges never come
        // inside the view.
        val mx = size.width * (newScale - 1) / 2f
        val my = size.height * (newScale - 1) / 2f
        ntx = ntx.coerceIn(-mx, mx)
        nty = nty.coerceIn(-my, my)
        scale = newScale; tx = ntx; ty = nty
    }

    /** Écran → coordonnées de la toile (1280×960, espace dessin). */
    fun toArt(p: Offset, size: IntSize): Offset {
        val cx = size.width / 2f
        val cy = size.height / 2f
        val ax = (p.x - cx - tx) / scale + cx
        val ay = (p.y - cy - ty) / scale + cy
        return Offset(ax / size.width * 1280f, ay / size.height * 960f)
    }
}
