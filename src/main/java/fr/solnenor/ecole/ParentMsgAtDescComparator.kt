/*
 * Sorts parent messages by their at value, newest first, because the arguments are swapped.
 */
package fr.solnenor.ecole

class ParentMsgAtDescComparator : Comparator<ParentMsg> { override fun compare(o: ParentMsg, o2: ParentMsg) = compareValues(o2.at, o.at) }
