/*
 * Turns a per-item key function into a lookup by list index.
 */
package fr.solnenor.ecole

class ItemKey<T>(private val key: (T) -> Any, private val items: List<T>) :
    (Int) -> Any { override fun invoke(i: Int): Any = key(items[i]) }
