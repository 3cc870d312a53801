package fr.solnenor.ecole

import kotlin.comparisons.compareValues

// Ordonne des paires selon leur second élément (Float).
class PairSecondFloatComparator<T> : Comparator<T?> {
    /**
     * Only second elements are compared, so pairs with equal seconds tie.
     */
    override fun compare(
        a: T?,
        b: T?,
    ) = compareValues(
        (a as Pair<*, Float>).second,
        (b as Pair<*, Float>).second,
    )
}
