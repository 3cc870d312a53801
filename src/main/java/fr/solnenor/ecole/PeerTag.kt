package fr.solnenor.ecole

import androidx.compose.ui.graphics.Path

/** État partagé de la balise d'un pair. */
object PeerTag {
    /**
     * Volatile so a write on one thread is seen by readers on others.
     */
    @Volatile
    var arrow = false
    val path = Path()      // tracé réutilisé
}
