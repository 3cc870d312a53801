package fr.solnenor.ecole

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance

/**
 * Each value holds one shared composable lambda instance. Rows reuse the same label content across
 * recompositions instead of getting a new lambda each time.
 */
object PousseUiLabels {
  /**
   * The trailing Int carries Compose change flags. maxLines = 1 keeps these first three labels on
   * one line, while the two level labels may wrap.
   */
  internal val lambda_1: (RowScope, Composer, Int) -> Unit =
    composableLambdaInstance(
      key = -1254291576,
      tracked = false,
      block = @Composable { _: RowScope ->
        Text("↩ Annuler", maxLines = 1)
      }
    ) as (RowScope, Composer, Int) -> Unit

  internal val lambda_2: (RowScope, Composer, Int) -> Unit =
    composableLambdaInstance(
      key = -977988545,
      tracked = false,
      block = @Composable { _: RowScope ->
        Text("Recommencer", maxLines = 1)
      }
    ) as (RowScope, Composer, Int) -> Unit

  internal val lambda_3: (RowScope, Composer, Int) -> Unit =
    composableLambdaInstance(
      key = -1455951744,
      tracked = false,
      block = @Composable { _: RowScope ->
        Text("💡 Astuce", maxLines = 1)
      }
    ) as (RowScope, Composer, Int) -> Unit

  internal val lambda_4: (RowScope, Composer, Int) -> Unit =
    composableLambdaInstance(
      key = 1504478950,
      tracked = false,
      block = @Composable { _: RowScope ->
        Text("◀ Niveau d'avant")
      }
    ) as (RowScope, Composer, Int) -> Unit

  internal val lambda_5: (RowScope, Composer, Int) -> Unit =
    composableLambdaInstance(
      key = -1949314531,
      tracked = false,
      block = @Composable { _: RowScope ->
        Text("Niveau d'après ▶")
      }
    ) as (RowScope, Composer, Int) -> Unit
}
