package fr.solnenor.ecole

import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

/**
 * Shows the screen for one destination and hands it go, back and a replace-top action that swaps
 * the current entry instead of pushing a new one.
 */
internal class AppScreensContent(
    private val dest: Dest,
    private val go: (Dest) -> Unit,
    private val back: () -> Unit,
    private val stack: SnapshotStateList<Dest>,
) : (Composer, Int) -> Unit {
    @Suppress("UNCHECKED_CAST")
    override fun invoke(`$composer`: Composer, `$changed`: Int) {
        sourceInformation(`$composer`, "C200@10185L31,200@10159L57:MainActivity.kt#wcu3k1")
        // Skip only when the low bits report nothing changed and the composer allows skipping;
        // otherwise the screen is rebuilt.
        if (`$changed` and 0x3 != 2 || !`$composer`.skipping) {
            if (isTraceInProgress()) {
                traceEventStart(1738055866, `$changed`, -1, "fr.solnenor.ecole.AppScreens.<anonymous>.<anonymous>.<anonymous> (MainActivity.kt:200)")
            }
            `$composer`.startReplaceGroup(1930831633)
            sourceInformation(`$composer`, "CC(remember):MainActivity.kt#9igjgp")
            // Remembered with no keys, so it keeps the stack captured at first composition.
            // Calling it on an empty stack throws, since lastIndex is -1.
            var replaceTop = `$composer`.rememberedValue()
            if (replaceTop === Composer.Empty) {
                // Replaces the top entry of the back stack with the given destination
                val action: (Dest) -> Unit = { d: Dest -> stack[stack.lastIndex] = d }
                replaceTop = action
                `$composer`.updateRememberedValue(action)
            }
            `$composer`.endReplaceGroup()
            ScreenFor(
                dest,
                go,
                back,
                replaceTop as (Dest) -> Unit,
                `$composer`,
                3456,
            )
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            `$composer`.skipToGroupEnd()
        }
    }
}
