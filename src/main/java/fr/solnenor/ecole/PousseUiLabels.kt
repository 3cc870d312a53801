/*
 * Keeps fixed button labels as composable lambdas created once inside a singleton, so every use
 * shares one instance instead of building a new lambda on each composition. Each one takes the
 * RowScope of its slot, the current Composer and an Int of change flags, and only draws a Text.
 */
package fr.solnenor.ecole

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance

object PousseUiLabels {
  /**
   * The fixed key lets the runtime match this lambda to the same group each time, and tracked is
   * false because the block never changes.
   */
  internal val undoButtonLabel: (RowScope, Composer, Int) -> Unit =
    composableLambdaInstance(
      key = -1254291576,
      tracked = false,
      block = @Composable { _: RowScope ->
        Text("↩ Annuler", maxLines = 1)
      }
    ) as (RowScope, Composer, Int) -> Unit

  internal val restartButtonLabel: (RowScope, Composer, Int) -> Unit =
    composableLambdaInstance(
      key = -977988545,
      tracked = false,
      block = @Composable { _: RowScope ->
        Text("Recommencer", maxLines = 1)
      }
    ) as (RowScope, Composer, Int) -> Unit

  internal val hintButtonLabel: (RowScope, Composer, Int) -> Unit =
    composableLambdaInstance(
      key = -1455951744,
      tracked = false,
      block = @Composable { _: RowScope ->
        Text("💡 Astuce", maxLines = 1)
      }
    ) as (RowScope, Composer, Int) -> Unit

  /**
   * The two level labels set no maxLines, so their text may wrap.
   */
  internal val previousLevelButtonLabel: (RowScope, Composer, Int) -> Unit =
    composableLambdaInstance(
      key = 1504478950,
      tracked = false,
      block = @Composable { _: RowScope ->
        Text("◀ Niveau d'avant")
      }
    ) as (RowScope, Composer, Int) -> Unit

  internal val nextLevelButtonLabel: (RowScope, Composer, Int) -> Unit =
    composableLambdaInstance(
      key = -1949314531,
      tracked = false,
      block = @Composable { _: RowScope ->
        Text("Niveau d'après ▶")
      }
    ) as (RowScope, Composer, Int) -> Unit
}
