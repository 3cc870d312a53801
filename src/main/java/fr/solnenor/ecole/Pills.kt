package fr.solnenor.ecole

/** Rects (gauche, haut, droite, bas) des pastilles ajoutées, 256 au plus, à plat dans r. */
object Pills {
    /**
     * Rect i occupies indices i*4 to i*4+3.
     */
    val r = FloatArray(256 * 4)
    var n = 0
    var out = 0

    /** Compte le dernier rect ajouté s'il déborde de la vue (gauche < 0 ou droite > vw). */
    fun checkIn(vw: Float) {
        if (n > 0 && (r[(n - 1) * 4] < 0f || r[(n - 1) * 4 + 2] > vw)) out++
    }

    fun add(l: Float, t: Float, rr: Float, b: Float) {
        // Once 256 rects are stored, further adds are dropped and n stays 256.
        if (n < 256) { r[n * 4] = l; r[n * 4 + 1] = t; r[n * 4 + 2] = rr; r[n * 4 + 3] = b; n++ }
    }

    fun hits(l: Float, t: Float, rr: Float, b: Float, upTo: Int = n): Boolean {
        // Comparisons are strict, so rects that only share an edge do not hit.
        for (i in 0 until upTo) if (l < r[i * 4 + 2] && rr > r[i * 4] && t < r[i * 4 + 3] && b > r[i * 4 + 1]) return true
        return false
    }

    /** Vrai si le rect n0 chevauche l'un des rects ajoutés avant lui. */
    fun overlapsBefore(n0: Int): Boolean {
        return n > n0 && hits(r[n0 * 4], r[n0 * 4 + 1], r[n0 * 4 + 2], r[n0 * 4 + 3], n0)
    }
}
