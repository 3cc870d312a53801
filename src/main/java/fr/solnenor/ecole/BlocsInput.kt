package fr.solnenor.ecole

/** Les commandes d'un pas de simulation, venant du joystick ou du pilote automatique. */
class BlocsInput(var mx: Float = 0f, var mz: Float = 0f, var jump: Boolean = false)
