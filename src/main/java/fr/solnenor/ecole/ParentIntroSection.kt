/*
 * Shows the instruction about choosing the tablet's owner, followed by OwnerBox and then
 * ParentCodeBox, both bound to the same store, in that order on screen.
 */
package fr.solnenor.ecole

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/** Choix du propriétaire de la tablette, puis le code parent. */
internal class ParentIntroSection(
    private val store: Store
) {
    @Composable
    operator fun invoke(scope: ColumnScope) {
        Text(
            text = "Choisis à qui appartient la tablette. Avec un seul enfant, elle s'ouvre sur son profil et l'autre profil n'apparaît plus.",
            color = Pal.soft
        )
        OwnerBox(store)
        ParentCodeBox(store)
    }
}
