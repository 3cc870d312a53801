/*
 * Judges a tracing exercise whenever an action count flows in. It scores the paint engine's
 * picture with the TraceJudge. A faulty stroke is undone and the judge is reset. Otherwise
 * coverage is stored, and once it reaches needCov the trace is marked passed and the game moves
 * on.
 */
package fr.solnenor.ecole

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.FlowCollector

internal class MontessoriTraceGameEmit(
    private val engine: PaintEngine,
    private val judge: TraceJudge,
    private val needOn: Float,
    private val fb: Feedback,
    private val needCov: Float,
    private val next: () -> Unit,
    private val lastActions: MutableIntState,
    private val passed: MutableState<Boolean>,
    private val cov: MutableFloatState,
) : FlowCollector<Int> {
    /**
     * Juge le tracé à chaque changement du nombre d'actions : un trait fautif
     * qui touche trop peu le guide est annulé, puis le juge est réinitialisé.
     */
    override suspend fun emit(value: Int) {
        // The emitted value is ignored. Only a change in engine.actions since lastActions triggers
        // judging, and nothing happens once the trace has passed.
        if (engine.actions == lastActions.intValue || passed.value) return
        lastActions.intValue = engine.actions
        val (cv, on, dead) = judge.judge(engine.paint)
        // Example: with needOn 0.5, a dead result with on 0.3 is undone, while one with on 0.6 is
        // kept.
        if (dead && on < needOn) {
            // lastActions is re-read after undo, so the count change caused by the undo is not
            // judged as a new stroke.
            fb.error(); engine.undo(); lastActions.intValue = engine.actions; judge.reset()
            cov.floatValue = judge.judge(engine.paint).first
        } else {
            cov.floatValue = cv
            if (cv >= needCov) {
                // passed is set before the 650 ms pause, so emits arriving during the pause return
                // at once.
                passed.value = true; fb.ok(); delay(650); next()
            } else if (dead) fb.tick()
        }
    }
}
