package fr.solnenor.ecole

import android.graphics.Bitmap
import androidx.compose.ui.geometry.Offset
import kotlin.math.cos
import kotlin.math.roundToInt
import kotlin.math.sin

/**
 * Juge de tracé : squelette échantillonné (tous les ~8 px sur un plan 1280×960),
 * découpé en segments ; un point est couvert si le trait passe au point même ou
 * sur un anneau de rayon 0,5·[radius] ou [radius] autour de lui (alpha > 40).
 * Scores GLOBAL et PAR SEGMENT.
 */
class SymJudge(path: List<Offset>, private val radius: Float) {

    companion object {
        private fun hitAt(bitmap: Bitmap, x: Float, y: Float): Boolean {
            val px = x.roundToInt(); val py = y.roundToInt()
            // Alpha is the top byte of the ARGB pixel; points outside the bitmap never count as
            // covered.
            return px in 0 until bitmap.width && py in 0 until bitmap.height &&
                   (bitmap.getPixel(px, py) ushr 24) > 40
        }
    }

    /** Hit-test RING : sonde le centre puis 8 rayons × 2 anneaux —
     * 17 lectures d'alpha au plus. */
    private fun hit(paint: Bitmap, o: Offset): Boolean {
        // The centre is read first, then the inner ring, so most covered points need only one
        // read.
        if (hitAt(paint, o.x, o.y)) return true
        for (anneau in listOf(0.5f, 1f))
            for (r in ring) if (hitAt(paint, o.x + r.x * radius * anneau, o.y + r.y * radius * anneau)) return true
        return false
    }

    private val ring = (0 until 8).map {
        val a = it * Math.PI / 4; Offset(cos(a).toFloat(), sin(a).toFloat())
    }

    /** Échantillons par segment, en coordonnées 1280×960. */
    private val samples: List<List<Offset>> = (0 until (path.size - 1).coerceAtLeast(0)).map { i ->
        val p1 = path[i]; val p2 = path[i + 1]
        // Path points are normalized and scaled to the 1280×960 plane; a path with fewer than 2
        // points gives no segments.
        val a = Offset(p1.x * 1280f, p1.y * 960f)
        val b = Offset(p2.x * 1280f, p2.y * 960f)
        // One sample about every 8 px, with at least 1 step; a 100 px segment gives 12 steps and
        // 13 points, both ends included.
        val steps = ((b - a).getDistance() / 8f).toInt().coerceAtLeast(1)
        (0..steps).map { t -> a + (b - a) * (t.toFloat() / steps) }
    }

    private val covered: List<BooleanArray> = samples.map { BooleanArray(it.size) }

    /** Relève le tracé ACTUEL sur le calque ; renvoie le TOTAL global. */
    fun judge(paint: Bitmap): Float {
        // Every call overwrites all coverage, so results never accumulate across calls.
        samples.forEachIndexed { s, pts -> pts.forEachIndexed { i, p -> covered[s][i] = hit(paint, p) } }
        return total()
    }

    fun reset() { covered.forEach { it.fill(false) } }

    fun total(): Float {
        val n = covered.sumOf { it.size }
        // With no samples the score is 0 instead of a division by zero.
        if (n == 0) return 0f
        return covered.sumOf { it.count { c -> c } }.toFloat() / n
    }

    fun segment(k: Int): Float {
        val c = covered[k]
        return if (c.isEmpty()) 0f else c.count { it }.toFloat() / c.size
    }

    val segments: Int get() = samples.size

    /**
     * Valide si GLOBAL ≥ [need] ET chaque segment ≥ [segNeed] (0,75 par défaut).
     */
    fun passes(need: Float, segNeed: Float = 0.75f): Boolean =
        total() >= need && (0 until segments).all { segment(it) >= segNeed }

    /**
     * Couloirs des segments encore MANQUANTS (au moins 2 points consécutifs),
     * en coordonnées NORMALISÉES.
     */
    fun missing(): List<List<Offset>> {
        val out = mutableListOf<List<Offset>>()
        samples.forEachIndexed { s, pts ->
            var run = mutableListOf<Offset>()
            pts.forEachIndexed { i, p ->
                if (!covered[s][i]) run.add(Offset(p.x / 1280, p.y / 960))
                else { if (run.size >= 2) out.add(run); run = mutableListOf() }
            }
            if (run.size >= 2) out.add(run)
        }
        return out
    }
}
