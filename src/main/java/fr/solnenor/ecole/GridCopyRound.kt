package fr.solnenor.ecole

import kotlin.random.Random

/**
 * Une grille de couleurs à recopier. Le modèle allume des cases de couleur ;
 * l'enfant remplit sa grille pour le copier. Peindre une case avec la
 * couleur qu'elle a déjà l'éteint, sinon elle prend cette couleur.
 */
class GridCopyRound(val size: Int, val colors: Int, val model: IntArray) {
    val mine = IntArray(size * size)              // 0 = éteint, 1..colors
    fun paint(i: Int, c: Int) { mine[i] = if (mine[i] == c) 0 else c }
    /**
     * Every cell must match, including off ones, so an extra painted cell blocks completion.
     */
    fun done() = mine.contentEquals(model)
    companion object {
        // The same seed gives the same model. With cells ≥ colors every colour appears at least
        // once, and cells beyond size*size are ignored.
        fun make(size: Int, colors: Int, cells: Int, seed: Int): GridCopyRound {
            val r = Random(seed)
            val m = IntArray(size * size)
            (0 until m.size).shuffled(r).take(cells).forEachIndexed { k, i ->
                // les premières cases prennent chaque couleur une fois, les suivantes au hasard
                val c = 1 + if (k < colors) k else r.nextInt(colors)
                m[i] = c
            }
            return GridCopyRound(size, colors, m)
        }
    }
}
