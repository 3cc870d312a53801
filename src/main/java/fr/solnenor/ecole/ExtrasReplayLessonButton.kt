/*
 * Shows "Revoir la leçon" with no size override, so the ambient text style applies.
 */
package fr.solnenor.ecole

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun RowScope.ExtrasReplayLessonButton() {
    Text("Revoir la leçon")
}
