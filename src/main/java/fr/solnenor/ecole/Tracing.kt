/*
 * Supplies the letters and words to trace, loads a handwriting typeface once, and draws centred
 * text into mask bitmaps. It also scores user strokes against the mask's ink points. The usual
 * order is typeface, then mask, ink, score and finally stars. Scoring bridges gaps between stroke
 * points with dense, then buckets both point sets into grids of cell size tol, so each proximity
 * test checks only nine cells.
 */
package fr.solnenor.ecole

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.Typeface
import androidx.compose.ui.geometry.Offset

/** Lettres et mots à tracer, mise en page du modèle et notation du tracé. */
object Tracing {
  val LETTERS = "abcdefghijklmnopqrstuvwxyz".map { it.toString() }

  val WORDS = listOf("le", "la", "un", "papa", "maman", "chat", "lune", "école", "dessin")
  val ITEMS = LETTERS + WORDS

  /**
   * Concurrent first calls may each load the font; whichever assigns last is kept.
   */
  @Volatile private var face: Typeface? = null

  fun typeface(ctx: Context): Typeface =
    face ?: try {
        Typeface.createFromAsset(ctx.assets, "fonts/PlaywriteFRModerne.ttf")
      } catch (t: Throwable) {
        Typeface.SERIF
      }
      .also { face = it }

  /** (p,x,y) d'un mot : taille fixée à la hauteur, rétrécie seulement s'il est trop large. */
  fun layout(tf: Typeface, text: String, w: Int, h: Int): Triple<Paint, Float, Float> {
    val p =
      Paint(Paint.ANTI_ALIAS_FLAG).apply {
        typeface = tf
        textSize = h * 0.62f
      }
    val tw = p.measureText(text)
    // Example with w 1280 and h 960: the size is 595.2 and the width limit 1100.8. A measured
    // width of 1400 scales the size by about 0.786.
    if (tw > w * 0.86f) p.textSize *= w * 0.86f / tw
    val b = Rect().also { p.getTextBounds(text, 0, text.length, it) }
    // x centres the measured width. y places the baseline so the glyph bounds are centred
    // vertically.
    return Triple(p, (w - p.measureText(text)) / 2f, h / 2f - (b.top + b.bottom) / 2f)
  }

  fun mask(tf: Typeface, text: String, w: Int, h: Int): Bitmap {
    // createBitmap rejects zero sizes.
    val bmp = Bitmap.createBitmap(w.coerceAtLeast(1), h.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
    val (p, x, y) = layout(tf, text, w, h)
    p.color = 0xFF000000.toInt()
    Canvas(bmp).drawText(text, x, y, p)
    return bmp
  }

  /** Points d'encre du masque, en pixels (pas = espacement de l'échantillonnage). */
  fun ink(mask: Bitmap, step: Int = 3): List<Offset> {
    val out = ArrayList<Offset>()
    val row = IntArray(mask.width)
    // Rows and columns are sampled every step pixels, keeping those with alpha above 100.
    for (y in 0 until mask.height step step) {
      mask.getPixels(row, 0, mask.width, 0, y, mask.width, 1)
      for (x in 0 until mask.width step step) if (row[x].ushr(24) > 100) out.add(Offset(x.toFloat(), y.toFloat()))
    }
    return out
  }

  /**
   * Adds n - 1 evenly spaced points inside each segment, with n = floor(length / 3). A segment of
   * 10 gets points at 1/3 and 2/3, while segments shorter than 6 get none. Each stroke starts
   * fresh, so no points join separate strokes.
   */
  fun dense(strokes: List<List<Offset>>): List<Offset> {
    val out = ArrayList<Offset>()
    for (s in strokes) s.forEachIndexed { i, p ->
      if (i > 0) {
        val d = (p - s[i - 1]).getDistance()
        val n = (d / 3f).toInt()
        for (k in 1 until n) out.add(s[i - 1] + (p - s[i - 1]) * (k / n.toFloat()))
      }
      out.add(p)
    }
    return out
  }

  /**
   * Couverture de l'encre du modèle par le tracé, et justesse (part du tracé proche du modèle).
   */
  fun score(ink: List<Offset>, strokes: List<List<Offset>>, tol: Float): Pair<Float, Float> {
    val d = dense(strokes)
    // An empty model or an empty trace scores 0 on both ratios.
    if (ink.isEmpty() || d.isEmpty()) return 0f to 0f
    val gT = grid(tol, d)
    val gI = grid(tol, ink)
    val covered = ink.count { near(tol, gT, it) } / ink.size.toFloat()
    val onModel = d.count { near(tol, gI, it) } / d.size.toFloat()
    return covered to onModel
  }

  private fun grid(tol: Float, l: List<Offset>): Map<Pair<Int, Int>, List<Offset>> {
    val m = LinkedHashMap<Pair<Int, Int>, MutableList<Offset>>()
    for (e in l) m.getOrPut((e.x / tol).toInt() to (e.y / tol).toInt()) { mutableListOf() }.add(e)
    return m
  }

  private fun near(tol: Float, m: Map<Pair<Int, Int>, List<Offset>>, l: Offset): Boolean {
    val cx = (l.x / tol).toInt()
    val cy = (l.y / tol).toInt()
    // With cells of size tol, any point within tol of l lies in its own cell or one of the eight
    // around it.
    for (dx in -1..1) for (dy in -1..1) m[cx + dx to cy + dy]?.let { if (it.any { e -> (e - l).getDistance() <= tol }) return true }
    return false
  }

  /** Étoiles méritées : il faut avoir DESSINÉ ET que le tracé colle au modèle. */
  fun stars(covered: Float, onModel: Float): Int = when {
    // Both ratios must reach a tier. For example, covered 0.9 with onModel 0.7 misses the first
    // two tiers and earns 1 star.
    covered >= 0.85f && onModel >= 0.85f -> 3
    covered >= 0.75f && onModel >= 0.75f -> 2
    covered >= 0.60f && onModel >= 0.65f -> 1
    else -> 0
  }
}
