/*
 * Loads drawing lessons from assets, where index.json lists each lesson's id, title and step
 * strings, and each lesson folder holds numbered step images and a thumbnail. The parsed list is
 * cached after the first call, including the empty list produced by a read or parse failure, so a
 * bad index is not retried while the process lives. The image loaders return null instead of
 * throwing.
 */
package fr.solnenor.ecole

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import org.json.JSONArray

/** Accès aux leçons pré-rendues (assets/dessin_guide/), avec cache mémoire. */
object DrawGuide {
    /**
     * Volatile so other threads see the stored list; two concurrent first calls may both parse,
     * and the last write wins.
     */
    @Volatile private var cached: List<DrawLesson>? = null

    fun lessons(ctx: Context): List<DrawLesson> {
        cached?.let { return it }
        // One malformed entry or missing field discards every lesson, not only the bad one.
        val l = try {
            val txt = ctx.assets.open("dessin_guide/index.json")
                .bufferedReader(Charsets.UTF_8).use { it.readText() }
            val arr = JSONArray(txt)
            (0 until arr.length()).map { i ->
                val o = arr.getJSONObject(i)
                val st = o.getJSONArray("steps")
                DrawLesson(
                    id = o.getString("id"),
                    title = o.getString("title"),
                    steps = (0 until st.length()).map { st.getString(it) },
                )
            }
        } catch (_: Throwable) { emptyList() }
        cached = l
        return l
    }

    /**
     * Linear search; with duplicate ids the first match wins, and an unknown id gives null.
     */
    fun lesson(ctx: Context, id: String): DrawLesson? = lessons(ctx).find { it.id == id }

    /** Étape k en 1280×960 (mise à l'échelle si l'asset n'est pas à cette taille). */
    fun step(ctx: Context, id: String, k: Int): Bitmap? = try {
        val src = ctx.assets.open("dessin_guide/$id/$k.png").use { BitmapFactory.decodeStream(it) }
        src?.let {
            // Other sizes are stretched to fill 1280×960 without keeping the aspect ratio, so a
            // 640×640 image comes out wider than tall.
            if (it.width == 1280 && it.height == 960) it
            else Bitmap.createBitmap(1280, 960, Bitmap.Config.ARGB_8888).also { dst ->
                Canvas(dst).drawBitmap(
                    it, null, Rect(0, 0, 1280, 960),
                    Paint(Paint.FILTER_BITMAP_FLAG)
                )
            }
        }
    } catch (_: Throwable) { null }

    /**
     * Returned at its decoded size, with no rescaling.
     */
    fun thumb(ctx: Context, id: String): Bitmap? = try {
        ctx.assets.open("dessin_guide/$id/mini.webp").use { BitmapFactory.decodeStream(it) }
    } catch (_: Throwable) { null }
}
