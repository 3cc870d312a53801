/*
 * Turns a per-item key function into a per-index one.
 */
package fr.solnenor.ecole

class AlbumTabItemKeys(private val key: (Any?) -> Any, private val items: List<Any?>) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
