package fr.solnenor.ecole

import android.util.Log

/**
 * Chronomètre des étapes lentes du module (TAG YoozIlesLent) :
 * journalise toute étape de plus de 4 ms quand [on] est actif.
 */
object IsleProbe {
    @JvmField var on = false

    /**
     * When off, block runs untimed; its result is returned unchanged either way.
     */
    inline fun <T> t(name: String, block: () -> T): T {
        if (!on) return block()
        val t0 = System.nanoTime()
        val r = block()
        val ms = (System.nanoTime() - t0) / 1e6
        if (ms > 4.0) Log.w("YoozIlesLent", "%s %.1f ms".format(name, ms))
        return r
    }
}
