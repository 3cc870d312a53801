package fr.solnenor.ecole

import kotlin.random.Random

/* --------------------------------------------------------------------------------
   DÉFI
   Un petit test de calcul chaque jour, différent d'un jour à l'autre, d'un enfant
   et d'un essai à l'autre.
   --------------------------------------------------------------------------------
*/

object Defi {
    const val QUESTIONS = 5
    const val PASS = 4

    data class Q(val text: String, val say: String, val options: List<Int>, val answer: Int, val explain: String)

    /** Plus de 8 ans ? */
    fun hard(level: String): Boolean = Cine.ageOf(level) >= 9

    private val EASY: List<(Random) -> Q> = listOf(
        { r -> val a = r.nextInt(12, 70); val b = r.nextInt(3, 10)
            qu(r, "$a + $b = ?", "Combien font $a plus $b ?", a + b, "$a + $b = ${a + b}") },
        { r -> val a = r.nextInt(20, 100); val b = r.nextInt(3, 10)
            qu(r, "$a − $b = ?", "Combien font $a moins $b ?", a - b, "$a − $b = ${a - b}") },
        { r -> val a = r.nextInt(6, 26)
            qu(r, "Le double de $a ?", "Quel est le double de $a ?", a * 2, "$a + $a = ${a * 2}") },
        { r -> val a = 10 * r.nextInt(1, 10)
            qu(r, "$a + ? = 100", "Combien faut-il ajouter à $a pour faire 100 ?", 100 - a, "$a + ${100 - a} = 100") },
        { r -> val a = 10 * r.nextInt(2, 9); val b = 10 * r.nextInt(1, 10 - a / 10)
            qu(r, "$a + $b = ?", "Combien font $a plus $b ?", a + b, "$a + $b = ${a + b}") }
    )

    private val HARD: List<(Random) -> Q> = listOf(
        { r -> val a = r.nextInt(3, 10); val b = r.nextInt(3, 10)
            qu(r, "$a × $b = ?", "Combien font $a fois $b ?", a * b, "$a × $b = ${a * b}") },
        { r -> val a = r.nextInt(3, 10); val b = r.nextInt(3, 13)
            // The dividend is built as a × b, so the division is always exact.
            qu(r, "${a * b} : $a = ?", "Combien font ${a * b} divisé par $a ?", b, "$a × $b = ${a * b}, donc ${a * b} : $a = $b") },
        { r -> val a = r.nextInt(120, 500); val b = r.nextInt(101, 500)
            qu(r, "$a + $b = ?", "Combien font $a plus $b ?", a + b, "$a + $b = ${a + b}") },
        { r -> val a = r.nextInt(12, 100); val b = if (r.nextBoolean()) 10 else 100
            qu(r, "$a × $b = ?", "Combien font $a fois $b ?", a * b, "$a × $b = ${a * b}") },
        { r -> val a = 2 * r.nextInt(21, 200)
            qu(r, "La moitié de $a ?", "Quelle est la moitié de $a ?", a / 2, "${a / 2} + ${a / 2} = $a") }
    )

    /** Le jeu du jour : dépend du jour, de l'enfant, de l'essai et du niveau. */
    fun questions(hard: Boolean, day: Long, kidId: String, attempt: Int): List<Q> {
        // Same day, child and attempt always give the same seed, so a retried screen shows the
        // same questions, and a new attempt gives a new set.
        val r = Random(day * 1000003L + kidId.hashCode() * 7919L + attempt * 104729L)
        val pool = if (hard) HARD else EASY
        // floorMod keeps the start index in 0 until pool.size even for a negative day, so each day
        // starts on a different generator.
        val start = Math.floorMod(day, pool.size.toLong()).toInt()
        val out = ArrayList<Q>()
        var i = 0
        // Cycles through the generators and skips any question whose text is already in the list,
        // so the five texts are distinct.
        while (out.size < QUESTIONS) {
            val q = pool[(start + i) % pool.size](r)
            i++
            if (out.none { it.text == q.text }) out.add(q)
        }
        return out
    }

    /**
     * Distractors are the answer ±1, ±2 or ±10, never negative. For answer 1, 0 is allowed but −1
     * and −9 are dropped.
     */
    private fun qu(r: Random, text: String, say: String, answer: Int, explain: String): Q {
        // trois réponses au plus, dont une juste ; les autres non négatives et distinctes
        val pool = listOf(answer + 1, answer - 1, answer + 10, answer - 10, answer + 2, answer - 2)
            .filter { it >= 0 && it != answer }.distinct().shuffled(r).take(2)
        val options = (pool + answer).shuffled(r)
        // answer holds the index of the right value in the shuffled options, not the value itself.
        return Q(text, say, options, options.indexOf(answer), explain)
    }

    /** Le partenaire a réussi le défi aujourd'hui. */
    fun peerOk(store: Store, kid: Kid): Boolean {
        val a = Room.partner(kid)
        // The partner also counts as done when the shared hub reports today's day number.
        return store.defiOk(a) || RoomHub.peerDefi.longValue == store.dayNumber()
    }

    /** Bonus si l'enfant et son partenaire ont réussi le défi, 0 sinon. */
    fun checkBonus(store: Store, kid: Kid): Int {
        if (!store.defiOk(kid) || !peerOk(store, kid)) return 0
        return store.earnDefiBonus(kid)
    }
}
