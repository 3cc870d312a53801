package fr.solnenor.ecole

/**
 * Une pièce du jeu de TANGRAM. [shape] donne le polygone tourné de [k] quarts
 * de tour (90° sens horaire écran) autour du centre.
 */
class TanPiece(val id: Int, val poly: List<Pair<Float, Float>>, val color: Int) {
    /**
     * The centre is the plain mean of the vertices, and shape returns vertices relative to it.
     */
    val cx = poly.sumOf { it.first.toDouble() }.toFloat() / poly.size
    val cy = poly.sumOf { it.second.toDouble() }.toFloat() / poly.size

    fun shape(k: Int): List<Pair<Float, Float>> =
        poly.map { rot(it.first - cx, it.second - cy, k) }

    /**
     * same ignores vertex order and lets several vertices of a match one vertex of b, within 0.05
     * per axis.
     */
    companion object {
        /**
         * Normalizes negative k; k = -1 gives 3.
         */
        fun rot(x: Float, y: Float, k: Int): Pair<Float, Float> = when ((k % 4 + 4) % 4) {
            0 -> x to y
            1 -> -y to x          // 90° horaire (écran, y vers le bas)
            2 -> -x to -y
            else -> y to -x
        }

        /** Mêmes sommets à ε près. */
        fun same(a: List<Pair<Float, Float>>, b: List<Pair<Float, Float>>) =
            a.size == b.size && a.all { (p, q) ->
                b.any { (r, s) -> kotlin.math.abs(p - r) < 0.05f && kotlin.math.abs(q - s) < 0.05f }
            }
    }
}
