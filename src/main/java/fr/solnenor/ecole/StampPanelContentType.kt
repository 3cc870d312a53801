/*
 * Looks up the item at a list index and returns whatever content type the supplied function gives
 * it.
 */
package fr.solnenor.ecole

import kotlin.jvm.internal.Lambda

internal class StampPanelContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : Lambda<Any?>(1),
    (Int) -> Any?  {
    override fun invoke(p1: Int): Any? {
        // An index outside items throws IndexOutOfBoundsException.
        val item = items[p1]
        
        return contentType(item)
    }
}
