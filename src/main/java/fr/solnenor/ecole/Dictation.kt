package fr.solnenor.ecole

import android.content.Context
import java.security.MessageDigest
import java.util.Locale
import kotlin.random.Random
import org.json.JSONObject

/* --------------------------------------------------------------------------------
   DICTÉE SUR TABLETTE — phrases lues dans assets/dictees.json par niveau scolaire,
   audio dans assets/dictee_audio (nom tiré du sha1 de "fr|<phrase>").
   Validation : alignement par mots, après passage en minuscules et retrait de la
   ponctuation.
   --------------------------------------------------------------------------------*/

object Dictation {

    const val DIR = "dictee_audio"
    const val PER_SESSION = 5   // phrases par séance

    @Volatile private var cached: Map<String, List<String>>? = null

    fun all(ctx: Context): Map<String, List<String>> {
        cached?.let { return it }
        synchronized(this) {
            cached?.let { return it }
            val loaded = runCatching {
                val j = JSONObject(ctx.assets.open("dictees.json").bufferedReader().use { it.readText() })
                buildMap { for (k in j.keys()) put(k, j.getJSONArray(k).let { a -> List(a.length()) { i -> a.getString(i) } }) }
            }.getOrDefault(emptyMap())
            cached = loaded
            return loaded
        }
    }

    /** Les phrases du niveau du jeune (repli sur CE1 ou CM2 selon l'âge). */
    fun set(ctx: Context, kid: Kid, level: String): Pair<String, List<String>> {
        val all = all(ctx)
        val lvl = if (level in all) level else if (kid.young) "CE1" else "CM2"
        return lvl to (all[lvl] ?: emptyList())
    }

    /** Nom du fichier audio d'une phrase : "fr_" + 12 premiers hex du SHA-1 de "fr|<phrase>". */
    fun fileOf(text: String): String {
        // The name must match the audio assets. The text is hashed as UTF-8, and the name keeps 12
        // hex characters, which is 6 bytes.
        val h = MessageDigest.getInstance("SHA-1")
            .digest("fr|$text".toByteArray()).joinToString("") { "%02x".format(it) }.take(12)
        return "fr_$h.ogg"
    }

    /** Découpe en mots : minuscules, ligatures dépliées, ponctuation retirée. */
    fun words(s: String): List<String> =
        s.lowercase(Locale.FRANCE)
            .replace("’", "'").replace("œ", "oe").replace("æ", "ae")
            .replace(Regex("[.,;:!?«»\"…()]"), " ")
            .trim().split(Regex("\\s+")).filter { it.isNotEmpty() }

    class Check(val givenOk: BooleanArray, val expectedOk: BooleanArray) {
        /**
         * One substituted word counts once. "le chat dort" against "le chien dort" gives 1, not 2.
         */
        val wrong get() = maxOf(givenOk.count { !it }, expectedOk.count { !it })
        val perfect get() = wrong == 0
    }

    /** Alignement LCS : chaque mot du donné marqué juste/faux + chaque mot attendu oublié/manqué. */
    fun check(expected: String, given: String): Check {
        val e = words(expected); val g = words(given)
        // LCS classique
        val dp = Array(e.size + 1) { IntArray(g.size + 1) }
        // dp[i][j] is the LCS length of e from i and g from j, filled from the end.
        for (i in e.size - 1 downTo 0) for (j in g.size - 1 downTo 0)
            dp[i][j] = if (e[i] == g[j]) dp[i + 1][j + 1] + 1 else maxOf(dp[i + 1][j], dp[i][j + 1])
        val gOk = BooleanArray(g.size); val eOk = BooleanArray(e.size)
        var i = 0; var j = 0
        while (i < e.size && j < g.size) {
            when {
                e[i] == g[j] -> { gOk[j] = true; eOk[i] = true; i++; j++ }
                // On a tie, the expected word is skipped. Words left over after the loop stay
                // marked wrong.
                dp[i + 1][j] >= dp[i][j + 1] -> i++
                else -> j++
            }
        }
        return Check(gOk, eOk)
    }

    /** Jusqu'à PER_SESSION indices : deux au plus marqués '2', puis les '0', puis les '1' mélangés. */
    fun pick(state: String, n: Int, rnd: Random = Random.Default): List<Int> {
        val idx = (0 until n).toList()
        // Positions past the end of state count as '0'.
        fun w(i: Int) = state.getOrElse(i) { '0' }
        val pool = idx.filter { w(it) == '2' }.shuffled(rnd).take(2) +
            idx.filter { w(it) == '0' } + idx.filter { w(it) == '1' }.shuffled(rnd)
        return pool.distinct().take(PER_SESSION)
    }
}
