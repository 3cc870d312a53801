/*
 * Turns a theme row index into the key computed for items at that index.
 */
package fr.solnenor.ecole

class CreateMenuRowKey(
    private val key: (String) -> Any,
    private val items: List<String>,
) : (Int) -> Any {
    override fun invoke(index: Int) = key(items[index])
}
