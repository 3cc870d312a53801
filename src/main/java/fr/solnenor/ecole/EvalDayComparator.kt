/*
 * Sorts evaluations by their day value, with the earliest day first.
 */
package fr.solnenor.ecole

class EvalDayComparator : Comparator<Eval> { override fun compare(o: Eval, o2: Eval) = compareValues(o.day, o2.day) }
