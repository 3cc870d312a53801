package fr.solnenor.ecole

import kotlin.random.Random

// ── Manipulation 3 : balance ─────────────────────────────────────────────────
class BalanceRound(
    val left: List<Int>,
    val offered: List<Int>,
    val rule: String,     // "exact2", "exact3", "fewest", "without"
    val ruleValue: Int   // pour "fewest" : taille minimale ; pour "without" : valeur interdite
) {
    /**
     * Holds indices into offered, not weights; toggling an index twice removes it.
     */
    val onRight = mutableListOf<Int>()
    val leftSum get() = left.sum()
    val rightSum get() = onRight.sumOf { offered[it] }

    fun toggle(i: Int) { if (i in onRight) onRight.remove(i) else onRight.add(i) }
    fun balanced() = leftSum == rightSum
    /**
     * "fewest" demands exactly ruleValue weights. "without" holds when nothing is placed. Any
     * other rule, including "", always passes.
     */
    fun ruleOk(): Boolean = when (rule) {
        // ── Le jeu n'absout pas : il dit que la règle est brisée (strictes)
        "exact2" -> onRight.size == 2
        "exact3" -> onRight.size == 3
        "fewest" -> onRight.size == ruleValue
        "without" -> onRight.all { offered[it] != ruleValue }
        else -> true
    }
    fun ruleText() = when (rule) {
        "exact2" -> "Règle : exactement 2 poids à droite."
        "exact3" -> "Règle : exactement 3 poids à droite."
        "fewest" -> "Règle : le moins de poids possible."
        "without" -> "Règle : sans utiliser le poids de $ruleValue."
        else -> ""
    }

    fun solved() = balanced() && ruleOk()

    companion object {
        // Returns index lists for every non-empty subset: 2^n - 1 lists, so 63 for six weights.
        private fun subsets(xs: List<Int>): List<List<Int>> {
            val r = mutableListOf<List<Int>>()
            for (mask in 1 until (1 shl xs.size)) {   // mask = 0 : sous-ensemble vide, exclu
                r += xs.indices.filter { (mask and (1 shl it)) != 0 }
            }
            return r
        }

        // Tire une instance valable pour le mode et la difficulté demandés.
        // Le mode change la FORME du jeu : un seul poids à gauche ("one"),
        // plusieurs poids à gauche ("multi"), ou une règle à respecter (autres).
        fun make(mode: String, max: Int, leftCount: Int, rule: String, seed: Int): BalanceRound {
            // The same seed always gives the same round.
            val rng = Random(seed)
            repeat(200) {
                when (mode) {
                    "one" -> {
                        // w lies in 2..max, so max must be at least 2. There are up to 3 distinct
                        // distractors, fewer when max < 4.
                        val w = rng.nextInt(max - 1) + 2
                        val distractors = (1..max).filter { it != w }.shuffled(rng).take(3)
                        return BalanceRound(listOf(w), (distractors + w).shuffled(rng), "", 0)
                    }
                    "multi" -> {
                        // Plusieurs poids à gauche ; deux poids offerts en font la somme.
                        val goal = List(leftCount) { rng.nextInt(max / 2 + 1) + 1 }
                        val total = goal.sum()
                        // a lies in 1..total-1, so both targets are positive and nextInt needs
                        // total ≥ 2.
                        val a = rng.nextInt(total - 1) + 1
                        val targets = listOf(a, total - a)
                        val decoys = List(3) { rng.nextInt(max) + 1 }
                        val offered = (targets + decoys).shuffled(rng)
                        // On écarte les tirages où un seul poids offert suffit à équilibrer.
                        if (offered.any { it == total }) return@repeat
                        return BalanceRound(goal, offered, "", 0)
                    }
                    else -> {
                        // Targets lie in 2..8, so the sum is 4..16. The six base weights lie in
                        // 1..9.
                        val targets = List(2) { rng.nextInt(7) + 2 }
                        val sum = targets.sum()
                        val base = List(6) { rng.nextInt(9) + 1 }.shuffled(rng)
                        val subs = subsets(base.indices.toList())
                        val match = subs.filter { s -> s.sumOf { base[it] } == sum }
                        if (match.isEmpty()) return@repeat
                        // A rule is kept only if it rules out some balancing subset; otherwise the
                        // draw is retried.
                        when (rule) {
                            "exact2" -> { if (match.any { it.size == 2 } && match.any { it.size != 2 }) return BalanceRound(targets, base, rule, 0) }
                            "exact3" -> { if (match.any { it.size == 3 } && match.any { it.size != 3 }) return BalanceRound(targets, base, rule, 0) }
                            "without" -> {
                                val values = match.flatMap { s -> s.map { base[it] } }.distinct()
                                // The chosen value must appear in some solution and be absent from
                                // another. It is compared by value, so duplicate weights are all
                                // forbidden.
                                val forbidden = values.firstOrNull { v ->
                                    match.any { s -> s.all { base[it] != v } } &&
                                        match.any { s -> s.any { base[it] == v } }
                                }
                                if (forbidden != null) return BalanceRound(targets, base, rule, forbidden)
                            }
                            else -> {
                                // Any other rule becomes "fewest", and only when a larger solution
                                // also exists.
                                val minSize = match.minOf { it.size }
                                if (match.any { it.size > minSize }) return BalanceRound(targets, base, "fewest", minSize)
                            }
                        }
                    }
                }
            }
            // Filet de sécurité
            return BalanceRound(listOf(5), listOf(2, 3, 5, 7), "", 0)
        }
    }
}
