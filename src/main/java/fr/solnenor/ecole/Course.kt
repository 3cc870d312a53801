/*
 * Stores a voxelised course as block maps keyed by packed cell coordinates, alongside its movers,
 * gates, checkpoints, route and goal; solidAt looks up solids through key, and kx, ky, kz unpack
 * keys.
 */
package fr.solnenor.ecole

// Course : un parcours, voxelisé.
class Course(
    val index: Int,
    val name: String,
    val solids: Map<Long, BlockKind>,
    val decor: Map<Long, BlockKind>,
    val movers: List<Mover>,
    val gates: List<Gate>,
    val checkpoints: List<Vec3>,
    val start: Vec3,
    val goal: Aabb,
    val route: List<Waypoint>,
    val checkpointRoute: List<Int>,
    val minY: Int,
    val maxZ: Int,
    val clouds: List<Vec3> = emptyList(),
    val flowers: List<Vec3> = emptyList(),
) {
    /**
     * Only solids counts, so cells present only in decor are not solid.
     */
    fun solidAt(x: Int, y: Int, z: Int): Boolean = solids.containsKey(key(x, y, z))

    companion object {
        // Clé de cellule : x, y, z décalés de 512 et tassés sur 11 bits chacun.
        fun key(x: Int, y: Int, z: Int): Long =
            ((x + 512).toLong() shl 22) or ((y + 512).toLong() shl 11) or (z + 512).toLong()

        // Each field stores coordinate plus 512 in 11 bits, so values round-trip only within
        // -512..1535; key(0,0,0) stores 512 per field, and kx returns 512 - 512 = 0.
        fun kx(k: Long) = ((k shr 22) and 0x7FF).toInt() - 512
        fun ky(k: Long) = ((k shr 11) and 0x7FF).toInt() - 512
        fun kz(k: Long) = (k and 0x7FF).toInt() - 512
    }
}
