package fr.solnenor.ecole

import android.os.Build
import android.view.View

import androidx.compose.runtime.DisposableEffectResult

/**
 * Redemande [View.REQUESTED_FRAME_RATE_CATEGORY_DEFAULT] à la fermeture de l'écran.
 */
internal class IslesScreenFrameRateReset(private val hostView: View) : DisposableEffectResult {
    /**
     * Below Android 15 nothing is reset, and the view keeps its last requested rate.
     */
    override fun dispose() {
        // REQUESTED_FRAME_RATE_CATEGORY_DEFAULT n'existe qu'à partir d'Android 15.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            hostView.setRequestedFrameRate(View.REQUESTED_FRAME_RATE_CATEGORY_DEFAULT)
        }
    }
}
