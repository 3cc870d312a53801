package fr.solnenor.ecole

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.mutableFloatStateOf

/** État de rotation partagé du dessin, hors Compose. */
object FrameSpin {
    /**
     * One state for every reader. Changing it makes Compose redraw whoever reads it.
     */
    val angle: MutableFloatState = mutableFloatStateOf(0f)
}
