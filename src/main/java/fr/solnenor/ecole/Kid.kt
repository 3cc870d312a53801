package fr.solnenor.ecole

/**
 * Un enfant : son prénom, son niveau par défaut, son emoji et sa notion de
 * départ.
 */
data class Kid(
    val id: String,
    val name: String,
    val defaultLevel: String,
    val emoji: String,
    val young: Boolean,
    val startSkill: Int,
) {
    /**
     * Worked out from name on each read, not stored.
     */
    val ofName get() = deName(name)
}
