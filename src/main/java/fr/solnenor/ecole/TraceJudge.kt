/*
 * Samples a model bitmap once into sparse ink sample indices and a coarse grid of cells lying
 * within tol of model ink, then judges painted 1280×960 pages against them. Coverage counts every
 * model sample that is opaque on the page, while neatness counts only page pixels that became
 * opaque since the previous judge call, using before as that previous page. Calling reset clears
 * before, so the next call treats all ink as new. The companion helpers render normalized stroke
 * points or a centred letter outline into 1280×960 masks.
 */
package fr.solnenor.ecole

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Rect
import androidx.compose.ui.geometry.Offset

/**
 * Évalue un tracé sur une page 1280×960 par rapport à un modèle. Seuls les pixels nouvellement
 * dessinés comptent pour la justesse.
 */
class TraceJudge(model: Bitmap, private val tol: Float) {
  /**
   * Every sixth model pixel in each axis with alpha above 100, stored as y * 1280 + x, a
   * 1280-pixel stride matching the page array read in judge.
   */
  private val ink = ArrayList<Int>()
  private val cell = 8
  /**
   * 160 cells across and 120 down, plus one each.
   */
  private val gw = 1280 / cell + 1
  private val gh = 960 / cell + 1
  /**
   * Indexed as cellX + cellY * gw; true when the cell lies within tol of a sampled model pixel's
   * cell.
   */
  private val near = BooleanArray(gw * gh)
  /**
   * Null means no earlier page is known.
   */
  private var before: IntArray? = null

  /** Rayon de voisinage, en cellules. */
  private val reach = (tol / cell).toInt() + 1

  val inkCount get() = ink.size

  init {
    val row = IntArray(model.width)
    val w = model.width
    val h = model.height
    for (y in 0 until h) {
      model.getPixels(row, 0, w, 0, y, w, 1)
      for (x in 0 until w) {
        if (row[x].ushr(24) > 100) {
          if (x % 6 == 0 && y % 6 == 0) ink.add(y * 1280 + x)
          // Only every fourth ink pixel spreads its neighbourhood, which keeps setup cost down.
          if (x % 4 == 0 && y % 4 == 0) {
            val cxx = x / cell
            val cyy = y / cell
            // Example with tol 20: reach is 3, and offset (2, 1) gives hypot(16, 8) ≈ 17.9, which
            // is marked. Offset (3, 0) gives 24, which is not marked.
            for (dx in -reach..reach)
              for (dy in -reach..reach) {
                val nx = cxx + dx
                val ny = cyy + dy
                if (nx in 0 until gw &&
                  ny in 0 until gh &&
                  Math.hypot((dx * cell).toDouble(), (dy * cell).toDouble()).toFloat() <= tol
                )
                  near[nx + ny * gw] = true
              }
          }
        }
      }
    }
  }

  /** Oublie l'état précédent de la page. */
  fun reset() {
    before = null
  }

  /**
   * Note un tracé : `coverage` (encre du modèle recouverte), `neat` (nouveau dessin proche du
   * modèle), `inked` (du nouveau dessin depuis l'appel précédent).
   */
  fun judge(paint: Bitmap): Triple<Float, Float, Boolean> {
    // The paint bitmap must be at least 1280×960, or getPixels fails.
    val px = IntArray(1280 * 960)
    paint.getPixels(px, 0, 1280, 0, 0, 1280, 960)
    val prev = before
    var covered = 0
    for (i in ink) if (px[i].ushr(24) > 40) covered++
    var drawn = 0
    var onInk = 0
    val step = 6
    for (y in 0 until 960 step step)
      for (x in 0 until 1280 step step) {
        val i = y * 1280 + x
        // A pixel counts as drawn when its alpha is above 40 now and, if there was a previous
        // page, was not above 40 then.
        if (px[i].ushr(24) > 40 && (prev == null || prev[i].ushr(24) <= 40)) {
          drawn++
          if (near[x / cell + (y / cell) * gw]) onInk++
        }
      }
    // Stored so the next call measures only ink added after this one.
    before = px
    // With nothing newly drawn, neat is 1 and inked is false. Coverage still counts all ink on the
    // page, old or new.
    return Triple(
      if (ink.isEmpty()) 0f else covered.toFloat() / ink.size,
      if (drawn == 0) 1f else onInk.toFloat() / drawn,
      drawn > 0,
    )
  }

  companion object {
    /** Épaissit un tracé (points normalisés) en un masque noir sur la page pour le jugement. */
    fun pathMask(points: List<Offset>, w: Float): Bitmap {
      val bmp = Bitmap.createBitmap(1280, 960, Bitmap.Config.ARGB_8888)
      val c = Canvas(bmp)
      val paint =
        Paint(Paint.ANTI_ALIAS_FLAG).apply {
          style = Paint.Style.STROKE
          strokeWidth = w
          strokeCap = Paint.Cap.ROUND
          strokeJoin = Paint.Join.ROUND
          color = 0xFF000000.toInt()
        }
      // Points are normalized, so x is scaled by 1280 and y by 960.
      c.drawPath(androidPath(points), paint)
      return bmp
    }

    fun androidPath(points: List<Offset>): Path {
      val p = Path()
      points.forEachIndexed { i, o ->
        if (i == 0) p.moveTo(o.x * 1280, o.y * 960) else p.lineTo(o.x * 1280, o.y * 960)
      }
      return p
    }

    /**
     * Starts from the paint Tracing.layout sizes for the page, enlarges it by 1.15 and recentres
     * the outline itself.
     */
    fun letterPath(ctx: Context, text: String): Path {
      val (paint, _, _) = Tracing.layout(Tracing.typeface(ctx), text, 1280, 960)
      paint.textSize *= 1.15f
      val w = paint.measureText(text)
      val bounds = Rect()
      paint.getTextBounds(text, 0, text.length, bounds)
      // Bounds are relative to the baseline. For example, top -300 and bottom 0 give a baseline of
      // 630, so the glyphs span 330 to 630, centred on 480.
      val baselineFixed = 960 / 2f - (bounds.top + bounds.bottom) / 2f
      val path = Path()
      paint.getTextPath(text, 0, text.length, (1280 - w) / 2f, baselineFixed, path)
      return path
    }

    fun fillMask(path: Path): Bitmap {
      val bmp = Bitmap.createBitmap(1280, 960, Bitmap.Config.ARGB_8888)
      Canvas(bmp)
        .drawPath(
          path,
          Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = 0xFF000000.toInt()
          },
        )
      return bmp
    }
  }
}
