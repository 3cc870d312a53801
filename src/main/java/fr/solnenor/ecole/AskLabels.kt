/*
 * Keeps two button labels, a speaker emoji and the close text, as reassignable composable lambdas
 * with a RowScope receiver, so they fit row-shaped content slots.
 */
package fr.solnenor.ecole

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

internal object AskLabels {
    internal var speakerLabel: @androidx.compose.runtime.Composable (RowScope.() -> Unit) =
            @Composable { Text("🔊", fontSize = 20.sp) }

    internal var closeLabel: @androidx.compose.runtime.Composable (RowScope.() -> Unit) =
            @Composable { Text("Fermer", fontSize = 17.sp) }
}
