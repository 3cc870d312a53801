/*
 * Drives a drawing lesson's step bar. The first StepBar wraps the caller's state in StepBarSlot,
 * which turns the current step and the guide flag into callbacks. It hands these, with plain
 * values, to the second, stateless StepBar that lays out the row. Steps count from 1 to nSteps,
 * and the value nSteps + 1 means the lesson is finished and free colouring has begun.
 */
package fr.solnenor.ecole

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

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
        // The slot needs a non-null lesson when invoked, because the !! throws otherwise.
        val currentLesson = lesson!!
        // The step never goes below 1, so on the first step this tap does nothing.
        val onPrevious = { if (step.intValue > 1) step.intValue = step.intValue - 1; Unit }
        val onNext = {
            when {
                // With nSteps = 5, step 3 becomes 4, and step 5 becomes 6 with the celebration and
                // the spoken message. At step 6 no branch matches and the tap is ignored.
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
        // Restart works from any step, free colouring included, and brings the guide back.
        val onRestart = {
            step.intValue = 1
            showGuide.value = true
            Unit
        }
        val onToggleGuide = { showGuide.value = !showGuide.value; Unit }
        // Nothing is read during free colouring. Steps are 1-based, so step 2 reads steps[1].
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

/** La barre d'étapes d'une leçon de dessin, branchée sur l'étape en cours. */
@Composable
fun StepBar(lesson: DrawLesson?, kid: Kid, step: MutableIntState, nSteps: Int, read: (String) -> Unit, showGuide: MutableState<Boolean>) =
    StepBarSlot(lesson, kid, step, nSteps, read, showGuide)()

/** L'étape [step] de la leçon (au-delà de la dernière : le coloriage libre) et ses boutons. */
@Composable
fun StepBar(
    lesson: DrawLesson,
    step: Int,
    kid: Kid,
    showGuide: Boolean,
    onPrevious: () -> Unit,
    onNext: () -> Unit,
    onRestart: () -> Unit,
    onToggleGuide: () -> Unit,
    onSpeak: () -> Unit,
) {
    val n = lesson.steps.size
    Row(
        Modifier.fillMaxWidth().padding(bottom = 8.dp).clip(RoundedCornerShape(18.dp)).background(Pal.card)
            .padding(horizontal = 8.dp, vertical = 6.dp).testTag("step-bar"),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        HeadButton("◀", "Étape précédente", step > 1, onPrevious)
        // While step ≤ n, the text shows, for example, "Étape 2 / 5 : …" with that step's
        // description. Past n, it invites free colouring.
        Text(
            if (step <= n) "Étape $step / $n : ${lesson.steps[step - 1]}" else "Colorie ton dessin ! 🎨",
            Modifier.weight(1f).padding(horizontal = 6.dp),
            color = Pal.ink, fontSize = 17.sp, fontWeight = FontWeight.Bold, maxLines = 2, overflow = TextOverflow.Ellipsis,
        )
        // Listening and advancing exist only during the steps. With n = 5, the main button says
        // "Suivant ▶" up to step 4 and "Fini ✓" on step 5, and tapping it there starts colouring.
        if (step <= n) HeadButton("🔊", "Écouter l'étape", true, onSpeak)
        HeadButton(if (showGuide) "🙈" else "👀", if (showGuide) "Cacher le guide" else "Montrer le guide", true, onToggleGuide)
        HeadButton("🔄", "Recommencer la leçon", true, onRestart)
        if (step <= n) BigButton(if (step < n) "Suivant ▶" else "Fini ✓", color = kidColor(kid), onClick = onNext)
    }
}
