package fr.solnenor.ecole

import android.content.Context
import android.view.View
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.mutableIntStateOf

/**
 * Retour sensoriel du moteur : son et vibration paramétrés par la
 * config du jeu ; l'erreur incrémente aussi un compteur de secousses
 * (shakes).
 */
class Feedback(
    private val ctx: Context,
    private val game: MGame,
    private val view: View?,
) {
    val shakes: MutableIntState = mutableIntStateOf(0)

    private fun sound(which: String) {
        // The game config maps a channel to a sound name. A missing channel or an unknown name
        // plays nothing.
        when (game.sound.optString(which, "")) {
            "juste" -> Sfx.good()
            "faux" -> Sfx.bad()
            "bravo" -> Sfx.win()
        }
    }

    /**
     * Falls back to "click" when the config has no vibration for this channel.
     */
    private fun buzz(which: String) =
        Haptics.play(ctx, game.haptic.optString(which, "click"), view)

    /** Canal bonne réponse. */
    fun ok() {
        sound("ok")
        buzz("ok")
    }

    /** Canal erreur : son, vibration et secousse. */
    fun error() {
        sound("error")
        buzz("error")
        // Only ever incremented, so every error changes the value, even for repeated errors.
        shakes.intValue++
    }

    /** Canal progression. */
    fun step() {
        // Progress and end use Fx rather than the configured sound; progress reuses the "ok"
        // vibration.
        Fx.party(false)
        buzz("ok")
    }

    /** Canal fin. */
    fun done() {
        Fx.party(true)
        buzz("done")
    }

    /** Vibration « tick » seule, sans son. */
    fun tick() = Haptics.play(ctx, "tick", view)
}
