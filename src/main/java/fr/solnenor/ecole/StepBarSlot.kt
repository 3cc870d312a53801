package fr.solnenor.ecole

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

private class StepBarSlot(
    private val lesson: DrawLesson?,
    private val kid: Kid,
    private val step: MutableIntState,
    private val nSteps: Int,
    private val read: (String) -> Unit,
    private val showGuide: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke() {
        // Throws if there is no lesson.
        val currentLesson = lesson!!
        // Steps are 1-based and never go below 1.
        val onPrevious = { if (step.intValue > 1) step.intValue = step.intValue - 1; Unit }
        val onNext = {
            when {
                // Step nSteps + 1 is the free colouring state; once there, Next does nothing.
                step.intValue < nSteps -> step.intValue = step.intValue + 1
                // Past the last step the drawing is done and free colouring starts.
                step.intValue == nSteps -> {
                    step.intValue = nSteps + 1
                    Fx.party(true)
                    read("Bravo ! Ton dessin est fini. Maintenant, colorie-le comme tu veux.")
                }
            }
            Unit
        }
        // Restarting also brings the guide back.
        val onRestart = {
            step.intValue = 1
            showGuide.value = true
            Unit
        }
        val onToggleGuide = { showGuide.value = !showGuide.value; Unit }
        // There is nothing to read during free colouring; step n reads steps[n - 1].
        val onSpeak = {
            if (step.intValue <= nSteps)
                read("Étape ${step.intValue} : ${currentLesson.steps[step.intValue - 1]}. Repasse sur le trait en couleur.")
            Unit
        }
        StepBar(
            lesson = currentLesson,
            step = step.intValue,
            kid = kid,
            showGuide = showGuide.value,
            onPrevious = onPrevious,
            onNext = onNext,
            onRestart = onRestart,
            onToggleGuide = onToggleGuide,
            onSpeak = onSpeak,
        )
    }
}
