/*
 * Turns a per-item content-type function into a lookup by list index.
 */
package fr.solnenor.ecole

class ItemContentType<T>(private val contentType: (T) -> Any?, private val items: List<T>) :
    (Int) -> Any? { override fun invoke(i: Int): Any? = contentType(items[i]) }
