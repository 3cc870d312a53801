package fr.solnenor.ecole

import android.os.Build
import android.view.View
import androidx.compose.runtime.DisposableEffectResult

/* Rend la main au système pour la cadence d'affichage quand la scène n'est plus montrée. */
private class FrameRateDisposable(private val hostView: View) : DisposableEffectResult {
    override fun dispose() {
        // setRequestedFrameRate exists only from API level 35, so older devices skip the reset.
        if (Build.VERSION.SDK_INT >= 35) {
            hostView.setRequestedFrameRate(Float.NaN)
        }
    }
}
