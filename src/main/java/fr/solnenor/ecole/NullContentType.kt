/*
 * A content-type function that ignores its argument and always returns null.
 */
package fr.solnenor.ecole

object NullContentType : (Any?) -> Any? { override fun invoke(p1: Any?) = null }
