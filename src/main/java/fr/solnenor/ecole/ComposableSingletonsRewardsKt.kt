package fr.solnenor.ecole

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance

// Renommé : le compilateur Compose produit lui-même ComposableSingletons$RewardsKt pour Rewards.kt.
object RewardsLabels {
  /**
   * One shared label instance. Its block ignores the RowScope receiver and reads no state.
   */
  internal val lambda_1: (RowScope, Composer, Int) -> Unit =
    composableLambdaInstance(
      key = 1080063320,
      tracked = false,
      block = @Composable { _: RowScope ->
        Text("Plus tard")
      }
    ) as (RowScope, Composer, Int) -> Unit
}
