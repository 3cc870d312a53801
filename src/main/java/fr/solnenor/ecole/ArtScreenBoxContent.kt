/*
 * Holds the screen's Compose states in its constructor and hands the same objects to several
 * children: tool goes to both panels, and step drives both the step bar and the spoken
 * instruction. Calling the instance with a BoxWithConstraintsScope, from inside a composition,
 * picks the layout from the measured bounds. The engine, view and optional guide layer reach only
 * the canvas.
 */
package fr.solnenor.ecole

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Contenu de l'écran d'art : en paysage, outils / canevas / couleurs sur une ligne ;
 * sinon barre d'étapes, canevas, couleurs puis outils en colonne.
 * La consigne de l'étape en cours est lue automatiquement.
 */
class ArtScreenBoxContent(
    private val kid: Kid,
    private val lesson: DrawLesson?,
    private val read: (String) -> Unit,
    private val step: MutableIntState,
    private val nSteps: Int,
    private val showGuide: MutableState<Boolean>,
    private val mode: String,
    private val page: ColoringPage?,
    private val tool: MutableState<ArtTool>,
    private val size: MutableFloatState,
    private val inside: MutableState<Boolean>,
    private val sym: MutableIntState,
    private val papers: MutableState<Boolean>,
    private val askClear: MutableState<Boolean>,
    private val stamp: MutableState<String>,
    private val color: MutableIntState,
    private val more: MutableState<Boolean>,
    private val engine: PaintEngine,
    private val view: ArtView,
    private val guide: GuideLayer?,
) {
    /**
     * Must run in a composable context, receiving the constraints scope of the parent
     * BoxWithConstraints.
     */
    @Composable
    operator fun invoke(scope: BoxWithConstraintsScope) {
        // The comparison is strict, so a square area (for example 600 by 600 dp) falls into the
        // column layout.
        val landscape = scope.maxWidth > scope.maxHeight

        // Steps are counted from 1, so step 1 reads steps[0]; step 0, a step beyond the list, or a
        // null lesson gives null.
        val lessonStep = lesson?.steps?.getOrNull(step.intValue - 1)
        // The text is null without a lesson step, and the current step number is passed as the
        // key.
        AutoReadConsigne(
            kid,
            if (lesson == null || lessonStep == null) null
            else "Étape ${step.intValue} : $lessonStep. Repasse sur le trait en couleur.",
            read,
            key = step.intValue
        )

        if (landscape) {
            Row(Modifier.fillMaxSize(), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
                ToolsPanel(landscape, kid, mode, page, tool, size, inside, sym, papers, askClear, Modifier.width(152.dp).fillMaxHeight())
                // The weight gives this column the width left after the fixed 152 and 148 dp
                // panels and two 12 dp gaps: 800 dp wide leaves 476 dp.
                Column(Modifier.weight(1f).fillMaxHeight(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
                    lesson?.let { StepBar(it, kid, step, nSteps, read, showGuide) }
                    Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.Center) {
                        ArtCanvas(engine, view, guide = guide)
                    }
                }
                ColorsPanel(landscape, kid, stamp, color, tool, more, Modifier.width(148.dp).fillMaxHeight())
            }
        } else {
            // The step bar is emitted only when a lesson exists.
            Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(10.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                lesson?.let { StepBar(it, kid, step, nSteps, read, showGuide) }
                // The canvas box takes whatever height the step bar and both panels leave.
                Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.Center) {
                    ArtCanvas(engine, view, guide = guide)
                }
                ColorsPanel(landscape, kid, stamp, color, tool, more, Modifier.fillMaxWidth())
                ToolsPanel(landscape, kid, mode, page, tool, size, inside, sym, papers, askClear, Modifier.fillMaxWidth())
            }
        }
    }

}
