package fr.solnenor.ecole

import android.content.Context
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateList
import java.util.HashSet
import androidx.compose.ui.graphics.asImageBitmap
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlin.math.abs

/* Synchro du duo : toutes les 250 ms on envoie notre état au serveur
   et on applique celui du compagnon, jusqu'à la fin de la partie. */
private suspend fun peerSync(
    leftSent: AtomicBoolean,
    peer: IslePeer,
    peerActive: MutableState<Boolean>,
    lastPeerAt: Ref.LongRef, seen: Ref.BooleanRef, lastSeq: Ref.IntRef, peerKid: Kid, startedAt: Long,
    over: MutableState<Boolean>,
    ctx: Context, kid: Kid, duo: String,
    game: IsleGame,
    myStage: Int,
    myVi: SnapshotStateList<String>,
    lt: MutableLongState, lx: MutableFloatState, ly: MutableFloatState, lbx: MutableFloatState, lby: MutableFloatState,
    outfitNow: State<String>, emote: MutableIntState, emoteSeq: MutableIntState,
    peerStatus: MutableState<String>,
    bubble: MutableState<String>,
    peerVi: SnapshotStateList<String>,
    bonusDone: HashSet<String>,
    store: Store, map: IsleMap,
    scene: IsleScene,
) {
    /* Une valeur a bougé si on n'en avait pas encore, ou si l'écart dépasse l'epsilon du pair. */
    fun far(value: Float, last: Float) = last.isNaN() || abs(value - last) > peer.eps

    // over can be set elsewhere; it is checked once per round, about every 250 ms.
    while (!over.value) {
        /* Temps écoulé : on prévient le serveur (une seule fois) et la partie s'arrête. */
        if (Room.timeUp) {
            // leftSent is shared with the screen's disposal, so only one of them sends the leave.
            if (leftSent.compareAndSet(false, true))
                withContext(Dispatchers.IO) { leaveRoom(ctx, kid, duo) }
            over.value = true
            break
        }
        val now = System.currentTimeMillis()
        val body = duoState(game, myStage, myVi, lt, lx, ly, lbx, lby, outfitNow, emote, emoteSeq, now)
        val res = withContext(Dispatchers.IO) { sendPlay(ctx, kid, duo, body) }
        val p = res?.optJSONObject("peer")
        val s = p?.optJSONObject("s")
        val ps = PeerState.from(s)
        if (p != null && s != null && ps != null) {
            // age is in seconds; age 0.4 at now 10000 gives base 9600.
            val base = now - (1000 * p.optDouble("age", 0.0)).toLong()
            // With no buddy position sent, the buddy sits 1.2 before the peer on x, on the same z.
            val bx = s.optDouble("bx", ps.x - 1.2).toFloat()
            val by = s.optDouble("bz", ps.z.toDouble()).toFloat()
            /* Le pair est actif dès qu'il bouge, lui ou son compagnon. */
            if (far(ps.x, peer.lastX) || far(ps.z, peer.lastY)
                || far(bx, peer.lastBx) || far(by, peer.lastBy)
                || peer.x.isNaN()) peerActive.value = true
            // Stored only after the comparison, so far() always compares against the previous
            // sample.
            peer.lastX = ps.x; peer.lastY = ps.z
            peer.lastBx = bx; peer.lastBy = by; peer.lastAt = now
            peer.avatarSmoother.receive(ps, base)
            peer.buddySmoother.receive(
                ps.copy(x = bx, z = by, vx = s.optDouble("bvx", 0.0).toFloat(), vz = s.optDouble("bvz", 0.0).toFloat()),
                base,
            )
            lastPeerAt.element = now; seen.element = true
            peerStatus.value = "here"
            if (ps.emoteSeq != lastSeq.element) {
                // lastSeq below 0 means first sample: its emote is recorded but not shown. Emotes
                // are 1-based.
                if (lastSeq.element >= 0 && ps.emote in 1..Room.EMOTES.size)
                    bubble.value = peerKid.name + " : " + Room.EMOTES[ps.emote - 1]
                lastSeq.element = ps.emoteSeq
            }
            /* Îles visitées par le compagnon : le bonus est partagé. */
            s.optJSONArray("vi")?.let { a ->
                for (i in 0 until a.length()) {
                    val isle = a.optString(i)
                    // Only known isles are kept, each once.
                    if (isle in Room.ISLES && isle !in peerVi) peerVi.add(isle)
                }
            }
            checkBonus(myVi, peerVi, bonusDone, store, kid, peerStatus, map, bubble)
            /* Tenue du compagnon : on ne la refabrique qu'au changement. */
            val look = ps.outfit + "/" + ps.buddy
            if (look != peer.lookKey) {
                // The key is stored before the refresh, so the same look is not rebuilt every
                // round.
                peer.lookKey = look
                withContext(Dispatchers.IO) { refreshLook(ps, peerKid, peer, ctx, scene) }
            }
        } else {
            /* Le serveur dit pourquoi le compagnon est parti ; sinon on le déclare perdu après un délai. */
            val why = res?.optString("gone") ?: ""
            if (why.isNotEmpty()) {
                // Only "time" is kept as is; any other reason shows as "gone".
                peerStatus.value = when (res?.optString("gone")) {
                    "time" -> "time"
                    else -> "gone"
                }
            } else if ((seen.element && now - lastPeerAt.element > 6000L)
                    || (!seen.element && now - startedAt > 30000L))
                peerStatus.value = "lost"
        }
        // Checked on every reply, even one that carried the peer.
        if (res?.optString("error") == "left") {
            over.value = true
            break
        }
        delay(250)
    }
    if (over.value) {
        RoomHub.playing = null
        // "gone", "lost" and "time" are kept; only live statuses become "over".
        if (peerStatus.value == "here" || peerStatus.value == "wait")
            peerStatus.value = "over"
    }
}

/** Recharge le look du compagnon (tenue, poses, buddy), comme dans peerLoop. */
internal fun refreshLook(ps: PeerState, peerKid: Kid, peer: IslePeer, ctx: Context, scene: IsleScene) {
    // An outfit with no image available falls back to the kid's base outfit.
    val w = Shop.outfitImage(ctx, ps.outfit)?.let { ps.outfit } ?: Shop.baseOutfit(peerKid)
    val img = Shop.outfitImage(ctx, w)
    peer.avatar = img?.let { scene.renderAvatar(it, peerKid) }
    peer.char = KidPose.set(ctx, w)
    peer.buddy = Buddy.gameImage(ctx, "buddy_${peerKid.id}_${ps.buddy}")?.asImageBitmap()
}
