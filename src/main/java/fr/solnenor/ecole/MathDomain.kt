package fr.solnenor.ecole

/** Les domaines de maths, chacun avec son titre affiché. */
enum class MathDomain(val title: String) {
    /**
     * values() and ordinal follow this declaration order, so reordering changes both.
     */
    NOMBRES("Les nombres"),
    CALCUL("Ajouter et enlever"),
    MULT("Groupes et partages"),
    PROBLEMES("Les problèmes"),
    GRANDEURS("La monnaie"),
}
