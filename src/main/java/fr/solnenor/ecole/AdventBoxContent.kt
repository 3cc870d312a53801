/*
 * Renders one child's Advent calendar as a grid of doors and decides what each tap does from the
 * door's state in the store. Results go back to the caller through two MutableState holders:
 * `shown` receives a day and its gift, while `info` receives a message explaining why a door stays
 * shut. A full-width footer counts the opened doors.
 */
package fr.solnenor.ecole

import android.content.Context
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * La table du calendrier de l'Avent : la grille des cases, et ce qui se passe
 * à l'ouverture de chacune.
 */
internal class AdventBoxContent(
    private val kid: Kid,
    private val store: Store,
    private val ctx: Context,
    private val shown: MutableState<Pair<Int, Advent.Gift>?>,
    private val info: MutableState<String?>,
) {

    @Composable
    operator fun invoke(scope: BoxWithConstraintsScope) {
        // Six colonnes sur les écrans larges, quatre sinon
        val cols = if (scope.maxWidth > 700.dp) 6 else 4

        LazyVerticalGrid(
            columns = GridCells.Fixed(cols),
            modifier = Modifier.testTag("advent-grid"),
            contentPadding = PaddingValues(bottom = 28.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Grid position i shows the day at LAYOUT[i], so the order on screen follows LAYOUT
            // rather than the day numbers.
            items(Advent.LAYOUT.size) { i ->
                val day = Advent.LAYOUT[i]
                val state = Advent.state(store, kid, day)
                AdventDoor(kid, day, state, day == 24) {
                    // State is read again at tap time instead of reusing `state`, so the tap acts
                    // on the store's current value even if the value captured when the door was
                    // drawn is out of date.
                    when (Advent.state(store, kid, day)) {
                        // When open returns null, nothing is published and no party effect runs.
                        Advent.State.READY -> Advent.open(store, ctx, kid, day)?.let {
                            shown.value = day to it
                            Fx.party(true)
                        }
                        Advent.State.OPEN -> shown.value = day to Advent.gift(kid, day)
                        Advent.State.MISSION ->
                            info.value = "Finis d'abord ta mission du jour, et la case $day s'ouvre !"
                        Advent.State.LATER ->
                            info.value = "Patience : cette case s'ouvre le $day décembre."
                    }
                }
            }

            // Spanning maxLineSpan keeps the counter on its own full row with either 4 or 6
            // columns.
            item(span = { GridItemSpan(maxLineSpan) }) {
                Text(
                    "${Advent.opened(store, kid)} cases ouvertes sur 24",
                    color = Pal.soft,
                    fontSize = 16.sp,
                    modifier = Modifier.padding(top = 4.dp),
                )
            }
        }
    }
}
