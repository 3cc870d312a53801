package fr.solnenor.ecole

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** The duo poll loop: every 250 ms post my state, read the partner's snapshot back, feed it to
 *  the smoother and update the partner's status, emote bubble and look. When the time is up the
 *  loop ends and a single "leave" is sent. */
suspend fun pollDuoPeer(
    leftSent: AtomicBoolean,
    roomPeer: RoomPeer?,
    lastPeerAt: Ref.LongRef,
    seen: Ref.BooleanRef,
    lastSeq: Ref.IntRef,
    peerKid: Kid,
    lookKey: Ref.ObjectRef<String?>,
    startedAt: Long,
    ctx: Context,
    kid: Kid,
    duoId: String?,
    finished: MutableState<Int?>,
    game: BlocsGame,
    outfitId: String,
    n: Int,
    myStage: Int,
    emote: MutableIntState,
    emoteSeq: MutableIntState,
    peerStatus: MutableState<String>,
    peerFin: MutableState<Boolean>,
    bubble: MutableState<String?>,
) {
    // The state is built before switching to IO, so only the post runs off the calling thread.
    suspend fun fetchRound(): JSONObject? {
        val state = duoState(game, outfitId, myStage, finished, emote, emoteSeq)
        return withContext(Dispatchers.IO) {
            Room.call(ctx, kid, "play") { put("id", duoId); put("n", n); put("s", state) }
        }
    }
    var last: JSONObject? = null
    while (!Room.timeUp) {
        last = fetchRound()
        // Taken after the reply, so an "age" of 0.4 dates the snapshot 400 ms before it arrived.
        val now = System.currentTimeMillis()
        val peer = last?.optJSONObject("peer")
        val st = PeerState.from(peer?.optJSONObject("s"))
        // All three must be present. A null reply goes to the "gone" checks, where the partner is
        // "lost" after 6 s without snapshots, or 30 s from start if never seen.
        if (st != null && peer != null && roomPeer != null) {
            // Timestamp the snapshot by when the partner sent it ("age" is in seconds).
            roomPeer.smoother.receive(
                st, now - (peer.optDouble("age", 0.0) * 1000).toLong(),
            )
            // This timestamp drives the 6 s loss check.
            lastPeerAt.element = now; seen.element = true; peerStatus.value = "here"
            peerFin.value = st.fin
            if (st.emoteSeq != lastSeq.element) {
                // Show the bubble only once a previous sequence number has been recorded.
                if (lastSeq.element >= 0 && st.emote in 1..Room.EMOTES.size)
                    bubble.value = "${peerKid.name} : ${Room.EMOTES[st.emote - 1]}"
                lastSeq.element = st.emoteSeq
            }
            // A change to either the outfit or the buddy fetches a new look.
            val key = "${st.outfit}/${st.buddy}"
            if (key != lookKey.element) {
                // The key is stored before the fetch, so each look is requested only once.
                lookKey.element = key
                // Load the partner's new look off the main thread.
                roomPeer.look = withContext(Dispatchers.IO) { fetchLook(ctx, peerKid, st) }
            }
        } else when (last?.optString("gone")) {
            "time" -> peerStatus.value = "time"
            "left" -> peerStatus.value = "gone"
            else -> if (seen.element && now - lastPeerAt.element > 6000 ||
                !seen.element && now - startedAt > 30_000) peerStatus.value = "lost"
        }
        // The pause is added to the post's own time, so a round takes at least 250 ms.
        delay(250)
    }
    // Time is up: tell the partner once.
    if (leftSent.compareAndSet(false, true)) withContext(Dispatchers.IO) { sendLeave(ctx, kid, duoId, finished) }
}

/** Notre état de course de blocs pour le salon (clés courtes lues par PeerState). */
internal fun duoState(
    game: BlocsGame, outfitId: String, myStage: Int, finished: MutableState<Int?>,
    emote: MutableIntState, emoteSeq: MutableIntState,
): JSONObject = synchronized(game) {
    val w = game.world
    JSONObject()
        .put("x", w.pos.x.toDouble()).put("y", w.pos.y.toDouble()).put("z", w.pos.z.toDouble())
        .put("vx", w.vel.x.toDouble()).put("vy", w.vel.y.toDouble()).put("vz", w.vel.z.toDouble())
        .put("f", w.facing.toDouble()).put("g", w.grounded)
        .put("gates", w.gatesOpen()).put("falls", w.falls).put("fin", finished.value != null)
        .put("o", outfitId).put("b", myStage).put("em", emote.intValue).put("es", emoteSeq.intValue)
}

/** Le look du partenaire, pour sa tenue et le stade de sa buddy. */
internal fun fetchLook(ctx: Context, peerKid: Kid, st: PeerState): PeerLook? =
    PeerLook.load(ctx, peerKid, st.outfit, st.buddy)
