/*
 * Turns a theme row index into the content type of items at that index.
 */
package fr.solnenor.ecole

class CreateMenuRowContentType(
    private val contentType: (String) -> Any?,
    private val items: List<String>,
) : (Int) -> Any? {
    override fun invoke(index: Int) = contentType(items[index])
}
