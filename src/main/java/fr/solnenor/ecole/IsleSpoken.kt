package fr.solnenor.ecole

import android.util.Log

/** Relevé des consignes lues à voix haute. */
object IsleSpoken {
    var last: String? = null
    var count: Int = 0
    /**
     * Only the length is logged, never the text. A logging failure never blocks the count.
     */
    fun note(s: String) { last = s; count++
        runCatching { Log.i("YoozIles", "consigne lue à voix haute (${s.length} signes)") }
    }
}
