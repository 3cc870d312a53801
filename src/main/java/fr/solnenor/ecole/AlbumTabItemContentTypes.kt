/*
 * Turns a per-item content-type function into a per-index one.
 */
package fr.solnenor.ecole

class AlbumTabItemContentTypes(private val contentType: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
