package fr.solnenor.ecole

import org.json.JSONArray
import org.json.JSONObject

fun JSONArray.strings(): List<String> = (0 until length()).map { getString(it) }

/**
 * Throws JSONException if any element is not a JSON object.
 */
fun JSONArray.objects(): List<JSONObject> = (0 until length()).map { getJSONObject(it) }
