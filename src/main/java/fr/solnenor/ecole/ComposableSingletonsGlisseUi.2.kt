@file:Suppress("UNCHECKED_CAST")

package fr.solnenor.ecole

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance

/**
 * The cast relies on the file-level UNCHECKED_CAST suppression. Each key differs from the others,
 * and callers pass the RowScope receiver, a Composer and an Int.
 */
internal val lambda_1: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(397072328, tracked = false, GlisseUiLambda1) as Function3<RowScope, Composer, Int, Unit>
internal val lambda_2: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(673375359, tracked = false, GlisseUiLambda2) as Function3<RowScope, Composer, Int, Unit>
internal val lambda_3: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(195412160, tracked = false, GlisseUiLambda3) as Function3<RowScope, Composer, Int, Unit>
internal val lambda_4: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-1139124442, tracked = false, GlisseUiLambda4) as Function3<RowScope, Composer, Int, Unit>
internal val lambda_5: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-297950627, tracked = false, GlisseUiLambda5) as Function3<RowScope, Composer, Int, Unit>
