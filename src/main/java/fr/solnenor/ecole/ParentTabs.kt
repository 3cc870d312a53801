package fr.solnenor.ecole

import androidx.compose.material3.Tab
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState

/**
 * Un onglet par enfant ; l'onglet choisi est garde dans [tab].
 */
class ParentTabs(
    private val tab: MutableIntState,
) {
    @Composable
    fun Content() {
        // The stored tab is an index into KIDS; reordering KIDS selects another kid.
        KIDS.forEachIndexed { i, kid ->
            Tab(
                selected = tab.intValue == i,
                onClick = { tab.intValue = i },
                text = { TabContentFor(kid) },
            )
        }
    }
}
