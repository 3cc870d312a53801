package fr.solnenor.ecole

import android.util.Log
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.unit.IntSize

/** Un geste : soit un tap sur un élément, soit une présence maintenue. */
internal suspend fun androidx.compose.ui.input.pointer.AwaitPointerEventScope.holdGesture(
    tile: Int,
    game: IsleGame,
    hold: HoldState,
    map: IsleMap,
    viewSize: MutableState<IntSize>
) {
    val down = awaitFirstDown()
    val cam = cam(game, map, tile, viewSize)
    // Tile coordinates stay fractional, for example x 130 plus cam.x 70 over tile 50 gives tx 4.0.
    val tx = (down.position.x + cam.x) / tile
    val ty = (down.position.y + cam.y) / tile
    // Un élément sous le doigt ? On le désigne.
    val under = { o: IsleObject ->
        game.visible(o) && o.type != "fleurs" && tx >= o.x && tx < o.x + o.w && ty >= o.y - (if (o.h == 1) 1 else 0) && ty < o.y + o.h
    }
    val o = if (!IsleProbe.on) {
        // lastOrNull makes later objects in the list win where they overlap. An object with h of 1
        // also catches the row above it.
        map.objects.lastOrNull(under)
    } else {
        // Sonde : chronomètre la recherche et signale si elle dépasse 4 ms.
        val t0 = System.nanoTime()
        val found = map.objects.lastOrNull(under)
        val ms = (System.nanoTime() - t0) / 1E6
        if (ms > 4.0) Log.w("YoozIlesLent", String.format("%s %.1f ms", "toucher", ms))
        found
    }
    if (o != null) {
        game.goToObject(o.id); return
    }
    // Sinon, presence continue vers la case sous le doigt, jusqu'au relâché.
    hold.at = down.position
    // Reset so the previous gesture's tile is not reused.
    hold.lastTile = -1 to -1
    retarget(hold, tile, game, map, viewSize)
    var ev = awaitPointerEvent()
    while (true) {
        val ch = ev.changes.firstOrNull { it.id == down.id }
        // The hold ends when the tracked pointer lifts or disappears. Other pointers are ignored.
        if (ch == null || !ch.pressed) {
            hold.at = null; break
        }
        hold.at = ch.position
        retarget(hold, tile, game, map, viewSize)
        ev = awaitPointerEvent()
    }
}
