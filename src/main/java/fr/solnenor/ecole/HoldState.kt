package fr.solnenor.ecole

import androidx.compose.ui.geometry.Offset

/** Présence continue : position du doigt tenu et dernière case visée. */
class HoldState {
    /**
     * Null while no finger is held. holdGesture clears it on release.
     */
    var at: Offset? = null
    var lastTile: Pair<Int, Int> = -1 to -1
}
