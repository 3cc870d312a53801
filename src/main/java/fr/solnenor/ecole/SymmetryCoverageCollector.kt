/*
 * Decides each new stroke of a symmetry drawing after every emission, whatever Int value is
 * emitted. A stroke is judged only when the engine's action count differs from lastActions, and
 * never again once passed is true.
 */
package fr.solnenor.ecole

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector

/**
 * Juge chaque nouveau trait : s'il touche sans atteindre [needOn], il est
 * annule ; sinon la couverture est mise a jour et l'epreuve reussit des
 * qu'elle atteint [needCov].
 */
class SymmetryCoverageCollector(
    private val engine: PaintEngine,
    private val judge: TraceJudge,
    private val needOn: Float,
    private val feedback: Feedback,
    private val needCov: Float,
    private val later: (Long) -> Unit,
    private val lastActions: MutableIntState,
    private val passed: MutableState<Boolean>,
    private val cov: MutableFloatState,
) : FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        if (engine.actions == lastActions.value || passed.value) return
        lastActions.value = engine.actions
        // The judge returns the coverage, the on value and whether the stroke touched the area.
        val (coverage, onValue, onHit) = judge.judge(engine.paint)
        if (onHit && onValue < needOn) {
            feedback.error(); engine.undo()
            // Undo changes the action count again, so it is stored to keep the undone state from
            // being judged. The judge is reset and rerun so cov shows the coverage of the paint
            // that remains.
            lastActions.value = engine.actions; judge.reset()
            val (idle, _, _) = judge.judge(engine.paint)
            cov.floatValue = idle
        } else {
            cov.floatValue = coverage
            // Reaching needCov ends the test; otherwise a stroke that touched gets a tick.
            if (coverage >= needCov) { passed.value = true; feedback.ok(); later(700) }
            else if (onHit) feedback.tick()
        }
    }
}
