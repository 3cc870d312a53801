package fr.solnenor.ecole

import kotlin.random.Random

// Builds the exercise items and formats their texts.
object Gen {

    // Assigned in the object's init block.
    private val makers: Map<String, (Random) -> Act>

    /**
     * Vocab ids are not listed here, although `known` accepts them.
     */
    val IDS: Set<String> get() = makers.keys + Gen2.makers.keys

    /** Vrai si cet id sait produire un exercice. */
    fun known(id: String): Boolean = id in makers || id in Gen2.makers || Vocab.valid(id)

    /**
     * Expand a lesson act list: non-'gen' acts go through [mixed], each 'gen' act is replaced
     * with up to `count` newly generated acts of its generator; bilan acts come last.
     */
    fun expand(acts: List<Act>, rnd: Random = Random.Default, young: Boolean = false): List<Act> {
        val izi = mutableListOf<Act>(); val bil = mutableListOf<Act>()
        val seen = acts.filter { it.type != "gen" }.mapTo(HashSet()) { it.prompt + it.visual }
        for (a in acts) {
            if (young && a.older) continue
            val target = if (a.bilan) bil else izi
            if (a.type != "gen") target += mixed(a, rnd); else {
                repeat(a.count) {
                    var picked: Act? = null
                    // After 12 duplicates in a row the slot is dropped, so a gen act can yield
                    // fewer than `count` acts.
                    for (attempt in 0 until 12) {
                        // A missing gen id is passed as the empty string; an exception or a null
                        // result ends the attempts, so that slot produces nothing instead of
                        // failing the lesson.
                        val g = runCatching { make(a.gen ?: "", rnd) }.getOrNull() ?: break // evite un crash sur un gen inconnu
                        if (seen.add(g.prompt + g.visual + g.choices + g.items)) { picked = g; break }  // dedupe-per-lesson
                    }
                    // The lesson act's notion, when set, overrides the generator's.
                    picked?.let { g -> target += (if (a.bilan) g.copy(bilan = true) else g).copy(notion = a.notion ?: g.notion) }
                }
            }
        }
        // Bilan acts keep their relative order but always come after all others.
        return izi + bil
    }

    /** choice anti-memorisation: mélange l'ordre des propositions (bonne réponse suivie partout) */
    fun mixed(a: Act, rnd: Random): Act {
        // An answer index outside `choices`, such as the default -1, leaves the act unshuffled.
        if (a.type != "choice" || a.fixed || a.answer !in a.choices.indices) return a
        val right = a.choices[a.answer]
        val sh = a.choices.shuffled(rnd)
        return a.copy(choices = sh, answer = sh.indexOf(right))
    }

    /**
     * Any id starting with "voc" goes to Vocab, even if it is also a key of `makers`.
     */
    fun make(id: String, rnd: Random): Act? = when {
        id.startsWith("voc") -> Vocab.make(id, rnd)
        else -> (makers[id] ?: Gen2.makers[id])?.invoke(rnd)
    }

    // ---- helpers ----
    private fun base(type: String, prompt: String) =
        Act(type, prompt, null, emptyList(), -1, emptyList(), false, emptyList(), emptyList(), null, 0, null, false)

    fun choice(prompt: String, right: String, wrong: List<String>, explain: String? = null, rnd: Random, example: String? = null, visual: String? = null, keepOrder: Boolean = false, say: String? = null): Act {
        // keepOrder=true : garde l'ordre de `wrong` (sans doublons), `right` ajoutée à la fin si absente.
        // Sinon : 3 distracteurs tirés au hasard, mélangés avec la bonne réponse.
        val others = wrong.filter { it != right }.distinct().shuffled(rnd).take(3)
        // Keeps `right` at its place in `wrong` and every distinct distractor, not just 3:
        // wrong=[a,b,a], right=c gives [a,b,c] with answer 2.
        val opts = if (keepOrder) (if (right in wrong) wrong.distinct() else (wrong + right).distinct())
                   else (listOf(right) + others).shuffled(rnd)
        return base("choice", prompt).copy(choices = opts, answer = opts.indexOf(right), explain = explain, example = example, visual = visual, say = say)
    }
    fun number(prompt: String, value: Int, explain: String? = null, example: String? = null, visual: String? = null): Act =
        base("input", prompt).copy(items = listOf(value.toString()), numeric = true, explain = explain, example = example, visual = visual)
    /** Decimal answer built from `th` by Words.dec, with non-breaking spaces turned into plain spaces. */
    fun decimal(prompt: String, th: Int, explain: String? = null, example: String? = null): Act =
        base("input", prompt).copy(items = listOf(Words.dec(th).replace("\u00A0", " ")), numeric = true, explain = explain, example = example)
    fun text(prompt: String, answers: List<String>, explain: String? = null, example: String? = null): Act =
        base("input", prompt).copy(items = answers, explain = explain, example = example)
    fun sort(prompt: String, bins: List<String>, items: List<Pair<String, Int>>, explain: String? = null): Act =
        base("sort", prompt).copy(bins = bins, sortItems = items.map { SortItem(it.first, it.second) }, explain = explain)
    private fun pick(rnd: Random, vararg v: Int) = v[rnd.nextInt(v.size)]
    private fun <T> pick(rnd: Random, l: List<T>) = l[rnd.nextInt(l.size)]
    /** Entier uniforme dans l'intervalle [a,b] inclus. */
    private fun randomBetween(rnd: Random, a: Int, b: Int): Int = rnd.nextInt(a, b + 1)
    /** Jusqu'à 3 distracteurs tirés parmi n+deltas, bornés à [lo,hi] et différents de n. */
    private fun near(n: Int, rnd: Random, lo: Int = 0, hi: Int = 9999, vararg deltas: Int): List<String> {
        // Example: n=0, deltas -1,1,10 gives "1" and "10"; -1 is below lo and dropped.
        val d = deltas.map { n + it }.filter { it in lo..hi && it != n }
        val k = d.shuffled(rnd).take(3)
        return k.map { "$it" }
    }

    // Assigned in the object's init block.
    private val FEM_NAMES: Set<String>
    private val FRAC_NAMES: Map<Int, String>
    private fun pron(who: String): String = if (who in FEM_NAMES) "elle" else "il"
    private fun pronCap(who: String): String = pron(who).replaceFirstChar { it.uppercase() }

    /** Heure au format « 7 h », « 7 h 05 », « 7 h 30 ». */
    fun fmtTime(h: Int, m: Int) = when { m == 0 -> "$h h"; m < 10 -> "$h h 0$m"; else -> "$h h $m" }
    /** Fraction en lettres : numérateur en mots et nom du dénominateur, au pluriel si n > 1. */
    fun fracWords(n: Int, d: Int): String {
        // Unlisted denominators become "${d}e"; a name already ending in "s" gets no extra "s";
        // n=0 stays singular.
        val name = FRAC_NAMES[d] ?: "${d}e"; val num = if (n == 1) "un" else Words.of(n); val pl = if (n > 1 && !name.endsWith("s")) "s" else ""
        return "$num $name$pl"
    }

    /** Pose verticale d'une addition, justifiée par l'algorithme enseigné : unités, dizaines, centaines... */
    fun explainAdd(a: Int, b: Int): String {
        // Example 47+38: units 7+8=15, write 5, carry 1; tens 4+3+1=8; hundreds 0+0=0; result 85.
        // The hundreds term takes a/100 whole, so 1234 gives 12.
        val u1 = a % 10; val u2 = b % 10; val us = u1 + u2; val r1 = us/10
        val t1 = (a/10)%10; val t2 = (b/10)%10; val ts = t1 + t2 + r1; val r2 = ts/10
        val h1 = a/100; val h2 = b/100; val hs = h1 + h2 + r2
        return "Unités : $u1 + $u2 = $us" + (if (r1>0) ", j'écris ${us%10} et je retiens 1" else "") +
            ". Dizaines : $t1 + $t2" + (if (r1>0) " + 1" else "") + " = $ts" + (if (r2>0) ", j'écris ${ts%10} et je retiens 1" else "") +
            ". Centaines : $h1 + $h2" + (if (r2>0) " + 1" else "") + " = $hs. " +
            "Résultat : ${a + b}."
    }

}
