package fr.solnenor.ecole

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.positionChange
import kotlin.math.roundToInt

// Glisser un bloc : le bloc pris sous le doigt suit le doigt, borné par la place
// libre de chaque côté ; au relâchement, le décalage arrondi en cases devient un coup.
internal suspend fun AwaitPointerEventScope.glisseBoardDrag(
    latestLayout: State<Glisse.Layout>,
    latestState: State<Long>,
    latestEnabled: State<Boolean>,
    drag: MutableState<Pair<Int, Float>?>,
    latestMove: State<(Int, Int) -> Unit>
) {
    val down = awaitFirstDown()
    // taille d'une case : la hauteur du plateau compte six rangées
    val cell = size.height / 6f
    // Read once at touch down; later changes are not seen by this drag.
    val layout = latestLayout.value
    val state = latestState.value
    val id = layout.at(state, (down.position.y / cell).toInt(), (down.position.x / cell).toInt())
    // Disabled board or empty cell: return before drag is set.
    if (!latestEnabled.value || id < 0) return
    val horizontal = layout.blocks[id].horizontal
    val lo = -layout.reach(state, id, -1).toFloat()
    val hi = layout.reach(state, id, 1).toFloat()
    drag.value = id to 0f
    var total = 0f
    while (true) {
        val event = awaitPointerEvent()
        val change = event.changes.firstOrNull { it.id == down.id }
        // Only the first finger is followed; lifting it, or losing it, ends the drag.
        if (change == null || !change.pressed) break
        total += if (horizontal) change.positionChange().x else change.positionChange().y
        change.consume()
        drag.value = id to (total / cell).coerceIn(lo, hi)
    }
    val settle = drag.value?.second ?: 0f
    drag.value = null
    // The offset in cells rounds to steps: 1.6 gives 2, 0.4 gives 0 and no move.
    val steps = settle.roundToInt()
    if (steps != 0) latestMove.value(id, steps)
}
