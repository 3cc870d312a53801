/*
 * Draws one bead per loose unit and, on each tap, moves a unit into a box that carries every ten
 * into the bars count. It speaks the new total of each full ten and, once no loose units remain,
 * the final number. Both functions share the same four int states, so each tap changes the bead
 * count on the next recomposition.
 */
package fr.solnenor.ecole

import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

/** One tappable bead for each loose unit. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun FlowRowScope.PackExerciseFlowContent(
    loose: MutableIntState,
    inBox: MutableIntState,
    bars: MutableIntState,
    units: MutableIntState,
    say: (String) -> Unit,
) {
    repeat(loose.intValue) {
        val modifier = Modifier.testTag("maths-bead")
        // Keyed only on say, the remembered lambda still reads the state holders' current values
        // when tapped.
        val onTap = remember(say) { { onBeadTapped(loose, inBox, bars, units, say) } }
        Bead(30.dp, modifier = modifier.clickable(onClick = onTap))
    }
}

/** Handles one bead at a time: move it into the bar row, carry full groups up to the number. */
internal fun onBeadTapped(
    loose: MutableIntState,
    inBox: MutableIntState,
    bars: MutableIntState,
    units: MutableIntState,
    say: (String) -> Unit,
) {
    loose.intValue = loose.intValue - 1
    inBox.intValue = inBox.intValue + 1
    // Example: inBox 9 becomes 10, so it resets to 0, bars goes from 2 to 3, and "30" is spoken.
    if (inBox.intValue == 10) {
        inBox.intValue = 0
        bars.intValue = bars.intValue + 1
        say("${bars.intValue * 10}")
    }
    // The last bead moves the remaining box count into units; bars 3 with inBox 4 speaks "34".
    if (loose.intValue == 0) {
        units.intValue = inBox.intValue
        inBox.intValue = 0
        say("${bars.intValue * 10 + units.intValue}")
    }
}
