/*
 * Loads the CE1 and CM2 question lists from a JSON asset and keeps them in memory once the CE1
 * list is non-empty. today() picks a list from the child's level, shuffles it in an order fixed
 * for that child, and steps through that order one question per day.
 */
package fr.solnenor.ecole

import android.content.Context
import org.json.JSONObject
import kotlin.random.Random

/**
 * Questions du jour lues dans les assets, en deux niveaux : CE1 et CM2.
 */
object Qdj {
    data class Q(val id: String, val text: String)

    const val MAX = 500

    private var cache: Pair<List<Q>, List<Q>>? = null

    fun all(ctx: Context): Pair<List<Q>, List<Q>> {
        cache?.let { return it }
        val result = runCatching {
            val text = ctx.assets.open("questions_du_jour.json")
                .bufferedReader(Charsets.UTF_8)
                .use { it.readText() }
            val json = JSONObject(text)
            read(json, "ce1") to read(json, "cm2")
        }
        // Any failure, such as a missing asset, malformed JSON or a missing key, yields two empty
        // lists.
        val pair = result.getOrElse { Pair(emptyList(), emptyList()) }
        // Failed or empty loads are not cached, so the next call retries the read.
        if (pair.first.isNotEmpty()) cache = pair
        return pair
    }

    private fun read(json: JSONObject, key: String): List<Q> {
        val array = json.getJSONArray(key)
        return array.objects().map { j -> Q(j.getString("id"), j.getString("q")) }
    }

    /** Ordre stable par enfant (mélange déterministe sur son id), puis défilement quotidien. */
    fun today(ctx: Context, store: Store, kid: Kid, day: Long = store.dayNumber()): Q? {
        val (ce1, cm2) = all(ctx)
        val list = (if (Defi.hard(store.level(kid))) cm2 else ce1)
        if (list.isEmpty()) return null
        // The seed depends only on the kid's id and the list size, so the order stays the same
        // until the list length changes.
        val order = list.shuffled(Random(kid.id.hashCode().toLong().times(31) + list.size))
        // floorMod keeps the index in range even for a negative day: day 10 with 4 questions gives
        // index 2.
        return order[Math.floorMod(day, order.size.toLong()).toInt()]
    }
}
