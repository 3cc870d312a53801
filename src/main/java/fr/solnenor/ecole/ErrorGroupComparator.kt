package fr.solnenor.ecole

// Groups with the most errors first.
class ErrorGroupComparator : java.util.Comparator<Map.Entry<String, List<ErrorRec>>> {
    /**
     * Arguments are swapped to sort by size, descending; ties return 0 and keep input order.
     */
    override fun compare(
        a: Map.Entry<String, List<ErrorRec>>,
        b: Map.Entry<String, List<ErrorRec>>,
    ): Int = compareValues(b.value.size, a.value.size)
}
