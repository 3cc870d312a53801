package fr.solnenor.ecole

import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

/**
 * Shows the time-up screen for one kid and wires its history, home and activities actions to the
 * back stack and the store.
 */
internal class AppScreensTimeUpScreen(
    private val kid: Kid,
    private val store: Store,
    private val stack: SnapshotStateList<Dest>,
    private val timeUpState: MutableState<Boolean>,
) : (Composer, Int) -> Unit {
    @Suppress("UNCHECKED_CAST")
    override fun invoke(`$composer`: Composer, `$changed`: Int) {
        sourceInformation(`$composer`, "C204@10514L36,204@10565L58,204@10634L30,204@10484L181:MainActivity.kt#wcu3k1")
        if (`$changed` and 0x3 != 2 || !`$composer`.skipping) {
            if (isTraceInProgress()) {
                traceEventStart(-1141623518, `$changed`, -1, "fr.solnenor.ecole.AppScreens.<anonymous>.<anonymous> (MainActivity.kt:204)")
            }
            `$composer`.startReplaceGroup(963244727)
            sourceInformation(`$composer`, "CC(remember):MainActivity.kt#9igjgp")
            // Keyed on kid so the pushed list always belongs to the kid now shown.
            val kidChanged = `$composer`.changed(kid)
            var onHistory = `$composer`.rememberedValue()
            if (kidChanged || onHistory === Composer.Empty) {
                val action: () -> Unit = {
                    stack.add(Dest.StoriesList(kid))
                }
                onHistory = action
                `$composer`.updateRememberedValue(action)
            }
            `$composer`.endReplaceGroup()
            `$composer`.startReplaceGroup(963246381)
            sourceInformation(`$composer`, "CC(remember):MainActivity.kt#9igjgp")
            var onHome = `$composer`.rememberedValue()
            // Pops until only the root remains. A stack of 4 loses 3 entries, and an empty or
            // single-entry stack is left alone.
            if (onHome === Composer.Empty) {
                val action: () -> Unit = {
                    while (stack.size > 1) stack.removeAt(stack.lastIndex)
                }
                onHome = action
                `$composer`.updateRememberedValue(action)
            }
            `$composer`.endReplaceGroup()
            `$composer`.startReplaceGroup(963248561)
            sourceInformation(`$composer`, "CC(remember):MainActivity.kt#9igjgp")
            // Non-short-circuit or, so both changed checks always run and both remembered keys
            // stay in step.
            val activitiesChanged = `$composer`.changedInstance(store) or `$composer`.changed(kid)
            var onActivities = `$composer`.rememberedValue()
            if (activitiesChanged || onActivities === Composer.Empty) {
                val action: () -> Unit = {
                    val firstTime = store.timeUp(kid)
                    timeUpState.value = firstTime
                }
                onActivities = action
                `$composer`.updateRememberedValue(action)
            }
            `$composer`.endReplaceGroup()
            TimeUpScreen(
                kid = kid,
                onHistory = onHistory as () -> Unit,
                onHome = onHome as () -> Unit,
                onActivities = onActivities as () -> Unit,
                `$composer`,
                384,
            )
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            `$composer`.skipToGroupEnd()
        }
    }
}
