/*
 * Axis-aligned box overlap test; strict comparisons mean boxes that only touch don't hit.
 */
package fr.solnenor.ecole

data class Aabb(val x0: Float, val y0: Float, val z0: Float,
                val x1: Float, val y1: Float, val z1: Float) {
    fun hits(o: Aabb) = x0 < o.x1 && x1 > o.x0 && y0 < o.y1 && y1 > o.y0 && z0 < o.z1 && z1 > o.z0
}
