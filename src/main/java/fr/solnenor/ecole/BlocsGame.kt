package fr.solnenor.ecole

import android.os.Handler
import android.os.Looper
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.exp
import kotlin.math.hypot
import kotlin.math.sin

/**
 * Sert d'interface entre l'écran et la simulation.
 *
 * - [advance] avance le monde en pas fixe ;
 * - les [BlocsWorld.Event] sont publiés sur le thread principal.
 */
class BlocsGame(val world: BlocsWorld, private val onEvent: (BlocsWorld.Event) -> Unit) {

    /** Écrits depuis l'interface, lus pendant la simulation : [Volatile] pour la visibilité entre fils. */
    @Volatile var joyX = 0f
    @Volatile var joyY = 0f
    @Volatile var jump = false
    /** Orientation de la caméra, pour que « devant » veuille toujours dire « là où l'on regarde ». */
    @Volatile var camYaw = 0f
    @Volatile var draggedAt = 0L
    /** Pilote automatique ; quand il est présent, il remplace le joystick. */
    var pilot: BlocsPilot? = null

    private var acc = 0f
    private val input = BlocsInput()
    private val main = Handler(Looper.getMainLooper())

    /** Avance le monde en pas fixe. Le temps accumulé est plafonné à cinq pas. */
    fun advance(dt: Float) = synchronized(this) {
        // The cap is 1/12 s, or five 1/60 s steps. Time beyond that after a slow frame is dropped
        // instead of being caught up.
        acc = (acc + dt).coerceAtMost(1f / 12f)
        while (acc >= 1f / 60f) {
            val autoPilot = pilot
            if (autoPilot != null) {
                val a = autoPilot.control()
                input.mx = a.mx; input.mz = a.mz; input.jump = a.jump
            } else {
                // Stick → plan au sol, mis en regard de la caméra pour que les commandes suivent l'écran.
                val s = sin(camYaw); val c = cos(camYaw)
                // The stick is rotated by the camera yaw, with joyY meaning forward. With camYaw
                // 0, mx = -joyX and mz = joyY.
                input.mx = joyY * s - joyX * c
                input.mz = joyY * c + joyX * s
                input.jump = jump
            }
            world.step(input)
            acc -= 1f / 60f
            // La caméra se recale derrière le personnage quand il avance et que la vue n'a pas été tournée récemment.
            val moving = hypot(world.vel.x, world.vel.z) > 1f
            // The camera recentres only under the pilot or with the stick pushed forward past 0.3.
            val autoCamera = autoPilot != null || joyY > 0.3f
            if (moving && System.currentTimeMillis() - draggedAt > 1500 && autoCamera) {
                var d = world.facing - camYaw
                // Wraps the difference into [-π, π] so the camera turns the short way.
                while (d > PI) d -= (2 * PI).toFloat()
                while (d < -PI) d += (2 * PI).toFloat()
                // Each step closes about 2.6% of the remaining angle.
                camYaw += d * (1f - exp(-0.02666667f))
            }
            while (world.events.isNotEmpty()) {
                val e = world.events.removeFirst()
                // Listeners always run on the main thread, one post per event, in queue order.
                main.post { onEvent(e) }
            }
        }
    }

    /**
     * Shares the lock with advance, so an answer never lands in the middle of a step.
     */
    fun answer(right: Boolean) = synchronized(this) { world.answer(right) }
}
