/*
 * Wraps reads and writes of Compose snapshot state holders in private one-line functions, each
 * taking the holder as its first argument. Getters return the current value, and setters replace
 * it with a snapshot write that Compose can react to by recomposing readers. No state is kept
 * here, so every function acts only on the holder passed in.
 */
package fr.solnenor.ecole

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState

// Small state accessors used by the question, problem, tracing and table screens.

private fun questionRunnerIntValue(state: MutableIntState) = state.intValue

/**
 * Reading value inside a composable registers that read, so the caller recomposes after later
 * writes.
 */
private fun questionRunnerBooleanValue(state: MutableState<Boolean>) = state.value

private fun questionRunnerAnswerValue(state: MutableState<Answer>) = state.value

/**
 * The four index setters share one body, so which holder changes depends only on the argument
 * passed.
 */
private fun setProblemsIndexFirst(state: MutableIntState, i: Int) {
    state.intValue = i
}

private fun setProblemsIndexSecond(state: MutableIntState, i: Int) {
    state.intValue = i
}

private fun setProblemsIndexThird(state: MutableIntState, i: Int) {
    state.intValue = i
}

private fun setProblemsIndexFourth(state: MutableIntState, i: Int) {
    state.intValue = i
}

private fun setProblemsItem(state: MutableState<Item>, item: Item) {
    state.value = item
}

/**
 * Here state is the holder and state1 is the new value stored into it.
 */
private fun setProblemsDrawState(state: MutableState<DrawState>, state1: DrawState) {
    state.value = state1
}

private fun setProblemsBoolean(state: MutableState<Boolean>, b: Boolean) {
    state.value = b
}

private fun setTracingIntFirst(state: MutableIntState, i: Int) {
    state.intValue = i
}

private fun setTracingIntSecond(state: MutableIntState, i: Int) {
    state.intValue = i
}

/**
 * Unlike the MutableIntState setters nearby, this writes a boxed Int through MutableState.
 */
private fun setTracingInteger(state: MutableState<Int>, integer: Int) {
    state.value = integer
}

private fun setTablesIntFirst(state: MutableIntState, i: Int) {
    state.intValue = i
}

private fun setTablesIntSecond(state: MutableIntState, i: Int) {
    state.intValue = i
}

private fun setTablesIntThird(state: MutableIntState, i: Int) {
    state.intValue = i
}

private fun setTablesLong(state: MutableLongState, l: Long) {
    state.longValue = l
}

/**
 * Pair is immutable, so changing one component means passing a new Pair that replaces the whole
 * value.
 */
private fun setTablesPair(state: MutableState<Pair<Int, Int>>, pair: Pair<Int, Int>) {
    state.value = pair
}

private fun setTablesStringFirst(state: MutableState<String>, s: String) {
    state.value = s
}

private fun setTablesStringSecond(state: MutableState<String>, s: String) {
    state.value = s
}

private fun setQuestionRunnerInt(state: MutableIntState, i: Int) {
    state.intValue = i
}

private fun setQuestionRunnerBoolean(state: MutableState<Boolean>, b: Boolean) {
    state.value = b
}

/**
 * Writes the value that questionRunnerAnswerValue reads back from the same holder.
 */
private fun setQuestionRunnerAnswer(state: MutableState<Answer>, answer: Answer) {
    state.value = answer
}
