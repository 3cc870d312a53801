package fr.solnenor.ecole

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Renommé : le compilateur Compose produit lui-même ComposableSingletons$RewardsKt pour Rewards.kt.
object RewardsLabels {
  /**
   * One shared label instance. Its block ignores the RowScope receiver and reads no state.
   */
  internal val laterLabel: @Composable RowScope.() -> Unit = {
    Text("Plus tard")
  }
}
