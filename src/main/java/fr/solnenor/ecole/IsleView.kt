package fr.solnenor.ecole

import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import kotlin.math.max
import kotlin.math.roundToInt

/** État partagé de la vue des îles : caméra, taille de case et relevés de dessin. */
object IsleView {
    val labelSet = HashSet<String>()
    val spriteSet = HashSet<String>()
    var labels: Set<String> = emptySet(); var sprites: Set<String> = emptySet()
    var labelsOut = 0; var groundDraws = 0; var tilesDrawn = 0; var carryOverlaps = false
    var carryLift = -1; var tilePx = 64; var view = IntSize.Zero; var cam = IntOffset.Zero
    var game: IsleGame? = null

    private fun axis(tile: Int, p: Float, mapCount: Int, viewPx: Int): Int {
        val mapPx = mapCount * tile
        // For a map smaller than the view, the negative offset centres it. A 600 px map in an 800
        // px view gives -100.
        if (mapPx <= viewPx) return (mapPx - viewPx) / 2
        // Otherwise the kid is centred, clamped to 0..mapPx−viewPx so nothing beyond the edge
        // shows.
        return (p * tile - viewPx / 2f).roundToInt().coerceIn(0, mapPx - viewPx)
    }

/** Caméra centrée sur le kid, mais jamais au-delà du bord ; une carte plus petite que la vue est centrée. */
    fun camera(px: Float, py: Float, mapW: Int, mapH: Int, tile: Int, vw: Int, vh: Int) =
        IntOffset(axis(tile, px, mapW, vw), axis(tile, py, mapH, vh))

    /** Taille d'une case selon l'appareil, arrondie à un multiple de 32 (au moins 32). */
    fun tileFor(px48: Float) = (max(1, (px48 / 32f).roundToInt()) * 32)
}
