package fr.solnenor.ecole

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

/** Libellé du bouton « mettre de côté » de la fiche d'un objet, selon qu'un objet est déjà réservé. */
@Composable
internal fun RowScope.PinLabel(store: Store, kid: Kid) {
    // When a hold already exists, pinning this item replaces it, and the label says so.
    val hold = store.shopHold(kid)
    Text(
        if (hold != null) "📌 Mettre de côté à la place" else "📌 Mettre de côté : prix gardé 7 jours",
        fontSize = 15.sp
    )
}
