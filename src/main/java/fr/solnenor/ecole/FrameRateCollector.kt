/*
 * Maps each emitted Boolean to a requested frame rate on the host view.
 */
package fr.solnenor.ecole

import android.view.View
import kotlinx.coroutines.flow.FlowCollector

class FrameRateCollector<T> (private val hostView: View) : FlowCollector<Boolean>{
    override suspend fun emit (value: Boolean) {
        // True requests the fixed -4.0f value, while false sets NaN.
        hostView.setRequestedFrameRate(if (value) -4.0f else Float.NaN)
    }
}
