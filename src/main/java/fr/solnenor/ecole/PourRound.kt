package fr.solnenor.ecole

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlin.math.abs

// RÈGLE — état PUR (aucune géométrie Compose ici).
// Verser = tenir le doigt : le niveau monte tant que le doigt reste enfoncé. On s'arrête dans la marge.
class PourRound(val target: Float, val margin: Float, val rate: Float) {
    var level by mutableFloatStateOf(0f)
        private set
    var pouring by mutableStateOf(false)

    fun setForTest(v: Float) { level = v }

    fun tick(dtSec: Float) {
        // Capped at 1.05, just above 1, so spilled can become true while the level stays bounded.
        if (pouring) level = (level + rate * dtSec).coerceAtMost(1.05f)
    }

    val spilled get() = level > 1f

    // 1 = servi juste · -1 = trop versé · 0 = trop peu
    fun release(): Int {
        pouring = false
        return when {
            // The margin is checked first, so a level slightly under target still counts as
            // served.
            abs(level - target) <= margin -> 1
            level < target -> 0
            else -> -1
        }
    }

    fun empty() { level = 0f; pouring = false }
}
