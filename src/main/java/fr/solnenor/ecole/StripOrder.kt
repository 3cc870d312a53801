package fr.solnenor.ecole

/** Classe les chaînes selon la valeur rendue par [Gen.strip]. */
class StripOrder : Comparator<String> {
    /**
     * Two strings with the same stripped value compare equal, whatever their raw text.
     */
    override fun compare(a: String, b: String): Int {
        return compareValues(Gen.strip(a), Gen.strip(b))
    }
}
