/*
 * Keeps the isle-quest progress and converts it to and from a compact JSON string with short keys.
 * parse catches every Throwable and falls back to a default IsleProgress.
 */
package fr.solnenor.ecole

import org.json.JSONArray
import org.json.JSONObject

/**
 * État d'avancement de la quête d'îles :
 * quête courante, acceptée ou non, objets posés, objet tenu.
 */
data class IsleProgress(
    val quest: Int = 0,
    val accepted: Boolean = false,
    val done: List<String> = emptyList(),
    val held: String? = null,
) {
    /**
     * A null held is written as an empty string, which parse turns back into null.
     */
    fun json(): String = JSONObject()
        .put("q", quest).put("on", accepted).put("p", JSONArray(done))
        .put("h", held ?: "").toString()

    companion object {
        fun parse(s: String): IsleProgress = try {
            val o = JSONObject(s)
            val a = o.optJSONArray("p") ?: JSONArray()
            // The quest is clamped to 0..6, so "q":9 loads as 6. Missing keys give 0, false and an
            // empty list.
            IsleProgress(o.optInt("q").coerceIn(0, 6), o.optBoolean("on"),
                List(a.length()) { a.getString(it) }, o.optString("h").ifEmpty { null })
        } catch (e: Throwable) { IsleProgress() }
    }
}
