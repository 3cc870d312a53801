/*
 * Turns a grid index into the content type of items at that index.
 */
package fr.solnenor.ecole

class CreateMenuGridContentType(
    private val contentType: (String) -> Any?,
    private val items: List<String>,
) : (Int) -> Any? {
    override fun invoke(index: Int) = contentType(items[index])
}
