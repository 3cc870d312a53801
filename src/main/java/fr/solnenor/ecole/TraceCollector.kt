/*
 * Reacts to each tick by judging the paint, but only when the engine's action count has changed.
 * It undoes a stroke that leaves the trace and advances once coverage is enough.
 */
package fr.solnenor.ecole

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.FlowCollector

private class TraceCollector(
    private val engine: PaintEngine,
    private val judge: TraceJudge,
    private val needOn: Float,
    private val fb: Feedback,
    private val needCov: Float,
    private val next: () -> Unit,
    private val lastActions: androidx.compose.runtime.MutableIntState,
    private val passed: androidx.compose.runtime.MutableState<Boolean>,
    private val cov: androidx.compose.runtime.MutableFloatState,
) : FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        // The emitted value is ignored, and once passed is set, later ticks do nothing.
        if (engine.actions == lastActions.intValue || passed.value) return
        lastActions.intValue = engine.actions
        val (coverage, correctness, anyInk) = judge.judge(engine.paint)
        when {
            anyInk && correctness < needOn -> { // en dehors du tracé → on annule
                fb.error(); engine.undo()
                // Resync after the undo so the undone state is not judged again as new ink.
                lastActions.intValue = engine.actions
                judge.reset(); cov.floatValue = judge.judge(engine.paint).first
            }
            else -> {
                cov.floatValue = coverage
                if (coverage >= needCov) {
                    // Passed is set before the 650 ms pause, so ticks during the pause return
                    // early.
                    passed.value = true; fb.ok(); delay(650); next()
                } else if (anyInk) fb.tick()
            }
        }
    }
}
