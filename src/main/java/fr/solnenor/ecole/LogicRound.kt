/*
 * Holds one logic-grid puzzle: n people, n items, a hidden solution permutation giving each
 * person's item index, its clues, and the player's grid of marks. The make function builds a round
 * from a seed and keeps only the clues that narrow the candidate permutations down to exactly one.
 * The player cycles cells with toggle. The complete function checks the grid's shape, and correct
 * checks it against the solution.
 */
package fr.solnenor.ecole

import kotlin.random.Random

class LogicRound(
    val people: List<String>,
    val items: List<LogicItem>,
    val solution: IntArray,
    val clues: List<LogicClue>,
) {
    val n = people.size
    /** 0 = vide, 1 = coché, 2 = croix. Personne en ligne, objet en colonne. */
    val marks = Array(n) { IntArray(n) }

    /**
     * Cycles empty, tick, cross, then back to empty; for example, 2 becomes (2 + 1) % 3 = 0.
     */
    fun toggle(p: Int, i: Int) { marks[p][i] = (marks[p][i] + 1) % 3 }

    /**
     * Crosses are ignored; the grid is complete only when every row and every column holds exactly
     * one tick.
     */
    fun complete(): Boolean =
        (0 until n).all { p -> (0 until n).count { marks[p][it] == 1 } == 1 } &&
            (0 until n).all { i -> (0 until n).count { marks[it][i] == 1 } == 1 }

    /**
     * Looks only at each person's solution cell, so extra ticks elsewhere do not make it false;
     * complete covers that.
     */
    fun correct(): Boolean = (0 until n).all { p -> marks[p][solution[p]] == 1 }

    fun clueText(c: LogicClue): String {
        val it = items[c.item]
        return "${people[c.person]} ${if (c.has) it.verb else it.neg} ${it.name}."
    }

    companion object {
        val NAMES = listOf("Léo", "Mia", "Sam", "Lou")
        val THEMES = mapOf(
            "animaux" to listOf(
                LogicItem("le chat", "🐱", "a", "n'a pas"),
                LogicItem("le chien", "🐶", "a", "n'a pas"),
                LogicItem("le poisson", "🐟", "a", "n'a pas"),
                LogicItem("le lapin", "🐰", "a", "n'a pas"),
            ),
            "fruits" to listOf(
                LogicItem("la pomme", "🍎", "mange", "ne mange pas"),
                LogicItem("la banane", "🍌", "mange", "ne mange pas"),
                LogicItem("le raisin", "🍇", "mange", "ne mange pas"),
                LogicItem("la fraise", "🍓", "mange", "ne mange pas"),
            ),
            "jouets" to listOf(
                LogicItem("le ballon", "⚽", "a", "n'a pas"),
                LogicItem("le vélo", "🚲", "a", "n'a pas"),
                LogicItem("le robot", "🤖", "a", "n'a pas"),
                LogicItem("la guitare", "🎸", "a", "n'a pas"),
            ),
        )

        /**
         * Generates all n! orderings by backtracking, so n = 4 gives 24 arrays; a is copied
         * because the same buffer is reused.
         */
        fun perms(n: Int): List<IntArray> {
            val out = ArrayList<IntArray>()
            val a = IntArray(n)
            val used = BooleanArray(n)
            fun go(i: Int) {
                if (i == n) { out.add(a.copyOf()); return }
                for (v in 0 until n) if (!used[v]) {
                    used[v] = true; a[i] = v; go(i + 1); used[v] = false
                }
            }
            go(0)
            return out
        }

        /**
         * A permutation fits when, for each clue, "person holds item" equals has; an empty clue
         * list fits every permutation.
         */
        fun consistent(p: IntArray, clues: List<LogicClue>): Boolean =
            clues.all { (p[it.person] == it.item) == it.has }

        /** Énigme à solution unique, indices ajoutés tant que ça réduit. */
        fun make(n: Int, theme: String, seed: Int): LogicRound {
            // All shuffles draw from this one generator in a fixed order, so the same seed
            // rebuilds the same round.
            val rng = Random(seed)
            val people = NAMES.shuffled(rng).take(n)
            val itemPool = THEMES[theme] ?: THEMES.getValue("animaux")
            val items = itemPool.shuffled(rng).take(n)
            val solution = (0 until n).shuffled(rng).toIntArray()
            val all = perms(n)
            // Indices négatifs d'abord, puis les positifs, chaque groupe mélangé.
            val order = (0 until n).flatMap { p -> (0 until n).filter { it != solution[p] }.map { LogicClue(p, it, false) } }.shuffled(rng) +
                (0 until n).map { LogicClue(it, solution[it], true) }.shuffled(rng)
            val clues = ArrayList<LogicClue>()
            for (c in order) {
                // Stops once the clues chosen so far pin down a single permutation.
                if (all.count { consistent(it, clues) } == 1) break
                // A clue is kept only if it removes candidates: with n = 3 there are 6 candidates,
                // and "person 0 lacks item 1" leaves 4.
                if (all.count { consistent(it, clues + c) } < all.count { consistent(it, clues) }) clues.add(c)
            }
            // Réduction arrière : on retire tout indice superflu.
            for (c in clues.toList()) {
                val rest = clues - c
                // Each test uses the list as already reduced, so a clue is judged without those
                // dropped before it.
                if (all.count { consistent(it, rest) } == 1) clues.remove(c)
            }
            // Shuffled again so the shown order does not reveal negatives-first.
            return LogicRound(people, items, solution, clues.shuffled(rng))
        }
    }
}
