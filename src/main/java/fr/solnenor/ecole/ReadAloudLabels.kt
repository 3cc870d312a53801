/*
 * Holds two fixed labels as composable lambdas made once in a singleton, each for a different
 * scope: the title runs inside a lazy list item and the other label inside a row. Each is cast to
 * a plain function taking its scope, the Composer and an Int of flags, so callers must pass the
 * matching scope type.
 */
package fr.solnenor.ecole

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

object ReadAloudLabels {
  /**
   * The 6 dp top padding and black weight set this text apart as a heading.
   */
  internal val chooseTextTitle: (LazyItemScope, Composer, Int) -> Unit =
    composableLambdaInstance(
      key = 286651070,
      tracked = false,
      block = @Composable { _: LazyItemScope ->
        Text(
          text = "Choisis un texte",
          modifier = Modifier.padding(top = 6.dp),
          fontSize = 23.sp,
          fontWeight = FontWeight.Black
        )
      }
    ) as (LazyItemScope, Composer, Int) -> Unit

  internal val otherTextLabel: (RowScope, Composer, Int) -> Unit =
    composableLambdaInstance(
      key = 726875277,
      tracked = false,
      block = @Composable { _: RowScope ->
        Text(
          text = "Autre texte",
          fontSize = 17.sp
        )
      }
    ) as (RowScope, Composer, Int) -> Unit
}
