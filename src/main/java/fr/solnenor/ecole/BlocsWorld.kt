package fr.solnenor.ecole

import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.floor
import kotlin.math.max

/**
 * Moteur de plateforme : physique au pas fixe, collisions AABB contre les tuiles,
 * les gardes de saut (coyote time + saut tamponné), et les événements déclenchés
 * (checkpoint, grille qui se lève, chute, arrivée).
 *
 * La profondeur : le corps part de `course.start`, décalé en `x` de [sideDx].
 * Le mode **duo** place deux corps dans le MÊME monde : chacun porte son
 * propre décalage de colonne ([sideDx], voir [duoSide]). En solo, le décalage vaut 0.
 */
class BlocsWorld(val course: Course, val sideDx: Float = 0f) {
    /** Constantes physiques. */
    companion object {
        const val DT = 1f / 60f
        const val SPEED = 4.2f            // blocs / s
        const val ACC_GROUND = 40f        // accélération au sol
        const val ACC_AIR = 22f           // accélération en l'air
        const val JUMP_H = 1.45f          // apex atteint, en blocs
        const val JUMP_T = 0.33f          // temps jusqu'à l'apex
        /**
         * From h = g·t²/2: 2 × 1.45 / 0.33² ≈ 26.63, and v = g·t ≈ 8.79, so the apex is 1.45
         * blocks at 0.33 s.
         */
        val GRAVITY = 2f * JUMP_H / (JUMP_T * JUMP_T)        // 26.63
        val JUMP_V = GRAVITY * JUMP_T                        // 8.79
        const val FALL_MULT = 1.5f        // gravité accrue en chute
        const val MAX_FALL = 22f
        const val HW = 0.3f               // demi-largeur (AABB 0.6 de large)
        const val HEIGHT = 1.6f
        const val COYOTE = 0.12f
        const val BUFFER = 0.15f
        private const val EPS = 0.001f

        /** Décalage de colonne des deux corps (mode duo). */
        fun duoSide(first: Boolean): Float = if (first) -0.9f else 0.1f
    }

    val pos = course.start.copy().apply { x += sideDx }
    val vel = Vec3(0f, 0f, 0f)
    var facing = 0f                   // yaw : direction où on regarde (rad)
    var grounded = false
    var onMover = -1                  // < 0 = sol / socle · sinon index du mobile porteur
    var time = 0f                     // temps simulé (avance l'horloge des mobiles)
    var checkpoint = 0                // dernier checkpoint atteint
    var falls = 0
    var respawns = 0
    var jumps = 0
    var walk = 0f                     // phase de marche (bobbing caméra)
    var finished = false
    var asking = -1                   // porte en attente de réponse (-1 = aucune)

    sealed class Event {
        data class Checkpoint(val n: Int) : Event()
        data class Ask(val gate: Int) : Event()
        data class Opened(val gate: Int) : Event()
        data class Fell(val falls: Int) : Event()
        object Finished : Event()
    }
    val events = ArrayDeque<Event>()
    private var buffer = 0f
    private var coyote = 0f
    private var wasJump = false
    private val tmp = Vec3(0f, 0f, 0f)

    /** Boîte du corps : pleine hauteur — on ne s'accroupit pas. */
    fun box(px: Float = pos.x, py: Float = pos.y, pz: Float = pos.z) =
        Aabb(px - HW, py, pz - HW, px + HW, py + HEIGHT, pz + HW)

    /**
     * Parcourt les cellules (épsilon négatif = ce qui est en BORDURE ne compte pas, sinon poser
     * les pieds sur le sol détecterait aussi la tuile du dessous). Retourne les boîtes
     * touchées, mobiles/grilles comprises (-1 = tuile, -2 = grille, sinon index du mobile),
     * pour push-out / sol / fenêtre.
     */
    private fun solidsHitting(b: Aabb): List<Pair<Aabb, Int>> {
        val out = ArrayList<Pair<Aabb, Int>>(4)
        // Subtracting EPS from the upper bound drops a tile that only touches the edge: a box
        // ending at x = 3.0 checks cells up to 2, not 3.
        for (cx in floor(b.x0).toInt()..floor(b.x1 - EPS).toInt())
            for (cy in floor(b.y0).toInt()..floor(b.y1 - EPS).toInt())
                for (cz in floor(b.z0).toInt()..floor(b.z1 - EPS).toInt())
                    if (course.solidAt(cx, cy, cz))
                        out.add(Aabb(cx.toFloat(), cy.toFloat(), cz.toFloat(),
                            cx + 1f, cy + 1f, cz + 1f) to -1)
        for ((i, mo) in course.movers.withIndex()) {
            val bx = mo.box()
            if (bx.hits(b)) out.add(bx to i)
        }
        for (g in course.gates) if (!g.open) for (c in g.cells) if (c.hits(b)) out.add(c to -2)
        return out
    }

    /** Un pied posé sur un socle solide, `dx`/`dz` devant le centre ? */
    fun groundAhead(dx: Float, dz: Float): Boolean {
        val foot = Aabb(pos.x + dx - 0.05f, pos.y - 0.4f, pos.z + dz - 0.05f,
            pos.x + dx + 0.05f, pos.y - 0.05f, pos.z + dz + 0.05f)
        return solidsHitting(foot).isNotEmpty()
    }

    fun step(input: BlocsInput) {
        // wasJump is still updated while paused, so a button held during the question is not read
        // as a new press on resume.
        if (finished || asking >= 0) { wasJump = input.jump; return }

        time += DT
        // Mobiles d'abord : on note leur déplacement pour les faire porter le perso.
        for ((i, mo) in course.movers.withIndex()) {
            mo.at(time, tmp)
            mo.delta.x = tmp.x - mo.pos.x; mo.delta.y = tmp.y - mo.pos.y; mo.delta.z = tmp.z - mo.pos.z
            mo.pos.set(tmp)
            mo.phase = mo.phaseAt(time)
            // Only the mover we stood on at the end of the previous step carries the body, before
            // any collision.
            if (i == onMover && grounded) { pos.x += mo.delta.x; pos.y += mo.delta.y; pos.z += mo.delta.z }
        }
        // Pris dans un mobile : on est poussé sur l'axe de pénétration le plus faible.
        for (mo in course.movers) {
            val bm = mo.box(); val bp = box()
            if (bm.hits(bp)) {
                // Less than 0.6 of overlap from above puts the body on the mover's top instead of
                // pushing it sideways.
                if (bm.y1 - bp.y0 < 0.6f) { pos.y = bm.y1; vel.y = max(vel.y, 0f); continue }
                val pairs = listOf(bm.x1 - bp.x0 to 0, bp.x1 - bm.x0 to 1,
                                   bm.z1 - bp.z0 to 2, bp.z1 - bm.z0 to 3)
                when (pairs.minBy { it.first }.second) {
                    0 -> pos.x = bm.x1 + HW + EPS; 1 -> pos.x = bm.x0 - HW - EPS
                    2 -> pos.z = bm.z1 + HW + EPS; else -> pos.z = bm.z0 - HW - EPS
                }
            }
        }

        // — Horizontal : vise la vitesse cible, clampée par l'accélération —
        val im = Math.hypot(input.mx.toDouble(), input.mz.toDouble()).toFloat()
        // Only input longer than 1 is scaled down: (1, 1) gives im ≈ 1.414, so about 2.97 blocks/s
        // per axis, never more than SPEED.
        val iscale = if (im > 1f) 1f / im else 1f
        val tx = input.mx * iscale * SPEED
        val tz = input.mz * iscale * SPEED
        // Per step: 40/60 ≈ 0.67 on the ground, so 0 to 4.2 takes about 7 steps. In the air it is
        // 22/60 ≈ 0.37.
        val acc = (if (grounded) ACC_GROUND else ACC_AIR) * DT
        vel.x += (tx - vel.x).coerceIn(-acc, acc)
        vel.z += (tz - vel.z).coerceIn(-acc, acc)

        // — Gardes de saut : coyote (grâce en sortie de bord) + tampon d'échéance —
        buffer = if (input.jump && !wasJump) BUFFER else buffer - DT
        coyote = if (grounded) COYOTE else coyote - DT
        // A press up to 0.15 s before landing, or up to 0.12 s after leaving an edge, still jumps.
        // Zeroing coyote stops a second jump in the air.
        if (buffer > 0f && coyote > 0f) {
            vel.y = JUMP_V; buffer = 0f; coyote = 0f; grounded = false; onMover = -1; jumps++
        }
        wasJump = input.jump

        // — Vertical : gravité (plus forte en chute → arc court et net) —
        vel.y = max(vel.y - GRAVITY * (if (vel.y < 0f) FALL_MULT else 1f) * DT, -MAX_FALL)

        // — Axe X, puis Z, puis Y (chaque axe balaie puis repousse) —
        pos.x += vel.x * DT
        // Each axis is solved on its own, so hitting a wall stops only that axis and the body
        // still slides along it.
        solidsHitting(box()).let { hits ->           // mobile/grille compte : calé au bord le plus proche
            if (hits.isNotEmpty()) {
                pos.x = if (vel.x > 0f) hits.minOf { it.first.x0 } - HW - EPS
                        else hits.maxOf { it.first.x1 } + HW + EPS
                vel.x = 0f
            }
        }
        pos.z += vel.z * DT
        solidsHitting(box()).let { hits ->
            if (hits.isNotEmpty()) {
                pos.z = if (vel.z > 0f) hits.minOf { it.first.z0 } - HW - EPS
                        else hits.maxOf { it.first.z1 } + HW + EPS
                vel.z = 0f
            }
        }
        pos.y += vel.y * DT
        val hy = solidsHitting(box())
        if (hy.isNotEmpty()) {
            // Gravity makes vel.y negative every step, so standing still sinks a little and lands
            // again. That is how grounded stays true.
            if (vel.y <= 0f) { // atterrissage : on pose les pieds sur la surface la plus haute
                val hit = hy.maxBy { it.first.y1 }; pos.y = hit.first.y1; grounded = true
                // Tiles (-1) and gates (-2) both give -1, so only movers carry the body.
                onMover = if (hit.second < 0) -1 else hit.second
            } else pos.y = hy.minOf { it.first.y0 } - HEIGHT - EPS // tête au plafond
            vel.y = 0f
        } else grounded = false

        // — Orientation + phase de marche (une plaque sous les pieds compte comme le sol) —
        val hz = Math.hypot(vel.x.toDouble(), vel.z.toDouble()).toFloat()
        // Below 0.3 the yaw is kept, so it does not swing while nearly stopped. Yaw 0 faces +z.
        if (hz > 0.3f) facing = atan2(vel.x.toDouble(), vel.z.toDouble()).toFloat()
        // When not walking, the phase shrinks by a factor of 0.85 each step.
        walk = if (grounded && hz > 0.3f) walk + hz * DT * 2.2f else walk * 0.85f

        // — Événements : checkpoint, porte, arrivée, chute —
        if (grounded) for ((i, cp) in course.checkpoints.withIndex())
            // Only a higher index counts, so the checkpoint never goes backwards.
            if (i > checkpoint && abs(pos.x - cp.x) < 1.5f && abs(pos.z - cp.z) < 1.5f && abs(pos.y - cp.y) < 0.2f) {
                checkpoint = i; events.add(Event.Checkpoint(i))
            }
        val b = box()
        // Setting asking stops step() until answer() is called.
        course.gates.firstOrNull { !it.open && it.zone.hits(b) }?.let { g ->
            asking = g.id; vel.x = 0f; vel.z = 0f; events.add(Event.Ask(g.id))
        }
        if (grounded && course.goal.hits(b)) { finished = true; events.add(Event.Finished) }
        if (pos.y < course.minY - 8) { falls++; respawn(); events.add(Event.Fell(falls)) }
    }

    /** Retour au dernier checkpoint ; les portes ouvertes le restent. */
    fun respawn() {
        respawns++
        pos.set(course.checkpoints[checkpoint])
        pos.x += sideDx           // la colonne propre au corps
        vel.x = 0f; vel.y = 0f; vel.z = 0f
        grounded = false; onMover = -1; buffer = 0f; coyote = 0f; facing = 0f
    }

    /** La réponse à la porte en attente : juste → elle s'ouvre. Faux → retour au checkpoint. */
    fun answer(right: Boolean) {
        if (asking < 0) return
        // asking is cleared first, so step() runs again after the answer, right or wrong.
        val g = asking; asking = -1
        if (right) { course.gates[g].open = true; events.add(Event.Opened(g)) }
        else respawn()
    }

    fun gatesOpen() = course.gates.count { it.open }
}
