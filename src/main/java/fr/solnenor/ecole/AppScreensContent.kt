package fr.solnenor.ecole

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList

/**
 * Shows the screen for one destination and hands it go, back and a replace-top action that swaps
 * the current entry instead of pushing a new one.
 */
internal class AppScreensContent(
    private val dest: Dest,
    private val go: (Dest) -> Unit,
    private val back: () -> Unit,
    private val stack: SnapshotStateList<Dest>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Remembered with no keys, so it keeps the stack captured at first composition.
        // Calling it on an empty stack throws, since lastIndex is -1.
        // Replaces the top entry of the back stack with the given destination
        val replaceTop = remember { { d: Dest -> stack[stack.lastIndex] = d } }
        ScreenFor(
            dest,
            go,
            back,
            replaceTop,
        )
    }
}
