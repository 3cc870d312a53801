package fr.solnenor.ecole

/** Range les entrées d'une table de la plus longue liste à la plus courte. */
class SortedByDescendingComparator<T> : Comparator<T> {
    /**
     * Entries must be Map.Entry values holding a List; anything else throws ClassCastException.
     */
    override fun compare(a: T, b: T): Int {
        // Comparing b before a reverses the order, so the longest list comes first.
        return compareValues(
            ((b as Map.Entry<*, *>).value as List<*>).size,
            ((a as Map.Entry<*, *>).value as List<*>).size
        )
    }
}
