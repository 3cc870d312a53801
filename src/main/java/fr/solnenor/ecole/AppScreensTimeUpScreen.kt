/*
 * Wires TimeUpScreen's three actions to the shared back stack and to the store, and puts the
 * store's time-up result into timeUpState.
 */
package fr.solnenor.ecole

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList

internal class AppScreensTimeUpScreen(
    private val kid: Kid,
    private val store: Store,
    private val stack: SnapshotStateList<Dest>,
    private val timeUpState: MutableState<Boolean>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Keyed on kid so the pushed stories list is always for the kid currently shown.
        val onHistory: () -> Unit = remember(kid) {
            {
                stack.add(Dest.StoriesList(kid))
            }
        }
        val onHome: () -> Unit = remember {
            {
                // Pops from the end until one entry is left, so a stack of 3 loses 2; a stack of 1
                // or 0 stays as it is.
                while (stack.size > 1) stack.removeAt(stack.lastIndex)
            }
        }
        val onActivities: () -> Unit = remember(store, kid) {
            {
                val firstTime = store.timeUp(kid)
                timeUpState.value = firstTime
            }
        }
        TimeUpScreen(
            kid = kid,
            onStories = onHistory,
            onProfiles = onHome,
            onMore = onActivities,
        )
    }
}
