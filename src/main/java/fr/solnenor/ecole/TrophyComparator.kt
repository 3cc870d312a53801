package fr.solnenor.ecole

import kotlin.comparisons.compareValues

// Orders trophies the player already has before the ones still missing.
class TrophyComparator(private val have: Map<*, *>) : java.util.Comparator<Trophy>
{
    /**
     * Owned ids rank 0, missing 1; ties stay equal, keeping their order.
     */
    override fun compare(a: Trophy, b: Trophy) = compareValues(if (have.containsKey(a.id)) 0 else 1, if (have.containsKey(b.id)) 0 else 1)
}
