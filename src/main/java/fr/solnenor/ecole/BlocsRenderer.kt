package fr.solnenor.ecole

// STAND-IN. OpenGL does not run on this host, so the course's GL surface and its renderer are
// not rebuilt: this plain stand-in draws the course on a Compose Canvas, seen from behind the
// player (flat-shaded boxes, far to near), and the screen advances the game on a timer instead of
// the GL frame callback. The game's own logic (BlocsGame, BlocsWorld, Course…) runs unchanged.

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import kotlin.jvm.internal.Ref

/** Dessine un [BlocsGame] (et le compagnon qui suit, s'il y en a un) dans un DrawScope. */
class BlocsRenderer(private val game: BlocsGame, private val buddy: BuddyFollower?, private val me: Color) {
    private var scope: DrawScope? = null
    private var cam = Vec3()

    /** Couleur d'un bloc : les [BlockKind] par ordinal, puis le joueur et le compagnon. */
    private fun color(i: Int): Color = when (i) {
        PLAYER -> me
        BUDDY -> Color(0xFFFFC94D)
        GATE -> Color(0xFFB0B8C8)
        else -> when (BlockKind.entries.getOrNull(i)) {
            BlockKind.GRASS -> Color(0xFF5DBB4A); BlockKind.DIRT -> Color(0xFF8A5A34)
            BlockKind.STONE -> Color(0xFF9A9CA6); BlockKind.SAND -> Color(0xFFE6CF8B)
            BlockKind.ICE -> Color(0xFFBFE8F5); BlockKind.CHECK -> Color(0xFF3D8BFF)
            BlockKind.GOAL -> Color(0xFFFFD23F); BlockKind.WOOD -> Color(0xFFA0703C)
            BlockKind.LEAF -> Color(0xFF2E8B3A); BlockKind.CLOUD -> Color.White
            BlockKind.FLAG -> Color(0xFFE5383B); null -> Color.Magenta
        }
    }

    /** Projection depuis la caméra, derrière le joueur ; null derrière l'écran. */
    private fun project(x: Float, y: Float, z: Float, w: Float, h: Float): Offset? {
        val dz = z - cam.z
        if (dz < 0.4f) return null
        val f = h * 0.9f
        return Offset(w / 2 + (x - cam.x) / dz * f, h * 0.42f + (cam.y - y) / dz * f)
    }

    private fun quad(a: Vec3, b: Vec3, c: Vec3, d: Vec3, col: Color, w: Float, h: Float) {
        val s = scope ?: return
        val p = listOf(a, b, c, d).map { project(it.x, it.y, it.z, w, h) ?: return }
        val path = Path().apply { moveTo(p[0].x, p[0].y); for (q in p.drop(1)) lineTo(q.x, q.y); close() }
        s.drawPath(path, col)
    }

    /** Une boîte (x, y, z)–(x+sx, y+sy, z+sz) : face avant, dessus et côtés visibles. */
    fun drawBlocFace(index: Int, offset: Float, widthRef: Ref.FloatRef, heightRef: Ref.FloatRef,
                     x: Float, y: Float, z: Float, sizeX: Float, sizeY: Float, sizeZ: Float, alpha: Float) {
        val w = widthRef.element; val h = heightRef.element
        val base = color(index).copy(alpha = alpha)
        val y0 = y + offset; val y1 = y0 + sizeY; val x1 = x + sizeX; val z1 = z + sizeZ
        fun shade(k: Float) = Color(base.red * k, base.green * k, base.blue * k, base.alpha)
        if (cam.x < x) quad(Vec3(x, y0, z), Vec3(x, y0, z1), Vec3(x, y1, z1), Vec3(x, y1, z), shade(0.75f), w, h)
        if (cam.x > x1) quad(Vec3(x1, y0, z), Vec3(x1, y0, z1), Vec3(x1, y1, z1), Vec3(x1, y1, z), shade(0.75f), w, h)
        if (cam.y > y1) quad(Vec3(x, y1, z), Vec3(x1, y1, z), Vec3(x1, y1, z1), Vec3(x, y1, z1), base, w, h)
        quad(Vec3(x, y0, z), Vec3(x1, y0, z), Vec3(x1, y1, z), Vec3(x, y1, z), shade(0.85f), w, h)
    }

    /** Un bloc d'une case à [vec], agrandi de [scale] autour de son centre. */
    fun drawBloc(index: Int, vec: Vec3, widthRef: Ref.FloatRef, heightRef: Ref.FloatRef, scale: Float) {
        val m = (1f - scale) / 2
        drawBlocFace(index, 0f, widthRef, heightRef, vec.x + m, vec.y + m, vec.z + m, scale, scale, scale, 1f)
    }

    /** L'ombre ronde du joueur, posée à [y]. */
    fun drawShadow(x: Float, y: Float, z: Float, widthRef: Ref.FloatRef, heightRef: Ref.FloatRef) {
        val s = scope ?: return
        val a = project(x - 0.35f, y, z, widthRef.element, heightRef.element) ?: return
        val b = project(x + 0.35f, y, z, widthRef.element, heightRef.element) ?: return
        val r = (b.x - a.x) / 2
        s.drawOval(Color.Black.copy(alpha = 0.25f), Offset(a.x, a.y - r * 0.3f), Size(2 * r, r * 0.6f))
    }

    /** Une image : on range les blocs proches de la caméra du plus loin au plus près, puis on les dessine. */
    fun draw(s: DrawScope) {
        val w = game.world
        scope = s
        val wRef = Ref.FloatRef().apply { element = s.size.width }
        val hRef = Ref.FloatRef().apply { element = s.size.height }
        cam = Vec3(w.pos.x + 0.0f, w.pos.y + 3.2f, w.pos.z - 6f)
        s.drawRect(Color(0xFF9FD8F7), size = s.size)
        val calls = ArrayList<Triple<Float, Int, () -> Unit>>()
        val near = (cam.z + 0.5f)..(cam.z + 34f)
        fun depth(x: Float, y: Float, z: Float) = (z - cam.z) + kotlin.math.abs(x - cam.x) * 0.01f + kotlin.math.abs(y - cam.y) * 0.001f
        for ((k, kind) in w.course.solids.entries + w.course.decor.entries) {
            val v = Vec3(Course.kx(k).toFloat(), Course.ky(k).toFloat(), Course.kz(k).toFloat())
            if (v.z !in near) continue
            calls += Triple(depth(v.x + 0.5f, v.y, v.z), 0, BlocsRendererDrawBlocLambda(this, kind.ordinal, v, wRef, hRef,
                if (kind == BlockKind.FLAG) 0.8f else 1f))
        }
        for (mo in w.course.movers) calls += Triple(depth(mo.pos.x, mo.pos.y, mo.pos.z), 0,
            BlocsRendererDrawBlocFaceLambda(this, mo.kind.ordinal, 0f, wRef, hRef, mo.pos.x, mo.pos.y, mo.pos.z,
                mo.w.toFloat(), mo.h.toFloat(), mo.d.toFloat(), 1f))
        for (g in w.course.gates) if (!g.open) for (c in g.cells) calls += Triple(depth(c.x0, c.y0, c.z0), 0,
            BlocsRendererDrawBlocFaceLambda(this, GATE, 0f, wRef, hRef, c.x0 + 0.1f, c.y0, c.z0 + 0.3f, 0.8f, 1f, 0.4f, 0.8f))
        calls += Triple(depth(w.pos.x, w.pos.y, w.pos.z) + 0.02f, 1, BlocsRendererShadowLambda(this, w.pos.x, w.pos.y, w.pos.z, wRef, hRef))
        calls += Triple(depth(w.pos.x, w.pos.y, w.pos.z), 2, BlocsRendererDrawBlocFaceLambda(this, PLAYER, 0f, wRef, hRef,
            w.pos.x - BlocsWorld.HW, w.pos.y, w.pos.z - BlocsWorld.HW, 2 * BlocsWorld.HW, BlocsWorld.HEIGHT, 2 * BlocsWorld.HW, 1f))
        buddy?.let { b -> calls += Triple(depth(b.pos.x, b.pos.y, b.pos.z), 2, BlocsRendererDrawBlocFaceLambda(this, BUDDY,
            b.hop, wRef, hRef, b.pos.x - 0.25f, b.pos.y, b.pos.z - 0.25f, 0.5f, 0.6f, 0.5f, 1f)) }
        calls.sortWith(BlocsRendererDescendingComparator())
        for (c in calls) c.third()
        scope = null
    }

    companion object {
        const val PLAYER = 100
        const val BUDDY = 101
        const val GATE = 102
    }
}
