package fr.solnenor.ecole

/** Un point ou un vecteur 3D mutable (blocs, mobiles, route, compagnon). */
data class Vec3(var x: Float = 0f, var y: Float = 0f, var z: Float = 0f) {
    /** Recopie [o] dans ce vecteur. */
    fun set(o: Vec3): Vec3 { x = o.x; y = o.y; z = o.z; return this }
}
