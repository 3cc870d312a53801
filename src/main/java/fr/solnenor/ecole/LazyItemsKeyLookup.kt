/*
 * Maps a list index to the key computed for that item.
 */
package fr.solnenor.ecole

class LazyItemsKeyLookup<T>(private val key: (T) -> Any?, private val items: List<T>) : (Int) -> Any? {
  override fun invoke(index: Int): Any? = key(items[index])
}
