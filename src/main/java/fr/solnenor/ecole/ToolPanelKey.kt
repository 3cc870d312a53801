/*
 * Turns a list index into a key by applying the key function to the item at that index.
 */
package fr.solnenor.ecole

import kotlin.jvm.internal.Lambda

internal class ToolPanelKey(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>
) : Lambda<Any?>(1),
    (Int) -> Any? {
    override fun invoke(p1: Int): Any? {
        val item = items[p1]
        
        return key(item)
    }
}
