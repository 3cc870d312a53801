/*
 * Taps change four counters shared with the caller: loose falls, the box fills, a bar is added at
 * ten, and once nothing is loose the box's remainder becomes the units, so fewer beads are drawn
 * on each recomposition.
 */
package fr.solnenor.ecole

import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

/** The loose beads; each tap moves one into the box, and ten in the box make one bar. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun androidx.compose.foundation.layout.FlowRowScope.PackExerciseContent(
    loose: MutableIntState,
    say: (String) -> Unit,
    inBox: MutableIntState,
    bars: MutableIntState,
    units: MutableIntState,
) {
    for (b in 0 until loose.intValue) {
        Bead(30.dp, modifier = Modifier.testTag("maths-bead").clickable {
            loose.intValue -= 1
            inBox.intValue += 1
            // Reaching ten empties the box, so between taps it never holds more than nine.
            if (inBox.intValue == 10) {
                inBox.intValue = 0
                bars.intValue += 1
                say((bars.intValue * 10).toString())
            }
            if (loose.intValue == 0) {
                units.intValue = inBox.intValue
                inBox.intValue = 0
                // With 2 bars and 3 units, the total spoken is 23.
                val v = bars.intValue * 10 + units.intValue
                say(v.toString())
            }
        })
    }
}
