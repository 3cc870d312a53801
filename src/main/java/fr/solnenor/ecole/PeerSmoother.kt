package fr.solnenor.ecole

import kotlin.math.abs
import kotlin.math.exp
import kotlin.math.hypot
import kotlin.math.min

// Lisse l'affichage d'un pair à partir de ses derniers états reçus.
class PeerSmoother {
    data class Frame(val pos: Vec3, val vx: Float, val vz: Float, val facing: Float,
                     val grounded: Boolean, val walk: Float, val falls: Int)

    private var last: PeerState? = null
    private var lastAt = 0L
    private val shown = Vec3()
    private var ready = false
    private var walk = 0f

    /**
     * Both methods lock the same monitor, so sample never sees last and lastAt from different
     * updates.
     */
    @Synchronized fun receive(s: PeerState, at: Long) { last = s; lastAt = at }

    @Synchronized fun sample(now: Long, dt: Float): Frame? {
        val s = last ?: return null
        // Clamped to zero in case the receive timestamp is ahead of now.
        val age = (now - lastAt).coerceAtLeast(0)   // âge du dernier état reçu
        if (age > 6_000) return null                // trop vieux : plus rien à montrer
        val span = min(age / 1000f, 0.35f)          // extrapolation limitée à 0,35 s
        // Cible projetée avec la vitesse reçue ; en l'air, la chute verticale
        // n'est extrapolée que sur 0,15 s au plus.
        val tx = s.x + s.vx * span
        val tz = s.z + s.vz * span
        val zw = s.y + (if (s.grounded) 0f else s.vy * min(span, 0.15f))

        // La pose affichée poursuit la cible par lissage exponentiel ; au
        // départ ou si l'écart devient trop grand, on recale d'un coup.
        if (!ready || hypot(tx - shown.x, tz - shown.z) > 4f || abs(zw - shown.y) > 4f) {
            // Snaps straight to the target on the first frame, or when the gap exceeds 4 units.
            shown.x = tx; shown.y = zw; shown.z = tz; ready = true
        }
        // 1 - exp(-k·dt) keeps smoothing independent of frame rate. With dt = 1/60 and k = 12,
        // about 18% of the gap closes per frame.
        shown.x += (tx - shown.x) * (1 - exp(-12f * dt))
        shown.z += (tz - shown.z) * (1 - exp(-12f * dt))
        shown.y += (zw - shown.y) * (1 - exp(-16f * dt))
        val speed = hypot(s.vx.toDouble(), s.vz.toDouble()).toFloat()
        // Adds up the distance at the received speed, not along the smoothed motion.
        walk += speed * dt
        return Frame(shown.copy(), s.vx, s.vz, s.facing, s.grounded, walk, s.falls)
    }
}
