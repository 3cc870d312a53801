package fr.solnenor.ecole

/**
 * Une porte : ses cellules [cells], la zone [zone] qui lui est liée, et son état [open]
 * (fermée au départ).
 */
class Gate(
    val id: Int,
    val cells: List<Aabb>,
    val zone: Aabb,
) {
    /**
     * Every gate starts closed; the public setter lets any caller open it.
     */
    var open = false
}
