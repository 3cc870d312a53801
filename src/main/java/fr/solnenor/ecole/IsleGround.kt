package fr.solnenor.ecole

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.toArgb

/**
 * Fond de carte pré-rendu (sol) pour la vue haute.
 * Les îles non déverrouillées sont voilées.
 * Reconstruit uniquement si l'ensemble des îles déverrouillées change.
 */
object IsleGround {

    var image: ImageBitmap? = null
        private set
    private var madeFor: Set<String> = emptySet()

    /** Désactivé, prepare() ne fait rien. */
    var enabled = true

    fun prepare(ctx: Context, map: IsleMap, isOpen: (Isle) -> Boolean = { it.open }) {
        val deverrouillees = map.isles.filter(isOpen).map { it.id }.toSet()
        // Skips the rebuild when the image already matches this unlocked set. While disabled, the
        // previous image is kept as is.
        if ((image != null && deverrouillees == madeFor) || !enabled) return
        val tiles = mapOf(
            '~' to "eau", 's' to "sable", 'g' to "herbe",
            '=' to "quai", 'c' to "chemin", 'f' to "brume",
        ).mapValues { IsleArt.get(ctx, it.value)?.asAndroidBitmap() }
        val b = Bitmap.createBitmap(map.w * IsleMap.TILE, map.h * IsleMap.TILE, Bitmap.Config.ARGB_8888)
        val c = Canvas(b)
        // Îles fermées dans la carte mais déverrouillées : la brume qui les entoure devient de l'eau
        val verr = map.isles.filter { !it.open && it.id in deverrouillees }
        for (y in 0 until map.h) for (x in 0 until map.w) {
            var ch = map.groundAt(x, y)
            if (ch == 'f') for (i in verr) {
                // Fog within one tile of an unlocked isle becomes water; for x0=3, x1=5 that is
                // columns 2 to 6.
                if (x in i.x0 - 1..i.x1 + 1 && y in i.y0 - 1..i.y1 + 1) { ch = '~'; break }
            }
            // A character with no art, or art that failed to load, leaves its tile transparent.
            tiles[ch]?.let { c.drawBitmap(it, (x * IsleMap.TILE).toFloat(), (y * IsleMap.TILE).toFloat(), null) }
        }
        // Voile sur les îles encore verrouillées
        val pi = Paint().apply { color = VEIL.toArgb() }
        // Drawn after the ground so the veil covers it. Bounds are inclusive, so x0=2, x1=4 spans
        // pixels 64 to 160.
        for (i in map.isles) {
            if (i.id !in deverrouillees) {
                c.drawRect(
                    (i.x0 * IsleMap.TILE).toFloat(), (i.y0 * IsleMap.TILE).toFloat(),
                    ((i.x1 + 1) * IsleMap.TILE).toFloat(), ((i.y1 + 1) * IsleMap.TILE).toFloat(), pi
                )
            }
        }
        image = b.asImageBitmap()
        madeFor = deverrouillees
    }

    /**
     * Forces the next prepare() to rebuild.
     */
    fun reset() { image = null; madeFor = emptySet() }
}
