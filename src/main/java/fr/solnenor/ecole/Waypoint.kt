package fr.solnenor.ecole

// Un point du parcours (x, y, z). [mover] : indice du véhicule (-1 : aucun).
// [boardAtA] : on monte dans le véhicule ici. [leaveAtB] : on le quitte ici.
// [holdZ] : hauteur fixe du véhicule (0 par défaut).
class Waypoint(
    val x: Float, val y: Float, val z: Float,
    val mover: Int = -1, val boardAtA: Boolean = false, val leaveAtB: Boolean = false,
    val holdZ: Float = 0f,
)
