/*
 * Key function that ignores its argument and always returns null.
 */
package fr.solnenor.ecole

object AlbumTabItemsDefaultKey : (Any?) -> Void? { override fun invoke(ignore: Any?): Void? = null }
