package fr.solnenor.ecole

import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.exp
import kotlin.math.hypot
import kotlin.math.sin

/**
 * Suiveur du compagnon dans le monde 3D : il se tient derrière le joueur,
 * un peu décalé sur le côté, et vole au-dessus du sol s'il `flies`.
 *
 * Le lissage est indépendant du framerate (1 - exp(-k·dt)) : le compagnon
 * traîne un peu derrière le joueur.
 */
class BuddyFollower(private val flies: Boolean) {
    /** Position lissée du compagnon. */
    val pos = Vec3()
    var facing = 0f
    /** Rebond de marche (s'amortit en vol ou à l'arrêt). */
    var hop = 0f
    private var t = 0f
    private var ready = false
    private var seenRespawns = 0

    fun update(w: BlocsWorld, dt: Float) = follow(w.pos, w.facing, w.respawns, dt)

    /** Suivi générique d'une position et d'un cap arbitraires. */
    fun follow(at: Vec3, facingOf: Float, respawns: Int, dt: Float) {
        t += dt
        // The target is 1.2 units back along the facing and 0.8 to the side. With facing 0 it sits
        // at x−0.8, z−1.2.
        val behindX = at.x - sin(facingOf) * 1.2f - cos(facingOf) * 0.8f
        val behindZ = at.z - cos(facingOf) * 1.2f + sin(facingOf) * 0.8f
        val baseY = at.y + if (flies) 0.7f + sin(t * 2.6f) * 0.15f else 0f
        if (!ready || respawns != seenRespawns) { // premier appel ou réapparition : placement direct
            pos.x = behindX; pos.y = baseY; pos.z = behindZ
            ready = true
            seenRespawns = respawns
        }
        // At 60 fps k ≈ 0.072. Longer frames give a larger k, so the catch-up per second stays the
        // same.
        val k = 1f - exp(-4.5f * dt)
        val dx = behindX - pos.x; val dz = behindZ - pos.z
        pos.x += dx * k; pos.z += dz * k
        pos.y += (baseY - pos.y) * (1f - exp(-6f * dt))
        // This uses the gap from before this frame's step. Beyond 6 units the buddy snaps into
        // place instead of sliding.
        if (hypot(dx, dz) > 6f) { pos.x = behindX; pos.z = behindZ; pos.y = baseY } // trop loin : téléportation
        val moving = hypot(dx, dz) > 0.25f
        // Facing only changes when the gap exceeds 0.25, so the buddy doesn't spin while idle.
        if (moving) facing = atan2(dx, dz)
        hop = if (flies || !moving) hop * 0.8f else abs(sin(t * 9f)) * 0.25f
    }
}
