package fr.solnenor.ecole

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.sin
import kotlin.random.Random

/**
 * Le moteur de peinture : un calque transparent [width]×[height] (l'espace dessin 1280×960) où les
 * doigts peignent. Chaque geste est une action gardée : annuler rejoue les actions restantes.
 * Le trait d'un coloriage ([lines]) reste au-dessus de la peinture ; le pot et « dedans » s'y arrêtent.
 */
class PaintEngine(val width: Int = ART_W, val height: Int = ART_H) {
    /** Le calque peint, transparent là où rien n'est peint. */
    val paint: Bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)

    /** Le trait noir du coloriage, fond transparent ; null sur une feuille blanche. */
    var lines: Bitmap? = null
        private set
    private var walls: BooleanArray? = null
    /** Numéro de zone de chaque pixel entre les traits (-1 sur le trait), calculé au premier « dedans ». */
    private var zones: IntArray? = null
    /** Les derniers masques de zone servis : une zone garde le sien tant qu'on y peint. */
    private val masks = object : LinkedHashMap<Int, Bitmap>(4, 0.75f, true) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<Int, Bitmap>?) = size > 3
    }

    /** Peinture reprise d'un dessin déjà commencé : elle reste sous les actions. */
    private var base: Bitmap? = null

    /** Couleur de la feuille (ARGB). */
    var paper by mutableIntStateOf(ART_PAPERS[0])

    // Réglages du prochain geste.
    var tool = ArtTool.MARKER
    var color = ART_COLORS[1]
    var size = 14f
    var inside = false
    var sym = 0
    var stamp = ART_STAMPS[0]

    private class Action(
        val tool: ArtTool, val color: Int, val size: Float, val sym: Int, val stamp: String,
        val seed: Int, val zone: Int,
    ) {
        val points = mutableListOf<Offset>()
        var lastStamp: Offset? = null
    }

    private val done = ArrayList<Action>()
    private val undone = ArrayList<Action>()
    private var live: Action? = null
    private val scratch by lazy { Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888) }

    /** Actions en place sur la feuille (annuler en retire une). */
    var actions by mutableIntStateOf(0)
        private set

    /** Change à chaque action finie, annulée, refaite ou effacée. */
    var version by mutableIntStateOf(0)
        private set

    /** Change à chaque point peint : la toile se redessine. */
    var frame by mutableIntStateOf(0)
        private set

    val canUndo get() = actions > 0
    // Lit [version] : qui affiche « refaire » se met à jour quand la pile change.
    val canRedo get() = version >= 0 && undone.isNotEmpty()

    /** Un geste en cours (doigt posé). */
    val drawing get() = live != null

    /** Le coloriage à colorier : le blanc devient transparent, l'encre reste. */
    fun setLines(src: Bitmap?) {
        zones = null
        masks.clear()
        if (src == null) { lines = null; walls = null; frame++; return }
        val s = if (src.width == width && src.height == height) src else Bitmap.createScaledBitmap(src, width, height, true)
        val px = IntArray(width * height)
        s.getPixels(px, 0, width, 0, 0, width, height)
        val w = BooleanArray(px.size)
        for (i in px.indices) {
            val c = px[i]
            val l = ((c shr 16 and 255) * 299 + (c shr 8 and 255) * 587 + (c and 255) * 114) / 1000
            val ink = (255 - l) * (c ushr 24) / 255
            px[i] = ink shl 24
            w[i] = ink > 128
        }
        lines = Bitmap.createBitmap(px, width, height, Bitmap.Config.ARGB_8888)
        walls = w
        frame++
    }

    /** Reprend la peinture d'un dessin enregistré. */
    fun load(layer: Bitmap) {
        base = Bitmap.createScaledBitmap(layer, width, height, true).copy(Bitmap.Config.ARGB_8888, false)
        redraw()
    }

    fun begin(p: Offset) {
        val a = Action(tool, color, size, sym, stamp, Random.nextInt(), if (inside && tool != ArtTool.FILL) zoneAt(p) else -1)
        live = a
        a.points.add(p)
        if (a.tool == ArtTool.FILL) fill(a) else step(a, 0)
        frame++
    }

    fun move(p: Offset) {
        val a = live ?: return
        // Le pot ne peint qu'au toucher ; un point trop proche du dernier n'ajoute rien.
        if (a.tool == ArtTool.FILL || hypot(p.x - a.points.last().x, p.y - a.points.last().y) < 1.5f) return
        a.points.add(p)
        step(a, a.points.lastIndex)
        frame++
    }

    fun end() {
        val a = live ?: return
        live = null
        done.add(a)
        undone.clear()
        actions = done.size
        version++
    }

    /** Le geste en cours est abandonné (un deuxième doigt : on zoome). */
    fun cancel() {
        if (live == null) return
        live = null
        redraw()
    }

    fun undo() {
        if (done.isEmpty()) return
        undone.add(done.removeAt(done.lastIndex))
        redraw()
        actions = done.size
        version++
    }

    fun redo() {
        if (undone.isEmpty()) return
        val a = undone.removeAt(undone.lastIndex)
        replay(a)
        done.add(a)
        actions = done.size
        version++
        frame++
    }

    /** Feuille vierge : plus rien à annuler ni à refaire. */
    fun clear() {
        live = null
        done.clear()
        undone.clear()
        base = null
        paint.eraseColor(0)
        actions = 0
        version++
        frame++
    }

    /** L'œuvre entière : la feuille, la peinture puis le trait du coloriage. */
    fun render(): Bitmap {
        val out = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val c = Canvas(out)
        c.drawColor(paper)
        c.drawBitmap(paint, 0f, 0f, null)
        lines?.let { c.drawBitmap(it, 0f, 0f, null) }
        return out
    }

    private fun redraw() {
        paint.eraseColor(0)
        base?.let { Canvas(paint).drawBitmap(it, 0f, 0f, null) }
        done.forEach { replay(it) }
        frame++
    }

    private fun replay(a: Action) {
        a.lastStamp = null
        if (a.tool == ArtTool.FILL) fill(a) else a.points.indices.forEach { step(a, it) }
    }

    /** Les copies d'un point : 1, ou [sym] tournées autour du centre (mandala). */
    private fun copies(a: Action, p: Offset): List<Offset> {
        if (a.sym < 2) return listOf(p)
        val cx = width / 2f
        val cy = height / 2f
        return (0 until a.sym).map { k ->
            val t = 2 * PI * k / a.sym
            val dx = p.x - cx
            val dy = p.y - cy
            Offset((cx + dx * cos(t) - dy * sin(t)).toFloat(), (cy + dx * sin(t) + dy * cos(t)).toFloat())
        }
    }

    private fun brush(a: Action, i: Int): Paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeCap = Paint.Cap.ROUND
        strokeJoin = Paint.Join.ROUND
        color = if (a.tool == ArtTool.RAINBOW) android.graphics.Color.HSVToColor(floatArrayOf((i * 4f) % 360f, 0.85f, 1f)) else a.color
        strokeWidth = when (a.tool) {
            ArtTool.PENCIL -> max(2f, a.size * 0.5f)
            ArtTool.BRUSH -> a.size * 1.4f
            ArtTool.ERASER -> a.size * 1.5f
            else -> a.size
        }
        alpha = when (a.tool) {
            ArtTool.PENCIL -> 230
            ArtTool.BRUSH -> 200
            ArtTool.CHALK -> 150
            else -> 255
        }
    }

    /** Peint le point [i] du geste (relié au précédent). */
    private fun step(a: Action, i: Int) {
        val clip = if (a.zone >= 0) maskFor(a.zone) else null
        val target = if (clip != null) scratch.also { it.eraseColor(0) } else paint
        val c = Canvas(target)
        val q = a.points[i]
        val p = if (i == 0) q else a.points[i - 1]
        val b = brush(a, i)
        // La gomme efface directement ; dans une zone, elle est découpée puis retirée du calque.
        if (a.tool == ArtTool.ERASER && clip == null) b.xfermode = PorterDuffXfermode(PorterDuff.Mode.CLEAR)
        val rnd = Random(a.seed * 31 + i)
        when (a.tool) {
            ArtTool.SPRAY, ArtTool.GLITTER -> copies(a, q).forEach { o ->
                val dot = Paint(Paint.ANTI_ALIAS_FLAG)
                repeat(if (a.tool == ArtTool.SPRAY) 14 else 8) {
                    val r = a.size * 1.2f * rnd.nextFloat()
                    val t = rnd.nextFloat() * 2 * PI
                    dot.color = if (a.tool == ArtTool.GLITTER) ART_COLORS[rnd.nextInt(ART_COLORS.size)] else a.color
                    c.drawCircle(o.x + (r * cos(t)).toFloat(), o.y + (r * sin(t)).toFloat(), if (a.tool == ArtTool.GLITTER) 3f else 1.8f, dot)
                }
            }
            ArtTool.STAMP -> {
                // Un tampon tous les deux diamètres le long du trait.
                val gap = a.size * 2 + 40f
                val last = a.lastStamp
                if (last == null || hypot(q.x - last.x, q.y - last.y) >= gap) {
                    a.lastStamp = q
                    val t = Paint(Paint.ANTI_ALIAS_FLAG).apply { textSize = gap; textAlign = Paint.Align.CENTER }
                    copies(a, q).forEach { o -> c.drawText(a.stamp, o.x, o.y + gap / 3, t) }
                }
            }
            else -> copies(a, p).zip(copies(a, q)).forEach { (o1, o2) ->
                if (i == 0) {
                    b.style = Paint.Style.FILL
                    c.drawCircle(o2.x, o2.y, b.strokeWidth / 2, b)
                } else c.drawLine(o1.x, o1.y, o2.x, o2.y, b)
            }
        }
        if (clip != null) {
            c.drawBitmap(clip, 0f, 0f, Paint().apply { xfermode = PorterDuffXfermode(PorterDuff.Mode.DST_IN) })
            val onto = Paint().apply { if (a.tool == ArtTool.ERASER) xfermode = PorterDuffXfermode(PorterDuff.Mode.DST_OUT) }
            Canvas(paint).drawBitmap(scratch, 0f, 0f, onto)
        }
    }

    /** Le pot : la zone de même couleur autour du point, arrêtée par le trait. */
    private fun fill(a: Action) {
        val px = IntArray(width * height)
        paint.getPixels(px, 0, width, 0, 0, width, height)
        val zone = region(a.points[0], px) ?: return
        for (i in px.indices) if (zone[i]) px[i] = a.color
        paint.setPixels(px, 0, width, 0, 0, width, height)
    }

    /** La zone entre les traits qui contient [p] ; -1 hors coloriage ou sur le trait. */
    private fun zoneAt(p: Offset): Int {
        val wl = walls ?: return -1
        val x = p.x.toInt()
        val y = p.y.toInt()
        if (x !in 0 until width || y !in 0 until height) return -1
        val z = zones ?: IntArray(wl.size) { -1 }.also { z ->
            // Chaque morceau de feuille entre les traits reçoit son numéro, par diffusion.
            val stack = IntArray(z.size)
            var next = 0
            for (s in z.indices) if (z[s] < 0 && !wl[s]) {
                var top = 0
                z[s] = next
                stack[top++] = s
                while (top > 0) {
                    val i = stack[--top]
                    val col = i % width
                    for (j in intArrayOf(if (col > 0) i - 1 else -1, if (col < width - 1) i + 1 else -1, i - width, i + width)) {
                        if (j < 0 || j >= z.size || z[j] >= 0 || wl[j]) continue
                        z[j] = next
                        stack[top++] = j
                    }
                }
                next++
            }
            zones = z
        }
        return z[y * width + x]
    }

    /** Le masque opaque d'une zone. */
    private fun maskFor(zone: Int): Bitmap = masks.getOrPut(zone) {
        val z = zones!!
        Bitmap.createBitmap(IntArray(z.size) { if (z[it] == zone) -0x1000000 else 0 }, width, height, Bitmap.Config.ARGB_8888)
    }

    /** Remplissage par diffusion depuis [p] : pas à travers le trait, et (si [same]) sur la même couleur. */
    private fun region(p: Offset, same: IntArray?): BooleanArray? {
        val x0 = p.x.toInt()
        val y0 = p.y.toInt()
        if (x0 !in 0 until width || y0 !in 0 until height) return null
        val wl = walls
        val start = y0 * width + x0
        if (wl != null && wl[start]) return null
        val target = same?.get(start)
        val out = BooleanArray(width * height)
        val stack = IntArray(width * height)
        var top = 0
        out[start] = true
        stack[top++] = start
        while (top > 0) {
            val i = stack[--top]
            val x = i % width
            for (j in intArrayOf(if (x > 0) i - 1 else -1, if (x < width - 1) i + 1 else -1, i - width, i + width)) {
                if (j < 0 || j >= out.size || out[j]) continue
                if (wl != null && wl[j]) continue
                if (same != null && same[j] != target) continue
                out[j] = true
                stack[top++] = j
            }
        }
        return out
    }
}
