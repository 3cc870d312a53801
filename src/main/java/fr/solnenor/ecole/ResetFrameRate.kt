/*
 * On disposal, sets the host view's requested frame rate back to NaN.
 */
package fr.solnenor.ecole

import android.os.Build
import android.view.View
import androidx.compose.runtime.DisposableEffectResult

class ResetFrameRate (private val hostView: View) : DisposableEffectResult{
    override fun dispose() {
        // The reset runs only on VANILLA_ICE_CREAM and later; earlier devices skip the call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            hostView.setRequestedFrameRate(Float.NaN)
        }
    }
}
