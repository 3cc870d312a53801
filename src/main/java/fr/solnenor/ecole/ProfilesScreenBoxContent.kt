/*
 * Lays out profile cards for the given kids inside a constrained box. A row is used when the box
 * is wider than tall, and a column otherwise. The caller passes its BoxWithConstraintsScope into
 * invoke, whose maximum sizes choose the branch.
 */
package fr.solnenor.ecole

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * The main content box of [ProfilesScreen]: the profile cards laid out in a
 * `BoxWithConstraints`, with an orientation-dependent Row/Column branching.
 */
internal class ProfilesScreenBoxContent(
    private val shown: List<Kid>,
    private val go: (Dest) -> Unit,
    private val store: Store,
) {
    @Composable
    operator fun invoke(boxScope: BoxWithConstraintsScope) {
        // A square box is not wide, so it gets the column; an 800 by 600 box gets the row.
        val wide = boxScope.maxWidth > boxScope.maxHeight
        // One kid narrows the row to 45% of the width instead of 85%, or shortens the column to
        // 60% of the height.
        val singleKid = (shown.size == 1)
        val profilesCards = profilesCards(shown, go, store)
        if (wide) {
            Row(
                Modifier.fillMaxWidth(if (singleKid) 0.45f else 0.85f).fillMaxHeight(0.92f),
                horizontalArrangement = Arrangement.spacedBy(28.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Equal weights split the row width left after the 28dp gaps evenly, so three
                // cards each take a third.
                profilesCards(Modifier.weight(1f).fillMaxHeight())
            }
        } else {
            Column(
                Modifier.fillMaxWidth(0.8f).fillMaxHeight(if (singleKid) 0.6f else 1f),
                verticalArrangement = Arrangement.spacedBy(24.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                // Here the weights split the column height instead, after the 24dp gaps.
                profilesCards(Modifier.weight(1f).fillMaxWidth())
            }
        }
    }
}
