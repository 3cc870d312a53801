/*
 * Keeps a small set of fixed composable labels for the cinema screens, each built once as an
 * object field so every use shares one instance. Each block is wrapped by composableLambdaInstance
 * under its own key with tracked = false. It is then cast to the runtime function shape that takes
 * the scope, the Composer and the changed-flags Int, which is how composable content is called.
 */
package fr.solnenor.ecole

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/**
 * The fields are set once, when the object is first touched. None of the blocks reads any outside
 * state, so a field never has to be rebuilt.
 */
object `ComposableSingletons$CineKt` {

    internal val lambda_1: (RowScope, Composer, Int) -> Unit = composableLambdaInstance(
        key = 1500272998,
        tracked = false,
        block = @Composable { _: RowScope -> },
    ) as (RowScope, Composer, Int) -> Unit

    internal val lambda_2: (RowScope, Composer, Int) -> Unit = composableLambdaInstance(
        key = -440309016,
        tracked = false,
        block = @Composable { _: RowScope -> },
    ) as (RowScope, Composer, Int) -> Unit

    internal val lambda_3: (LazyGridItemScope, Composer, Int) -> Unit = composableLambdaInstance(
        key = -1528580605,
        tracked = false,
        block = @Composable { _: LazyGridItemScope -> },
    ) as (LazyGridItemScope, Composer, Int) -> Unit

    internal val lambda_4: (RowScope, Composer, Int) -> Unit = composableLambdaInstance(
        key = 1330237243,
        tracked = false,
        block = @Composable { _: RowScope -> },
    ) as (RowScope, Composer, Int) -> Unit

    /**
     * Bold heading text. The RowScope parameter is ignored, so the label lays out the same in any
     * row slot.
     */
    internal val lambda_5: (RowScope, Composer, Int) -> Unit = composableLambdaInstance(
        key = -365786116,
        tracked = false,
        block = @Composable { _: RowScope ->
            Text("Les autres vidéos", fontWeight = FontWeight.Bold)
        },
    ) as (RowScope, Composer, Int) -> Unit

    internal val lambda_6: (RowScope, Composer, Int) -> Unit = composableLambdaInstance(
        key = 832045020,
        tracked = false,
        block = @Composable { _: RowScope ->
            Text("\u2039 Les autres vidéos", fontWeight = FontWeight.ExtraBold)
        },
    ) as (RowScope, Composer, Int) -> Unit

    /**
     * The escape is the Unicode minus sign, the same character Coach uses for subtraction. It is
     * paired with the "+" label below at the same 18 sp size.
     */
    internal val lambda_7: (RowScope, Composer, Int) -> Unit = composableLambdaInstance(
        key = -1374886113,
        tracked = false,
        block = @Composable { _: RowScope ->
            Text(
                text = "\u2212",
                fontSize = 18.sp,
            )
        },
    ) as (RowScope, Composer, Int) -> Unit

    internal val lambda_8: (RowScope, Composer, Int) -> Unit = composableLambdaInstance(
        key = 1497967830,
        tracked = false,
        block = @Composable { _: RowScope ->
            Text(
                text = "+",
                fontSize = 18.sp,
            )
        },
    ) as (RowScope, Composer, Int) -> Unit

    /**
     * Plain label with the default size and weight.
     */
    internal val lambda_9: (RowScope, Composer, Int) -> Unit = composableLambdaInstance(
        key = -2001686038,
        tracked = false,
        block = @Composable { _: RowScope ->
            Text("Défaut")
        },
    ) as (RowScope, Composer, Int) -> Unit
}
