package fr.solnenor.ecole

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

// Section partagee, commune a tous les enfants.
@Composable
internal fun ColumnScope.RoomParentSection(store: Store) {
    // Gets only the store, unlike the sections that also take a kid.
    RoomParentBox(store = store)
}
