package fr.solnenor.ecole

/**
 * État partagé pour les tests des Sons : l'item en cours et le player.
 */
object SonsTest {
    /**
     * Plain global state with no locking; values stay until overwritten.
     */
    var item: Sons.Item? = null
    var player: SonsPlayer? = null

    /** Vrai : le player ne joue aucun audio. */
    var instant: Boolean = false
}
