/*
 * Holds the Glisse button labels as composable lambdas with a RowScope receiver. The small
 * RowScope extensions at the end let a button's content slot call undoLabel() and the others, each
 * invoking its stored lambda with the current row scope.
 */
package fr.solnenor.ecole

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

object GlisseUiLabels {
    /**
     * maxLines = 1 keeps these three labels from wrapping; overflowing text is cut off rather than
     * adding height.
     */
    internal val undoButtonLabel: @Composable RowScope.() -> Unit = {
        Text("↩ Annuler", maxLines = 1)
    }
    internal val restartButtonLabel: @Composable RowScope.() -> Unit = {
        Text("Recommencer", maxLines = 1)
    }
    internal val hintButtonLabel: @Composable RowScope.() -> Unit = {
        Text("💡 Astuce", maxLines = 1)
    }
    /**
     * Unlike the three labels above, the two level labels set no maxLines, so they can wrap onto a
     * second line.
     */
    internal val previousLevelButtonLabel: @Composable RowScope.() -> Unit = {
        Text("◀ Niveau d'avant")
    }
    internal val nextLevelButtonLabel: @Composable RowScope.() -> Unit = {
        Text("Niveau d'après ▶")
    }
}

// Les étiquettes des boutons de [GlisseSide].
@Composable internal fun RowScope.undoLabel() = GlisseUiLabels.undoButtonLabel(this)
@Composable internal fun RowScope.restartLabel() = GlisseUiLabels.restartButtonLabel(this)
@Composable internal fun RowScope.hintLabel() = GlisseUiLabels.hintButtonLabel(this)
@Composable internal fun RowScope.prevLabel() = GlisseUiLabels.previousLevelButtonLabel(this)
@Composable internal fun RowScope.nextLabel() = GlisseUiLabels.nextLevelButtonLabel(this)
