/*
 * A key function that ignores its item and always returns null.
 */
package fr.solnenor.ecole

object LazyItemsDefaultKey : (Any?) -> Nothing? {
  override fun invoke(item: Any?): Nothing? = null
}
