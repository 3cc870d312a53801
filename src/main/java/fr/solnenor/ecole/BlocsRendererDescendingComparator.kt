/*
 * Sorts triples keyed by a Float in their first slot.
 */
package fr.solnenor.ecole

import kotlin.comparisons.compareValues

/** Trie par `Triple.first` décroissant. */
class BlocsRendererDescendingComparator : Comparator<Triple<*, *, *>> {
  override fun compare(o1: Triple<*, *, *>, o2: Triple<*, *, *>): Int {
    // Swapping the arguments reverses natural order, and a non-Float first throws.
    return compareValues(o2.first as Float, o1.first as Float)
  }
}
