/*
 * Maps a lazy-list index to the key computed from that item's value.
 */
package fr.solnenor.ecole

class CineParentBoxMaxKey(val key: (Int) -> Any, val items: List<Int>) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key.invoke(items[index])
    }
}
