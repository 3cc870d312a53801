package fr.solnenor.ecole

import kotlin.random.Random

// ---------- Logique pure — testable sans Android ----------
object PathsLogic {

    // Marche aléatoire puis dirigée vers la sortie, avec reprise quand on se coince.
    // La meilleure tentative atteignant la sortie est conservée.
    fun walk(n: Int, len: Int, seed: Int): List<Pair<Int, Int>> {
        val rng = Random(seed)
        var best: List<Pair<Int, Int>> = emptyList()
        repeat(400) {
            val p = arrayListOf(0 to 0)
            val seen = hashSetOf(0 to 0)
            // Each attempt stops at the exit or at 40 cells, whichever comes first.
            while (p.last() != (n - 1 to n - 1) && p.size < 40) {
                val (cx, cy) = p.last()
                val opts = listOf(cx + 1 to cy, cx to cy + 1, cx - 1 to cy, cx to cy - 1)
                    .filter { (a, b) -> a in 0 until n && b in 0 until n && (a to b) !in seen }
                // Dead end with every neighbour visited or off-grid: this attempt is dropped.
                if (opts.isEmpty()) break
                // A path of p.size cells has p.size - 1 steps. Once len cells are placed, each
                // step goes to the neighbour nearest the exit in Manhattan distance.
                val next = if (p.size >= len)
                    opts.minBy { (a, b) -> (n - 1 - a) + (n - 1 - b) }     // approche la sortie
                else
                    opts[rng.nextInt(opts.size)]
                p.add(next)
                seen.add(next)
            }
            if (p.last() == (n - 1 to n - 1)) {
                // Keeps the arrival whose step count is closest to len. The first arrival is
                // always kept because best is still empty.
                if (kotlin.math.abs(p.size - 1 - len) < kotlin.math.abs(best.size - 1 - len) || best.isEmpty())
                    best = p.toList()
                // An exact match ends the search early.
                if (p.size - 1 == len) return p
            }
        }
        // Empty if none of the 400 attempts reached the exit.
        return best
    }

    // Trois tailles de parcours distinctes, tirées au hasard.
    fun three(seed: Int): List<List<Pair<Int, Int>>> {
        // Three different target lengths out of five.
        val lens = listOf(8, 10, 12, 14, 16).shuffled(Random(seed)).take(3)
        val res = lens.mapIndexed { i, l -> walk(5, l, seed * 7 + i) }
        // Walks can miss their target, so two lengths may still coincide. The fallback then uses
        // 8, 12 and 16 with other seeds.
        if (res.map { it.size }.toSet().size != 3)
            return listOf(walk(5, 8, seed + 1), walk(5, 12, seed + 2), walk(5, 16, seed + 3))
        return res
    }

    // Plus court chemin avec obstacles (BFS).
    fun bfs(n: Int, walls: Set<Pair<Int, Int>>, from: Pair<Int, Int>, to: Pair<Int, Int>): Int {
        val dist = HashMap<Pair<Int, Int>, Int>()
        val q = ArrayDeque<Pair<Int, Int>>()
        dist[from] = 0; q.add(from)
        while (q.isNotEmpty()) {
            val c = q.removeFirst()
            // Every step costs 1, so the first time the target is dequeued, its distance is the
            // shortest.
            if (c == to) return dist[c]!!
            for ((dx, dy) in listOf(1 to 0, -1 to 0, 0 to 1, 0 to -1)) {
                val v = c.first + dx to c.second + dy
                // Marking a cell in dist when it is queued keeps it from being queued twice.
                if (v.first in 0 until n && v.second in 0 until n && v !in walls && v !in dist) {
                    dist[v] = dist[c]!! + 1; q.add(v)
                }
            }
        }
        return -1
    }

    // Labyrinthe : walls obstacles tirés au hasard (sans le départ ni la
    // sortie), retenu si la sortie reste atteignable en au moins 2(n-1) pas.
    fun maze(n: Int, walls: Int, seed: Int): Set<Pair<Int, Int>> {
        val rng = Random(seed)
        repeat(300) {
            // Index to (x, y): with n = 5, index 7 gives (2, 1).
            val all = (0 until n * n).map { it % n to it / n }
                .filter { it != 0 to 0 && it != n - 1 to n - 1 }
            val obs = all.shuffled(rng).take(walls).toSet()
            val d = bfs(n, obs, 0 to 0, n - 1 to n - 1)
            // d > 0 rejects -1, the case where the exit is unreachable.
            if (d > 0 && d >= 2 * (n - 1)) return obs
        }
        // Empty set if all 300 draws fail.
        return emptySet()
    }
}
