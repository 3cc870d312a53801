package fr.solnenor.ecole

data class IsleObject(
    val id: String,
    val type: String,
    val x: Int,
    val y: Int,                            // coin haut-gauche (tuiles)
    val quest: Int = -1,                   // quête attachée ou -1
    val isle: String? = null,              // île d'origine ; null = aucune
) {
    val w get() = IsleMap.footprint(type).first
    val h get() = IsleMap.footprint(type).second

    /**
     * Half-open bounds: an object at x=4 with w=3 covers tiles 4, 5 and 6, not 7.
     */
    fun covers(tx: Int, ty: Int) = tx in x until x + w && ty in y until y + h

    /** Centre effectif */
    val cx get() = x + w / 2f
    val cy get() = y + h / 2f
}
