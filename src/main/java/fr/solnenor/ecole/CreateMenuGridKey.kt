/*
 * Turns a grid index into the key computed for items at that index.
 */
package fr.solnenor.ecole

class CreateMenuGridKey(
    private val key: (String) -> Any,
    private val items: List<String>,
) : (Int) -> Any {
    override fun invoke(index: Int) = key(items[index])
}
