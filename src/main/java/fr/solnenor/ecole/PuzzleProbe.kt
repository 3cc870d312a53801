package fr.solnenor.ecole

import androidx.compose.ui.geometry.Offset

// Lecteurs optionnels des positions du tangram.
//  - 'tan' : les pièces (position et valeur entière associée).
//  - 'tanTargets' : les positions des cibles.
object PuzzleProbe {
    /**
     * Volatile so other threads read the latest lambda; null means no reader.
     */
    @Volatile var tan: (() -> List<Pair<Offset, Int>>)? = null
    @Volatile var tanTargets: (() -> List<Offset>)? = null
}
