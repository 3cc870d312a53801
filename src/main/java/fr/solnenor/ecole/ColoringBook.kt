/*
 * Serves coloring pages from app assets. pages parses index.json once and caches the list, which
 * page and themes then query. lines and thumb decode images on each call and return null on any
 * failure, and lines always hands back a 1280×960 ARGB_8888 bitmap.
 */
package fr.solnenor.ecole

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import org.json.JSONArray

/**
 * Banque de coloriages : métadonnées dans assets/coloriages/index.json,
 * et chargement à la demande des images (assets/coloriages/<id>.webp ou .png,
 * miniatures dans assets/coloriages/mini/).
 */
object ColoringBook {

    @Volatile
    private var cached: List<ColoringPage>? = null

    fun pages(ctx: Context): List<ColoringPage> {
        cached?.let { return it }
        // Any read or parse failure gives an empty list, and that empty list is cached too, so it
        // is never retried.
        val list = runCatching {
            val arr = JSONArray(
                ctx.assets.open("coloriages/index.json").bufferedReader().use { it.readText() }
            )
            (0 until arr.length()).map { i ->
                val o = arr.getJSONObject(i)
                ColoringPage(o.getString("id"), o.getString("title"), o.getString("theme"))
            }
        }.getOrElse { emptyList() }
        cached = list
        return list
    }

    fun page(ctx: Context, id: String): ColoringPage? = pages(ctx).firstOrNull { it.id == id }

    /**
     * Themes keep first-appearance order, e.g. pages with themes a, b, a give [a, b].
     */
    fun themes(ctx: Context): List<String> = pages(ctx).map { it.theme }.distinct()

    // ── Chargement d'une planche (WebP si présent, sinon PNG) ──
    fun lines(ctx: Context, id: String): Bitmap? = runCatching {
        val present = ctx.assets.list("coloriages")
        // WebP wins when both exist; a null listing falls back to PNG.
        val ext = if (present != null && "$id.webp" in present) ".webp" else ".png"
        // A null decode makes the whole call return null.
        val raw = ctx.assets.open("coloriages/$id$ext")
            .use { BitmapFactory.decodeStream(it) } ?: return@runCatching null
        // Other sizes are stretched to fill the frame without keeping aspect ratio, e.g. 800×800
        // becomes 1280×960.
        if (raw.width != 1280 || raw.height != 960 ||
            raw.config != Bitmap.Config.ARGB_8888
        ) {
            // Mise à l'échelle vers le format dessin 1280×960 en ARGB_8888.
            val scaled = Bitmap.createBitmap(1280, 960, Bitmap.Config.ARGB_8888)
            Canvas(scaled).drawBitmap(
                raw, null, Rect(0, 0, 1280, 960), Paint(Paint.FILTER_BITMAP_FLAG)
            )
            scaled
        } else {
            raw
        }
    }.getOrNull()

    // ── Miniature du menu ──
    fun thumb(ctx: Context, id: String): Bitmap? = runCatching {
        // Thumbnails are read only as WebP; a missing file gives null.
        ctx.assets.open("coloriages/mini/$id.webp").use { BitmapFactory.decodeStream(it) }
    }.getOrNull()
}
