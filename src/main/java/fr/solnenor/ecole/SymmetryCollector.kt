package fr.solnenor.ecole

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import kotlinx.coroutines.flow.FlowCollector

/** Juge chaque nouvelle action de peinture : annule un trait complet sous le seuil, puis met à jour la couverture symétrique. */
private class SymmetryCollector(
    private val engine: PaintEngine,
    private val judge: TraceJudge,
    private val needOn: Float,
    private val fb: Feedback,
    private val sym: SymJudge,
    private val needCov: Float,
    private val later: (Long) -> Unit,
    private val lastActions: MutableIntState,
    private val passed: MutableState<Boolean>,
    private val cov: MutableFloatState,
    private val missing: MutableState<List<List<Offset>>>,
) : FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        // The emitted value is ignored. Work happens only when the engine's action count differs
        // from the last one handled, and never after the threshold is passed.
        if (engine.actions == lastActions.intValue || passed.value) return
        lastActions.intValue = engine.actions
        val s = judge.judge(engine.paint)
        if (s.third && s.second < needOn) {                    // trait complet mais sous le seuil needOn
            // The count is re-read after undo so the undone state is not taken as a new action on
            // the next emission.
            fb.error(); engine.undo(); lastActions.intValue = engine.actions
            judge.reset(); judge.judge(engine.paint)            // réinitialise puis rejuge la peinture restante
        } else if (s.third) fb.tick()
        cov.floatValue = sym.judge(engine.paint)
        // With no actions left, no missing segments are shown.
        missing.value = if (engine.actions > 0) sym.missing() else emptyList()
        SymProbe.last = sym
        // Setting passed makes every later emission return early.
        if (sym.passes(needCov)) {
            passed.value = true; missing.value = emptyList(); fb.ok(); later(700)
        }
    }
}
