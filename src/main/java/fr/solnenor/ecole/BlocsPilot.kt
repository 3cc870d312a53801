package fr.solnenor.ecole

import kotlin.math.abs
import kotlin.math.hypot
import kotlin.math.min

/**
 * Pilote automatique : suit la route de la course jusqu'au drapeau, avec les mêmes commandes
 * (marcher, sauter) qu'un joueur.
 */
class BlocsPilot(private val w: BlocsWorld) {

    /** Index du prochain point de la route à viser. */
    var next = 0
    private var seenRespawns = 0
    private val input = BlocsInput()

    fun control(): BlocsInput {
        input.mx = 0f; input.mz = 0f; input.jump = false
        // No input while the course is finished or while a question is shown.
        if (w.finished || w.asking >= 0) return input

        // Après une chute, on repart du point qui suit le dernier point de contrôle atteint.
        if (w.respawns != seenRespawns) {
            seenRespawns = w.respawns
            // Resumes at the route point right after the one recorded for the current checkpoint.
            next = w.course.checkpointRoute[w.checkpoint] + 1
        }
        val route = w.course.route
        if (next >= route.size) {
            // Route terminée : on avance tout droit.
            input.mz = 1f
            return input
        }
        val wp = route[next]

        // Point sur une plateforme mobile : on vise le dessus de la plateforme, ou le point d'attente
        // tant qu'elle n'est pas en A.
        var ex = wp.x; var eh = wp.y; var ez = wp.z
        if (wp.mover >= 0) {
            val mv = w.course.movers[wp.mover]
            ex = mv.pos.x + mv.w / 2f; eh = mv.pos.y + mv.h; ez = mv.pos.z + mv.d / 2f
            // A platform whose B end is lower than A counts as returning if it is not carrying the
            // pilot and will still be moving 0.9 s from now.
            val returning = mv.b.y < mv.a.y && w.onMover != wp.mover &&
                mv.phaseAt(w.time + 0.9f) > 0.005f
            // While the platform is away from A or returning, the pilot waits at x 0.5, z holdZ,
            // at its own height.
            if (wp.boardAtA && (!mv.nearA() || returning)) { eh = w.pos.y; ez = wp.holdZ; ex = 0.5f }
        }
        val dx = ex - w.pos.x; val dz = ez - w.pos.z
        val d = hypot(dx, dz)
        if (wp.mover >= 0 && wp.leaveAtB) {
            // On reste sur la plateforme jusqu'à ce qu'elle arrive en B.
            val mv = w.course.movers[wp.mover]
            if (d > 0.12f) {
                // Speed scales with distance and reaches full at 0.5. Within 0.12 the pilot stays
                // still.
                val k = (2f * d)
                input.mx = dx / d * min(1f, k); input.mz = dz / d * min(1f, k)
            }
            if (w.grounded && w.onMover == wp.mover && mv.nearB()) next++
            return input
        }
        if (d > 0.12f) {
            // Full speed from about 0.67 away. Closer, it slows to avoid overshooting.
            val k = (1.5f * d)
            input.mx = dx / d * min(1f, k)
            input.mz = dz / d * min(1f, k)
        }

        if (w.grounded && d > 0.7f) {
            val moveX = dx / d * 0.42f
            val moveZ = dz / d * 0.42f
            // Saut : pas de sol devant (et la cible n'est pas bien plus bas), ou cible proche et plus haute.
            val ahead = w.groundAhead(moveX, moveZ)
            // Jumps for a target less than 1.9 away and more than 0.5 higher, or at a gap if the
            // target is not over 3 lower.
            val wantJump = (eh > w.pos.y + 0.5f && d < 1.9f) || (!ahead && eh > w.pos.y - 3f)
            if (wantJump) input.jump = true
        }

        // On passe au point suivant une fois posé dessus, et sur la bonne plateforme s'il y en a une.
        val settled = wp.mover < 0 || (w.onMover == wp.mover && w.grounded)
        // Advances only when standing within 0.45 horizontally and 0.3 vertically of the point.
        if (w.grounded && d < 0.45f && abs(eh - w.pos.y) < 0.3f && settled) next++
        return input
    }
}
