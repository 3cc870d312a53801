package fr.solnenor.ecole

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

// État partagé, observable par Compose.
object RewardHold {
    /**
     * Starts false. Compose readers recompose when it changes.
     */
    val held: MutableState<Boolean> = mutableStateOf(false)
}
