/*
 * Wraps a per-drawing content-type function as a lookup by index into a fixed list.
 */
package fr.solnenor.ecole

internal class ItemContentTypeAt(
    private val contentType: (Drawing) -> Any?,
    private val items: List<Drawing>,
) : (Int) -> Any? {

    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
