package fr.solnenor.ecole

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

object `ComposableSingletons$CineYoutubeKt` {

    /**
     * The icon and label share one string, so both take 16 sp and ExtraBold. In the type, Composer
     * and the Int changed-flags bitmask are supplied when the lambda is invoked.
     */
    internal val lambda_1: (RowScope, Composer, Int) -> Unit = composableLambdaInstance(
        key = 1095262377,
        tracked = false,
        block = @Composable { _: RowScope ->
            Text(
                text = "🔎 Recherche",
                fontSize = 16.sp,
                fontWeight = FontWeight.ExtraBold,
            )
        },
    ) as (RowScope, Composer, Int) -> Unit

    internal val lambda_2: (RowScope, Composer, Int) -> Unit = composableLambdaInstance(
        key = -1529078917,
        tracked = false,
        block = @Composable { _: RowScope ->
            Text(
                text = "Réessayer",
                fontSize = 17.sp,
                fontWeight = FontWeight.ExtraBold,
            )
        },
    ) as (RowScope, Composer, Int) -> Unit
}
