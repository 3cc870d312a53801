/*
 * Wraps a per-drawing key function as a key lookup by list index.
 */
package fr.solnenor.ecole

internal class ItemKeyAt(
    private val key: (Drawing) -> Any,
    private val items: List<Drawing>,
) : (Int) -> Any? {

    override fun invoke(index: Int): Any? {
        return key(items[index])
    }
}
