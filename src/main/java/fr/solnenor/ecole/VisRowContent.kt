package fr.solnenor.ecole

import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** The beads of group g: groups alternate red and blue, the last group's crossed beads are faded
 *  and marked with a cross, and beads before lit are lit unless counting by group. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun androidx.compose.foundation.layout.FlowRowScope.VisRowContent(
    s: Int,
    seen: Int,
    g: Int,
    v: Vis,
    lit: Int,
) {
    for (i in 0 until s) {
        // Seen counts earlier groups' beads, so lit compares a position across all groups.
        val idx = seen + i
        // v must be Vis.Groups; the cast throws otherwise.
        val groups = v as Vis.Groups
        // Only the last group's final crossed beads are marked: s = 5, crossed = 2 marks i = 3 and
        // 4.
        val mark = g == groups.sizes.lastIndex && i >= s - groups.crossed
        Box(contentAlignment = Alignment.Center) {
            Bead(24.dp, color = if (g % 2 == 0) RED else BLUE, on = !groups.byGroup && !mark && idx < lit, Modifier.alpha(if (mark) .3f else 1f))
            if (mark) Text("\u2715", color = Pal.ink, fontSize = 16.sp, fontWeight = FontWeight.Black)
        }
    }
}
