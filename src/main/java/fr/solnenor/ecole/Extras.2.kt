/*
 * Wraps Compose state holders in small read and write helpers and uses them in advance, which
 * moves the screen to its next problem. advance reads the current item and the force flag before
 * it replaces the item, then clears the per-problem state so the new problem starts blank.
 */
package fr.solnenor.ecole

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

private fun stepCount(state: MutableIntState): Int = state.intValue

private fun attemptCount(state: MutableIntState): Int = state.intValue

private fun roundCount(state: MutableIntState): Int = state.intValue

private fun useForced(state: MutableState<Boolean>): Boolean = state.value

private fun setUseForced(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun currentItem(state: MutableState<Item>): Item = state.value

private fun hintCount(state: MutableIntState): Int = state.intValue

private fun drawState(state: MutableState<DrawState>): DrawState = state.value

private fun isDone(state: MutableState<Boolean>): Boolean = state.value

private fun setDone(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun pendingFlag(state: MutableState<Boolean?>): Boolean? = state.value

/** Hands out the next problem and resets the per-problem screen state. */
private fun advance(
    kid: Kid,
    store: Store,
    attempts: MutableIntState,
    forceNext: MutableState<Boolean>,
    item: MutableState<Item>,
    hints: MutableIntState,
    draw: MutableState<DrawState>,
    done: MutableState<Boolean>,
    pendingCorrect: MutableState<Boolean?>,
) {
    // The attempt counter rises by one on each call, before anything else changes.
    setAttemptCount(attempts, attemptCount(attempts) + 1)
    val forced = useForced(forceNext)
    // A forced step keeps the current skill; otherwise Problems.pick chooses one, given the
    // current skill's id.
    val chosen = if (forced) currentItem(item).skill else Problems.pick(kid, store, currentItem(item).skill.id)
    // The current form carries over only when the chosen skill equals the current one; a different
    // skill gets null.
    val nextForm = if (chosen == currentItem(item).skill) currentItem(item).form else null
    setCurrentItem(item, Coach.next(kid, store, chosen, forced, nextForm))
    // Resetting the flag here means a force lasts for one call unless it is set again.
    setUseForced(forceNext, false)
    setHintCount(hints, 0)
    setDrawState(draw, DrawState())
    setDone(done, false)
    setPendingFlag(pendingCorrect, null)
}
