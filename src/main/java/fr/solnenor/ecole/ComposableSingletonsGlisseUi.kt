package fr.solnenor.ecole

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

object GlisseUiLabels {
    /**
     * maxLines = 1 keeps these three labels from wrapping; overflowing text is cut off rather than
     * adding height.
     */
    internal val lambda_1: @Composable RowScope.() -> Unit = {
        Text("↩ Annuler", maxLines = 1)
    }
    internal val lambda_2: @Composable RowScope.() -> Unit = {
        Text("Recommencer", maxLines = 1)
    }
    internal val lambda_3: @Composable RowScope.() -> Unit = {
        Text("💡 Astuce", maxLines = 1)
    }
    internal val lambda_4: @Composable RowScope.() -> Unit = {
        Text("◀ Niveau d'avant")
    }
    internal val lambda_5: @Composable RowScope.() -> Unit = {
        Text("Niveau d'après ▶")
    }
}

// Les étiquettes des boutons de [GlisseSide].
@Composable internal fun RowScope.undoLabel() = GlisseUiLabels.lambda_1(this)
@Composable internal fun RowScope.restartLabel() = GlisseUiLabels.lambda_2(this)
@Composable internal fun RowScope.hintLabel() = GlisseUiLabels.lambda_3(this)
@Composable internal fun RowScope.prevLabel() = GlisseUiLabels.lambda_4(this)
@Composable internal fun RowScope.nextLabel() = GlisseUiLabels.lambda_5(this)
