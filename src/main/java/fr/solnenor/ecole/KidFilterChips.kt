/*
 * Shows the tablet-owner chooser: a hint text, then a row with an all-children chip and one chip
 * per entry of KIDS, then ParentCodeBox. A chip is marked selected when store.owner() equals its
 * value. Clicking a chip writes through store.setOwner, and the selection is read back from the
 * store when the row is drawn again.
 */
package fr.solnenor.ecole

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.dp

/** Choix de l'enfant à qui appartient la tablette, suivi du code parent. */
class KidFilterChips(private val store: Store) {

  @Composable
  operator fun invoke(scope: ColumnScope) {
    Text(
      "Choisis à qui appartient la tablette. Avec un seul enfant, elle s'ouvre sur son profil " +
        "et l'autre profil n'apparaît plus.",
      color = Pal.soft,
    )
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
      FilterChip(
        selected = store.owner() == "",
        onClick = { store.setOwner("") },
        label = { AllChipLabel() },
      )
      // As long as the KIDS ids are distinct and non-empty, at most one chip matches the stored
      // owner.
      KIDS.forEach { k ->
        FilterChip(
          selected = store.owner() == k.id,
          onClick = { store.setOwner(k.id) },
          label = { KidChipLabel(k) },
        )
      }
    }
    ParentCodeBox(store)
  }
}
