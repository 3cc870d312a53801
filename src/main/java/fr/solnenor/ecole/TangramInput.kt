/*
 * Handles touch gestures on the tangram board. Each gesture finds the top piece under the finger,
 * then either drags it or treats it as a tap. A drag moves the piece in board units. A tap may
 * send a lone piece back to the tray, or checks it against the targets and reacts to the result.
 * Pieces and targets share indices, and ver is bumped when a change must be redrawn.
 */
package fr.solnenor.ecole

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.drag
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputScope
import kotlin.math.sqrt

/** Glisser-deposer des pieces du tangram, en coordonnees du plateau. */
internal suspend fun PointerInputScope.tangramInput(
    st: MutableList<TanState>, feedback: Feedback, targets: List<TanPiece>,
    later: (Long) -> Unit, u: Float, ver: MutableIntState, ox: Float, oy: Float,
) {
    awaitEachGesture {
        val d = awaitFirstDown()
        // la piece touchee, de la plus haute a la plus basse
        val hit = st.indices.reversed().firstOrNull { i ->
            pieceGeom(st[i]).any { poly -> pointInPoly(d.position, poly.map { Offset(ox + it.x * u, oy + it.y * u) }) }
        } ?: return@awaitEachGesture
        d.consume()
        var consumed = false
        drag(d.id) { ch ->
            ch.consume(); consumed = true
            // The finger movement in pixels is divided by u to get board units, so the piece
            // follows the finger at any board size.
            val p = Offset(
                (ch.position.x - ch.previousPosition.x) / u,
                (ch.position.y - ch.previousPosition.y) / u,
            )
            st[hit].x += p.x
            st[hit].y += p.y
        }
        if (!consumed) { // simple appui, sans glisser
            val mon = st[hit]
            // Only kinds with a tolerance above zero can go back to the tray.
            if (PieceSpec.forKind(mon.kind).tol > 0) {
                // aucune autre piece du meme type a portee : retour au lot
                val pose = st.any { it !== mon && it.kind == mon.kind &&
                    sqrt((it.x - mon.x) * (it.x - mon.x) +
                        (it.y - mon.y) * (it.y - mon.y)) <= PieceSpec.forKind(mon.kind).tol }
                if (!pose) {
                    // With 7 pieces, the 6 others give x = -3 + 6 × 0.7 = 1.2, with y = 5.
                    mon.x = -3f + st.indices.count { it != hit } * 0.7f
                    // The rotation is reset, and flip becomes true for K_PARA and null for every
                    // other kind.
                    mon.y = 5f; mon.r = 0f; mon.flip = if (mon.kind == K_PARA) true else null
                    feedback.tick(); ver.intValue++
                    return@awaitEachGesture
                }
            }
            when (tangramCheck(mon, targets)) {
                Check.OK -> {
                    // A piece already solved gets no second success feedback.
                    if (mon.solved) return@awaitEachGesture
                    mon.traced = true; ver.intValue++
                    feedback.ok(); mon.solved = true
                    // la piece se cale sur sa cible
                    mon.x = targets[hit].x; mon.y = targets[hit].y
                    mon.r = targets[hit].r; mon.flip = targets[hit].flip
                }
                // A flip result shakes the piece with strength 0.8; a wrong result shakes it with
                // 0.6 and marks it in hot.
                Check.FLIP -> { mon.vibe = 0.8f; feedback.blip(Ua.TANGRAM_BUMP); later(260) }
                Check.WRONG -> { mon.vibe = 0.6f; mon.hot = hit; feedback.error(); later(500) }
                Check.NEAR -> { feedback.blip(Ua.TANGRAM_BUMP); later(700) }
                Check.FAR -> {}
            }
            return@awaitEachGesture
        }
        val rel = st[hit]
        // piece lachee loin des autres
        if (st.none { it !== rel && sqrt((it.x - rel.x) * (it.x - rel.x) + (it.y - rel.y) * (it.y - rel.y)) <= 1.0f }) feedback.tick()
    }
}
