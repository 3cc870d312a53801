package fr.solnenor.ecole

import android.content.Context
import org.json.JSONArray

object Credits {
    const val VOICES = "bright_audio/attributions.json"

    // Relu à chaque appel, pas mis en cache ; en cas d'échec, la liste est vide.
    fun voices(ctx: Context): List<VoiceCredit> = runCatching {
        ctx.assets.open(VOICES).bufferedReader().use { parseVoices(it.readText()) }
    }.getOrDefault(emptyList())

    /**
     * Throws on text that isn't a JSON array. Missing fields become empty strings.
     */
    fun parseVoices(text: String): List<VoiceCredit> =
        JSONArray(text).objects().map {
            VoiceCredit(it.optString("mot"), it.optString("auteur"),
                it.optString("licence"), it.optString("lien"))
        }.filter { it.word.isNotBlank() }
}
