package fr.solnenor.ecole

/**
 * Libellés de ce que l'on cherche dans un problème (le tout, ce qui reste, une part, l'écart…).
 */
object Seek {
    /**
     * These are French labels shown to the player, so editing the text changes what is displayed.
     */
    const val TOUT = "Tout ensemble"
    const val RESTE = "Ce qui reste"
    const val PART = "Une part"
    const val PARTS = "Le nombre de parts"
    const val ECART = "L'écart entre les deux"
    const val AVANT = "Ce qu'il y avait au début"
    const val AJOUT = "Ce qui a été ajouté"
    const val GRAND = "Ce qu'a celui qui en a le plus"
    const val PETIT = "Ce qu'a celui qui en a le moins"
}
