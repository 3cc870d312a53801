/*
 * Holds a battery charge percentage and a charging flag as one immutable value.
 */
package fr.solnenor.ecole

data class Battery(val percent: Int, val charging: Boolean)
