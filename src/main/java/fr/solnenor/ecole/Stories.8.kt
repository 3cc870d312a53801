package fr.solnenor.ecole

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

private fun duelItem(state: MutableState<Item>): Item = state.value

private fun duelAnswer(state: MutableState<String>): String = state.value

private fun duelRevealed(state: MutableState<Boolean>): Boolean = state.value

// Checks the typed answer (comma accepted as decimal separator), records it,
// then clears the input and deals the next duel item.
private fun submitDuelAnswer(
    store: Store,
    kid: Kid,
    onResult: (Boolean) -> Unit,
    answerState: MutableState<String>,
    itemState: MutableState<Item>,
    revealedState: MutableState<Boolean>
) {
    val x = duelAnswer(answerState).replace(',', '.').toDoubleOrNull()
    // Unparseable input counts as wrong. The 1e-9 tolerance absorbs floating-point error, so "0,5"
    // matches an answer of 0.5.
    val ok = x != null && Math.abs(x - duelItem(itemState).answer) < 1e-9
    store.record(kid, duelItem(itemState).skill.id, ok)
    // The revealed flag mirrors the result, so it is true only after a correct answer.
    setDuelRevealed(revealedState, ok)
    onResult(ok)
    setDuelAnswer(answerState, "")
    val s2 = Coach.pick(kid, store, null)
    // A picked skill whose id starts with "p" is swapped for the kid's second skill, so
    // skills(kid) must then hold at least two entries.
    val target = if (s2.id.startsWith("p")) Coach.skills(kid)[1] else s2
    setDuelItem(itemState, Coach.make(target, false))
}

private fun nightSkyAlpha(state: State<Float>): Float = state.value

internal fun setStoryPage(state: MutableIntState, page: Int) {
    state.intValue = page
}

private fun setQuizSlot1(state: MutableIntState, value: Int) {
    state.intValue = value
}

private fun setQuizSlot2(state: MutableIntState, value: Int) {
    state.intValue = value
}

private fun setQuizSlot3(state: MutableIntState, value: Int) {
    state.intValue = value
}

private fun setQuizSlot4(state: MutableIntState, value: Int) {
    state.intValue = value
}

private fun setQuizSlot5(state: MutableIntState, value: Int) {
    state.intValue = value
}

private fun setQuizSlot6(state: MutableIntState, value: Int) {
    state.intValue = value
}

private fun setDuelTab(state: MutableIntState, value: Int) {
    state.intValue = value
}

private fun setDuelItem(state: MutableState<Item>, value: Item) {
    state.value = value
}

private fun setDuelAnswer(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setDuelRevealed(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}
