package fr.solnenor.ecole

import kotlin.random.Random

/**
 * Une manche de suite de motifs : trouver le suivant parmi des options, ou repérer l'intrus.
 */
class SeqRound(
    val shown: List<SeqItem>,
    val answer: SeqItem?,       // null = mode « repère l'erreur »
    val options: List<SeqItem>,
    val odd: Int,
) {
    fun pick(o: SeqItem) = o == answer
    fun tapOdd(i: Int) = i == odd

    companion object {
        /**
         * Deux séries imbriquées : s formes et c couleurs, chacune tournant à son propre rythme.
         */
        fun two(s: Int, c: Int, seed: Int, length: Int = 0): List<SeqItem> {
            val r = Random(seed)
            val shapes = SEQ_SHAPES.shuffled(r).take(s)
            val colors = (0..5).shuffled(r).take(c)
            // The default length is kept between 7 and 9. For example s=3, c=2 gives max(7, 7) =
            // 7, and s=3, c=4 gives 10, capped to 9. s and c must be between 1 and 6.
            val n = if (length > 0) length else maxOf(7, s * c / 2 + 4).coerceAtMost(9)
            return (0 until n).map { SeqItem(shapes[it % s], colors[it % c]) }
        }

        fun pattern(p: String, seed: Int, length: Int = 0): List<SeqItem> {
            val r = Random(seed)
            // Each distinct letter, in order of first appearance, gets its own shape and colour,
            // so there can be at most 6 letters. "AAB" gives 2 items and n = 7.
            val lettres = p.toSet().toList()
            val shapes = SEQ_SHAPES.shuffled(r).take(lettres.size)
            val colors = (0..5).shuffled(r).take(lettres.size)
            val map = lettres.mapIndexed { i, ch -> ch to SeqItem(shapes[i], colors[i]) }.toMap()
            val n = if (length > 0) length else maxOf(6, p.length * 2 + 1) // ≥ 2 répétitions
            return (0 until n).map { map.getValue(p[it % p.length]) }
        }

        /** Mode CONSTRUCTION : la suite complète connue — il manque le suivant. */
        fun next(full: List<SeqItem>, seed: Int, distractors: Int = 3): SeqRound {
            val r = Random(seed + 7)
            val shown = full.dropLast(1)
            val answer = full.last()
            val shapes = full.map { it.shape }.distinct()
            val colors = full.map { it.color }.distinct()
            val bad = mutableSetOf<SeqItem>()
            // le piège fin : MÊME forme, MAUVAISE couleur → « on regarde la FORME » suffit à échouer
            colors.filter { it != answer.color }.shuffled(r).firstOrNull()
                ?.let { bad += SeqItem(answer.shape, it) }
            // The second trap keeps the right colour and puts it on a wrong shape.
            shapes.filter { it != answer.shape }.shuffled(r).firstOrNull()
                ?.let { bad += SeqItem(it, answer.color) }
            // The remaining slots are filled with other items from the sequence first.
            full.filter { it != answer }.shuffled(r).forEach { if (bad.size < distractors) bad += it }
            var t = 0
            // Random fillers are tried at most 50 times, so there can be fewer than the requested
            // number of options.
            while (bad.size < distractors && t++ < 50) {
                bad += SeqItem(SEQ_SHAPES[r.nextInt(SEQ_SHAPES.size)], r.nextInt(6))
            }
            // A random filler can equal the answer, so it is removed before the options are
            // picked.
            bad.remove(answer)
            val options = (bad.take(distractors) + answer).shuffled(r)
            return SeqRound(shown, answer, options, -1)
        }

        /** L'intrus : un élément change de FORME ou de COULEUR. */
        fun odd(full: List<SeqItem>, seed: Int): SeqRound {
            val r = Random(seed + 13)
            // full needs at least 3 items. The index falls between 2 and size-1.
            val i = 2 + r.nextInt(full.size - 2) // pas sur les deux premiers : ils fixent les séries
            val intrus = full[i]
            val swap = if (r.nextBoolean())       // changer la forme …
                intrus.copy(shape = SEQ_SHAPES.filter { it != intrus.shape }.shuffled(r).first())
            else                                  // … ou la couleur
                intrus.copy(color = (intrus.color + 1 + r.nextInt(5)) % 6)
            val shown = full.toMutableList().also { it[i] = swap }
            return SeqRound(shown, null, emptyList(), i)
        }
    }
}
