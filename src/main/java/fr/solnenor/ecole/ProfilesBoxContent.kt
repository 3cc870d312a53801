/*
 * Lays out profile cards for the shown kids inside a BoxWithConstraints. It builds one
 * ProfilesCards from the kids, navigation callback and store, then calls it inside a Row or
 * Column, passing a weight(1f) modifier.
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

internal class ProfilesBoxContent(
    private val shown: List<Kid>,
    private val go: (Dest) -> Unit,
    private val store: Store,
) {
    @Composable
    operator fun invoke(scope: BoxWithConstraintsScope) {
        val cards = ProfilesCards(shown, go, store)
        // Landscape lays the cards out side by side, portrait stacks them.
        if (scope.maxWidth > scope.maxHeight)
            // A square box, with width equal to height, takes the Column branch because the test
            // is strict; one kid narrows the row to 45% width instead of 85%.
            Row(
                Modifier.fillMaxWidth(if (shown.size == 1) .45f else .85f).fillMaxHeight(.92f),
                horizontalArrangement = Arrangement.spacedBy(28.dp),
                verticalAlignment = Alignment.Top,
            ) { cards(Modifier.weight(1f).fillMaxHeight()) }
        else
            Column(
                Modifier.fillMaxWidth(.8f).fillMaxHeight(if (shown.size == 1) .6f else 1f),
                verticalArrangement = Arrangement.spacedBy(24.dp),
                horizontalAlignment = Alignment.Start,
            ) { cards(Modifier.weight(1f).fillMaxWidth()) }
    }
}
