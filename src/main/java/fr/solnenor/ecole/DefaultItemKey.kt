/*
 * A function object that returns a null key for any item, null included.
 */
package fr.solnenor.ecole

internal object DefaultItemKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? =
        null
}
