/*
 * Holds a trophy's display text and a Boolean check over store, kid and context.
 */
package fr.solnenor.ecole

import android.content.Context

data class Trophy(val id:String, val emoji:String, val name:String, val how:String, val check:(Store,Kid,Context)->Boolean)
