package fr.solnenor.ecole

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/**
 * None of these blocks capture anything, so each label is a single shared instance with tracked =
 * false.
 */
object `ComposableSingletons$CoachKt` {

    internal val lambda_1: (RowScope, Composer, Int) -> Unit = composableLambdaInstance(
        key = -1357193797,
        tracked = false,
        block = @Composable { _: RowScope ->
            Text(
                text = "Pourquoi ?",
                fontSize = 18.sp,
                fontWeight = FontWeight.Bold,
            )
        },
    ) as (RowScope, Composer, Int) -> Unit

    /**
     * This uses the same 18 sp as the other labels here, but without the Bold weight of "Pourquoi
     * ?".
     */
    internal val lambda_2: (RowScope, Composer, Int) -> Unit = composableLambdaInstance(
        key = -1388652939,
        tracked = false,
        block = @Composable { _: RowScope ->
            Text(
                text = "Encore !",
                fontSize = 18.sp,
            )
        },
    ) as (RowScope, Composer, Int) -> Unit

    internal val lambda_3: (RowScope, Composer, Int) -> Unit = composableLambdaInstance(
        key = -328230381,
        tracked = false,
        block = @Composable { _: RowScope ->
            Text(
                text = "\uD83D\uDD0A Écouter",
                fontSize = 18.sp,
            )
        },
    ) as (RowScope, Composer, Int) -> Unit
}
