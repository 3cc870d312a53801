/*
 * Posts my current duo race state once, as a "play" call for round n, with the same payload the
 * poll loop sends.
 */
package fr.solnenor.ecole

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

/** One play post: sends my current duo state for round [n]. */
fun sendDuoPlay(
    ctx: Context,
    kid: Kid,
    duoId: String?,
    n: Int,
    outfitId: String,
    myStage: Int,
    game: BlocsGame,
    finished: MutableState<Int?>,
    emote: MutableIntState,
    emoteSeq: MutableIntState,
) {
    // The state is built before the call, so the game lock is held only while reading the world,
    // not during Room.call.
    val state = duoState(game, outfitId, myStage, finished, emote, emoteSeq)
    Room.call(ctx, kid, "play") {
        put("id", duoId); put("n", n)
        put("s", state)
    }
}
