/*
 * Maps a lazy-list index to the content type of that item's value.
 */
package fr.solnenor.ecole

class CineParentBoxMaxContentType(val contentType: (Int) -> Any?, val items: List<Int>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType.invoke(items[index])
}
