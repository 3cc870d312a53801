package fr.solnenor.ecole

/** Une île thématique définie par son rectangle sur la carte (de [x0],[y0] à [x1],[y1], bornes comprises).
 *  [open] indique si l'île est ouverte. */
data class Isle(
    val id: String, val name: String, val domain: String,
    val x0: Int, val y0: Int, val x1: Int, val y1: Int,
    val open: Boolean,
) {
    /**
     * Bounds are inclusive, so x0..x1 is x1-x0+1 wide. If x0 > x1, nothing is contained.
     */
    fun contains(x: Int, y: Int) = x in x0..x1 && y in y0..y1
}
