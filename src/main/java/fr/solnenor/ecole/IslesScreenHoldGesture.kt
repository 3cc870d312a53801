package fr.solnenor.ecole

import android.util.Log

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.unit.IntSize

/**
 * Geste sur l'île : un appui sur un objet visible y envoie le joueur ; sinon
 * la cible suit le doigt tant qu'il reste appuyé.
 */
private suspend fun AwaitPointerEventScope.islesScreenHoldGesture(
    tile: Int,
    game: IsleGame,
    hold: IslesScreenHold,
    map: IsleMap,
    viewState: MutableState<IntSize>,
) {
    val down = awaitFirstDown()
    val cam = islesScreenCam(game, map, tile, viewState)

    // Screen to map tiles: tile 32, cam.x 100, tap x 28 gives (28 + 100) / 32 = 4.0.
    fun toMap(tap: Offset) = (tap.x + cam.x) / tile to (tap.y + cam.y) / tile

    val (x, y) = toMap(down.position)
    // Un objet d'une case de haut se touche aussi sur la case au-dessus.
    fun hit(o: IsleObject) =
        game.visible(o) &&
            o.type != "fleurs" &&
            x >= o.x && x < o.x + o.w &&
            y >= o.y - (if (o.h == 1) 1 else 0) && y < o.y + o.h
    (
        if (!IsleProbe.on) {
            // lastOrNull means later entries in map.objects win over earlier overlapping ones.
            map.objects.lastOrNull(::hit)
        } else {
            // Mesure la recherche et signale si elle est lente.
            val start = System.nanoTime()
            val found = map.objects.lastOrNull(::hit)
            // Nanoseconds to milliseconds: 5,200,000 ns gives 5.2 ms, above 4, so it logs.
            val ms = (System.nanoTime() - start) / 1e6
            if (ms > 4.0) {
                Log.w("YoozIlesLent", "%s %.1f ms".format("toucher", ms))
            }
            found
        }
    ).also { o ->
        if (o != null) {
            game.goToObject(o.id)
            // A hit ends the gesture here, so the finger-follow loop never runs.
            return
        }
    }

    hold.at = down.position
    hold.lastTile = -1 to -1
    islesScreenRetarget(hold, tile, game, map, viewState)
    // `firstOrNull`, pas `any` : c'est ce doigt-ci qu'on suit, pas un autre qui
    // traîne à l'écran. Sans ça une deuxième main garderait la boucle vivante
    // alors que la bonne a lâché.
    var event = awaitPointerEvent()
    while (event.changes.firstOrNull { it.id == down.id }?.pressed == true) {
        hold.at =
            event.changes
                .firstOrNull { it.id == down.id }
                ?.position
        islesScreenRetarget(hold, tile, game, map, viewState)
        event = awaitPointerEvent()
    }
    // Null marks the hold as over once this finger lifts or drops out.
    hold.at = null
}
