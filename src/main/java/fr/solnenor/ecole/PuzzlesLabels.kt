/*
 * Holds two fixed text labels as composable lambdas made once in a singleton, each drawing one
 * Text in a RowScope with no line limit.
 */
package fr.solnenor.ecole

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance

object PuzzlesLabels {
  internal val clearLabel: (RowScope, Composer, Int) -> Unit =
    composableLambdaInstance(
      key = 2054057919,
      tracked = false,
      block = @Composable { _: RowScope ->
        Text("Effacer")
      }
    ) as (RowScope, Composer, Int) -> Unit

  /**
   * Same fixed key, tracked = false and cast pattern as the clear label.
   */
  internal val newCodeLabel: (RowScope, Composer, Int) -> Unit =
    composableLambdaInstance(
      key = 367690104,
      tracked = false,
      block = @Composable { _: RowScope ->
        Text("Nouveau code")
      }
    ) as (RowScope, Composer, Int) -> Unit
}
