/*
 * Stores a received lesson pack as JSON in the app's files directory and reads it back. `version`
 * and `content` read that file, and `content` keeps only lessons whose id starts with "eco-" and
 * whose kind is "lesson". `receive` checks the pack, writes it to a ".part" file and then renames
 * that over the real file. It then schedules lessons and evaluations in the `Store` for every kid
 * whose level matches. Shared preferences record which kid and lesson pairs were already added.
 */
package fr.solnenor.ecole

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.time.LocalDate
import kotlin.io.readText
import kotlin.io.writeText

/**
 * Contenu pédagogique reçu par le pack, conservé dans un fichier et relu depuis celui-ci.
 */
object SchoolPack {
    private const val FILE = "ecole.json"
    const val MAX_BYTES = 600_000

    fun file(ctx: Context) = File(ctx.filesDir, FILE)

    /**
     * Returns 0 when the file is missing or unparsable, so any positive version is then accepted.
     */
    fun version(ctx: Context) = runCatching { JSONObject(file(ctx).readText()).optInt("v") }.getOrDefault(0)

    fun content(ctx: Context): Content? = runCatching {
        val f = file(ctx)
        if (!f.exists()) null else Content.parse(f.readText())
            // ne garder que les leçons eco-*
            .let { c -> Content(c.levels, c.subjects, c.lessons.filter { it.id.startsWith("eco-") && it.kind == "lesson" }, emptyList()) }
    }.getOrNull()

    /** Reçoit un contenu et planifie ses évaluations dans le store. */
    fun receive(ctx: Context, store: Store, pack: JSONObject): Boolean {
        val v = pack.optInt("v")
        // A pack without "v" reads as 0 and is rejected, as is resending the stored version.
        if (v <= 0 || v == version(ctx)) return false
        val text = pack.toString()
        // Counts characters of the JSON text.
        if (text.length > MAX_BYTES) return false
        val parsed = runCatching { Content.parse(text) }.getOrNull() ?: return false
        val f = file(ctx); val part = File(f.parentFile, "$FILE.part")
        part.writeText(text)
        // If the rename fails, the file is written in place instead.
        if (!part.renameTo(f)) { f.writeText(text); part.delete() }
        Content.reset()
        val arr = pack.optJSONArray("lessons") ?: JSONArray()
        val dejaPlanifie = ctx.getSharedPreferences("yooz_pack", Context.MODE_PRIVATE)
        for (o in arr.objects()) {
            val id = o.optString("id"); if (!id.startsWith("eco-")) continue
            val lesson = parsed.lessons.find { it.id == id } ?: continue
            val lvl = o.optString("level")
            for (k in KIDS.filter { store.level(it) == lvl }) {
                val key = "${k.id}|$id"
                // The key is stored per kid and lesson, so a newer pack version does not add the
                // same lesson twice. Evaluations are re-added each time under the id
                // "pack-<lesson>-<eval>".
                if (!dejaPlanifie.getBoolean(key, false)) {
                    store.addSchool(k, id); dejaPlanifie.edit().putBoolean(key, true).apply()
                }
                val eval = o.optString("eval")
                val day = runCatching { LocalDate.parse(eval).toEpochDay() }.getOrNull()
                // Evaluations whose date is unparsable or earlier than today's day number are
                // skipped.
                if (day != null && day >= store.dayNumber()) {
                    val title = o.optString("evalTitle").ifEmpty { o.optString("title") }
                    store.addEval(k, day, title, listOf(id), "pack-$id-$eval")
                }
            }
        }
        store.version.intValue++
        return true
    }
}
