package fr.solnenor.ecole

/** Temps de frame de la carte des îles, en ms.
 *  Seules les valeurs entre 0,5 et 1000 ms sont gardées.
 */
object IsleFrames {
    private val ms = ArrayList<Float>()

    @Synchronized fun add(frameMs: Float) {
        // Values outside the range are dropped silently.
        if (frameMs in 0.5f..1000f) ms.add(frameMs)
        // At 20001 entries the oldest 10000 go, leaving 10001.
        if (ms.size > 20000) ms.subList(0, 10000).clear() // on jette la moitié la plus ancienne
    }
    @Synchronized fun clear() = ms.clear()
    @Synchronized fun count() = ms.size
    /** médiane, 95 %, pire, % au-delà de 25 ms */
    @Synchronized fun summary(): String {
        if (ms.isEmpty()) return "aucune image"
        val s = ms.sorted()
        // The index is floor(p·n). With n = 20, the median is s[10] and 95 % is s[19]. The clamp
        // keeps p = 1 in range.
        fun pct(p: Float) = s[(p * s.size).toInt().coerceAtMost(s.lastIndex)]
        val slow = s.count { it > 25f }
        return "%d images, médiane %.1f ms, 95 %% %.1f ms, pire %.1f ms, %.1f %% au-delà de 25 ms".format(
            s.size, pct(0.5f), pct(0.95f), s.last(), slow * 100f / s.size
        )
    }
}
