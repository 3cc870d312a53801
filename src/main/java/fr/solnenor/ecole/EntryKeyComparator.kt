/*
 * Sorts map entries by their String keys, in ascending natural order.
 */
package fr.solnenor.ecole

class EntryKeyComparator : Comparator<Map.Entry<String, *>> { override fun compare(o: Map.Entry<String, *>, o2: Map.Entry<String, *>) = compareValues(o.key, o2.key) }
