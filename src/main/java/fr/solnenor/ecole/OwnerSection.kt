/*
 * Renders a notice, then the owner picker and the parent code box, both working on the same store
 * passed in.
 */
package fr.solnenor.ecole

class OwnerSection(private val store: Store) {


    @androidx.compose.runtime.Composable
    fun androidx.compose.foundation.layout.ColumnScope.Body() {
        androidx.compose.material3.Text(
            "Choisis à qui appartient la tablette. Avec un seul enfant, elle s'ouvre sur son profil et l'autre profil n'apparaît plus.",
            color = Pal.soft
        )
        OwnerBox(store)
        ParentCodeBox(store)
    }
}
