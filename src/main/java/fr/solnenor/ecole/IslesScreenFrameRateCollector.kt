package fr.solnenor.ecole

import android.view.View

import kotlinx.coroutines.flow.FlowCollector

/**
 * Demande une cadence haute à la vue tant que la valeur reçue est vraie,
 * sinon lui rend la cadence par défaut.
 */
private class IslesScreenFrameRateCollector(private val hostView: View) :
    FlowCollector<Boolean> {
    /**
     * Each emitted value replaces the previous request, so false hands the view back to default.
     */
    override suspend fun emit(value: Boolean) =
        hostView.setRequestedFrameRate(
            if (value) {
                View.REQUESTED_FRAME_RATE_CATEGORY_HIGH
            } else {
                View.REQUESTED_FRAME_RATE_CATEGORY_DEFAULT
            },
        )
}
