package fr.solnenor.ecole

import androidx.compose.ui.graphics.ImageBitmap
import kotlin.math.abs
import kotlin.math.hypot

/**
 * État lissé d'un pair (un autre enfant) : échantillonneur pour le perso +
 * celui de son compagnon, plus les deux fixes (NaN tant qu'on n'a rien).
 * @property eps seuil d'immobilité
 */
class IslePeer(val kid: Kid) {
    @Volatile var avatar: ImageBitmap? = null
    @Volatile var buddy: ImageBitmap? = null
    @Volatile var char: KidPose.Set? = null
    var facing = 0
    var walking = false
    var walk = 0f
    @Volatile var lastAt = 0L
    val avatarSmoother = PeerSmoother()
    val buddySmoother = PeerSmoother()
    var lookKey = ""
    var eps = 0.016f
    var x = Float.NaN; var y = Float.NaN
    var bx = Float.NaN; var by = Float.NaN
    var lastX = Float.NaN;  var lastY = Float.NaN
    var lastBx = Float.NaN; var lastBy = Float.NaN

    /** Épure un fantôme (pair muet depuis plus de 6 s). */
    fun dropIfStale(now: Long): Boolean {
        // A cleared peer returns false, so each ghost is reported once; silence of exactly 6000 ms
        // still counts as alive.
        if (x.isNaN() || now - lastAt <= 6000) return false
        x = Float.NaN; y = Float.NaN; bx = Float.NaN; by = Float.NaN
        return true
    }

    /** Échantillonne ce pair ; true si sa figure a assez bougé pour une repose. */
    fun sample(now: Long, dt: Float): Boolean {
        val s = avatarSmoother.sample(now, dt)
        val b = buddySmoother.sample(now, dt)
        // Previous fixes are kept to compare against; a NaN previous value always counts as moved.
        val px = x; val py = y; val pbx = bx; val pby = by
        if (s == null) {
            x = Float.NaN; y = Float.NaN; bx = Float.NaN; by = Float.NaN
            // Losing the sample counts as a change only if the peer was shown before.
            return !px.isNaN()
        }
        x = s.pos.x; y = s.pos.z; walk = s.walk
        walking = hypot(s.vx, s.vz) > 0.1f
        // Facing updates only while walking, so a stopped peer keeps its last direction.
        if (walking) facing = KidPose.facing(s.vx, s.vz, facing)
        if (b != null) { bx = b.pos.x; by = b.pos.z }
        else { bx = x - 1.2f; by = y }      // compagnon encore muet : placé à côté du perso
        return moved(px, x) || moved(py, y) || moved(pbx, bx) || moved(pby, by)
    }

    private fun moved(a: Float, b: Float) = a.isNaN() || abs(a - b) > eps
}
