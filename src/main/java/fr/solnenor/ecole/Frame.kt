package fr.solnenor.ecole

/** réserve de commandes de dessin, réutilisées d'une image à l'autre */
object Frame {
    var used = 0
    val pool = ArrayList<Cmd>()
    /** dessin en cours ; se vide à chaque [reset] mais CONSERVE sa capacité */
    val list = ArrayList<Cmd>(96)
    /**
     * Grows the pool only when every Cmd is in use. A reused Cmd may still hold last frame's
     * values.
     */
    fun next(): Cmd {
        if (used == pool.size) pool.add(Cmd())
        return pool[used++].also { list += it }
    }
    /**
     * Pool objects are handed out again, so no Cmd should be kept across frames.
     */
    fun reset() { used = 0; list.clear() }
    /** ordre du peintre : tri par le bas de chaque commande */
    val byBottom = Comparator<Cmd> { a, b -> a.bottom.compareTo(b.bottom) }
}
