package fr.solnenor.ecole

import android.content.Context
import android.os.Build
import android.os.VibrationAttributes
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import android.view.HapticFeedbackConstants
import android.view.View
import java.util.concurrent.atomic.AtomicInteger

/** Retours haptiques.
 *
 *  On ne vibre que si l'appareil a un vibreur ; toute erreur est ignorée.
 */
object Haptics {
    /** vrai si l'appareil dispose d'un vibreur */
    fun available(ctx: Context): Boolean {
        val vib = vibrator(ctx) ?: return false
        return vib.hasVibrator()
    }

    /**
     * Any exception while looking up the service yields null, so callers treat it as "no
     * vibrator". From API 31 the vibrator comes from VibratorManager.
     */
    private fun vibrator(ctx: Context): Vibrator? =
        runCatching {
            if (Build.VERSION.SDK_INT >= 31) {
                ctx.getSystemService(VibratorManager::class.java)?.defaultVibrator
            } else {
                @Suppress("DEPRECATION")
                ctx.getSystemService(Vibrator::class.java)
            }
        }.getOrNull()

    /** kind : "tick" | "double" | "heavy"
     *
     *  Si [view] est fourni, retour haptique de la vue via performHapticFeedback,
     *  puis vibration par le vibreur système (effet prédéfini à partir d'Android 10,
     *  impulsion courte sinon).
     */
    fun play(ctx: Context, kind: String, view: View? = null) {
        // Counted before the try, so every call is recorded even when nothing vibrates.
        count.incrementAndGet()
        last = kind
        runCatching {
            if (view != null) {
                // Before API 30, "heavy" and "double" both fall back to LONG_PRESS.
                val feedback = when (kind) {
                    "heavy" -> if (android.os.Build.VERSION.SDK_INT >= 30) HapticFeedbackConstants.CONFIRM else HapticFeedbackConstants.LONG_PRESS
                    "double" -> if (android.os.Build.VERSION.SDK_INT >= 30) HapticFeedbackConstants.REJECT else HapticFeedbackConstants.LONG_PRESS
                    else -> HapticFeedbackConstants.VIRTUAL_KEY
                }
                view.performHapticFeedback(feedback)
            }
            // runCatching is inline, so this return leaves play itself; the view feedback has
            // already run.
            val vib = vibrator(ctx) ?: return
            if (!vib.hasVibrator()) return
            // An unknown kind plays EFFECT_CLICK from API 29, and a 25 ms pulse below that.
            val effect = if (Build.VERSION.SDK_INT >= 29) {
                val eff = when (kind) {
                    "double" -> VibrationEffect.EFFECT_DOUBLE_CLICK
                    "heavy" -> VibrationEffect.EFFECT_HEAVY_CLICK
                    "tick" -> VibrationEffect.EFFECT_TICK
                    else -> VibrationEffect.EFFECT_CLICK
                }
                VibrationEffect.createPredefined(eff)
            } else {
                @Suppress("DEPRECATION")
                VibrationEffect.createOneShot(if (kind == "heavy") 60L else 25L, VibrationEffect.DEFAULT_AMPLITUDE)
            }
            // Touch-usage attributes are only passed from API 33.
            if (Build.VERSION.SDK_INT >= 33) {
                vib.vibrate(
                    effect,
                    VibrationAttributes.createForUsage(VibrationAttributes.USAGE_TOUCH),
                )
            } else {
                @Suppress("DEPRECATION")
                vib.vibrate(effect)
            }
        }
    }

    /** compteur + dernier type joué, affichables en diag */
    val count = java.util.concurrent.atomic.AtomicInteger()
    var last: String = ""
}
