package fr.solnenor.ecole

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.mutableIntStateOf

/** Déclencheur partagé des fêtes : compteur de salves, grande fête ou non, et son. */
object Fx {
    var big: Boolean = false; private set
    val bursts: MutableIntState = mutableIntStateOf(0)

    fun party(big: Boolean = false) {
        // big is set before the increment, so observers of bursts read the matching flag.
        Fx.big = big; bursts.intValue++
        if (big) Sfx.win() else Sfx.good()
    }
}
