package fr.solnenor.ecole

/** A moving block of size w×h×d that travels from a to b and back over `period`, pausing `dwell` seconds at each end. */
class Mover(val w: Int, val h: Int, val d: Int, val a: Vec3, val b: Vec3, val period: Float, val kind: BlockKind, val dwell: Float = 1.4f) {
    var phase = 0f
    val pos = a.copy(); val delta = Vec3()
    /** Phase after `t` seconds (0 at a, 1 at b): pause, eased travel, pause, eased return. */
    fun phaseAt(t: Float): Float {
        val travel = period / 2
        // One cycle lasts period + 2·dwell. E.g. period 4 and dwell 1.4 give 6.8 s: still at a
        // until 1.4, travel until 3.4, still at b until 4.8, return until 6.8.
        val t0 = t % (period + 2 * dwell)
        return when {
            t0 < dwell              -> 0f
            // Cosine easing starts and ends each trip at zero speed.
            t0 < dwell + travel     -> ((1 - kotlin.math.cos((t0 - dwell) * Math.PI / travel)) / 2).toFloat()
            t0 < 2 * dwell + travel -> 1f
            else -> ((1 + kotlin.math.cos((t0 - 2 * dwell - travel) * Math.PI / travel)) / 2).toFloat()
        }
    }

    /** Where the block sits after `t` seconds, written into `out`. */
    fun at(t: Float, out: Vec3): Vec3 {
        val s = phaseAt(t)
        out.x = a.x + (b.x - a.x) * s; out.y = a.y + (b.y - a.y) * s; out.z = a.z + (b.z - a.z) * s
        return out
    }
    fun box() = Aabb(pos.x, pos.y, pos.z, pos.x + w, pos.y + h, pos.z + d)
    fun nearA() = phase < 0.005f
    fun nearB() = phase > 0.995f
}
