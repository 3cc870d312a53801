/*
 * Reads a peer's state from a JSON object with short keys, filling absent or invalid values with
 * defaults so that a partial message still yields a full state.
 */
package fr.solnenor.ecole

import kotlin.ranges.coerceIn
import kotlin.text.Regex

import org.json.JSONObject

/** État d'un pair, lu depuis un objet JSON à clés courtes. */
data class PeerState(
    val x: Float, val y: Float, val z: Float, val vx: Float, val vy: Float, val vz: Float,
    val facing: Float,
    val grounded: Boolean, val walk: Float, val gates: Int, val falls: Int, val fin: Boolean,
    val outfit: String, val buddy: Int, val emote: Int, val emoteSeq: Int,
) {
    companion object {
        /**
         * A null input gives null. Otherwise b defaults to 1 and is held in 1..5, so 9 becomes 5.
         * The outfit in o becomes empty unless it is 2 to 30 lowercase letters, digits or hyphens.
         */
        fun from(s: JSONObject?): PeerState? {
            if (s == null) return null
            return PeerState(
                toSafeFloat(s.optDouble("x")),
                toSafeFloat(s.optDouble("y")),
                toSafeFloat(s.optDouble("z")),
                toSafeFloat(s.optDouble("vx")),
                toSafeFloat(s.optDouble("vy")),
                toSafeFloat(s.optDouble("vz")),
                toSafeFloat(s.optDouble("f")),
                s.optBoolean("g"),
                toSafeFloat(s.optDouble("w")),
                s.optInt("gates"),
                s.optInt("falls"),
                s.optBoolean("fin"),
                s.optString("o").takeIf { it.matches(Regex("[a-z0-9-]{2,30}")) } ?: "",
                s.optInt("b", 1).coerceIn(1, 5),
                s.optInt("em"),
                s.optInt("es")
            )
        }

        // optDouble renvoie NaN pour une clé absente ou invalide ; on le ramène à 0.
        private fun toSafeFloat(v: Double): Float = if (v.isNaN()) 0f else v.toFloat()
    }
}
