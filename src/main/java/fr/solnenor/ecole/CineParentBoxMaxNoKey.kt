/*
 * Function that ignores its argument and always returns null.
 */
package fr.solnenor.ecole

object CineParentBoxMaxNoKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
