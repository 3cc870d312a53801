package fr.solnenor.ecole

import android.content.Context
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.graphics.asImageBitmap
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.jvm.internal.Ref
import kotlin.math.abs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * Boucle de partage : on envoie notre état et on reçoit celui de l'autre toutes les
 * 250 ms, jusqu'à ce que la partie soit finie, que l'autre soit parti ou que le temps
 * soit écoulé. On interprète aussi la réponse (départ, temps écoulé, perdu de vue).
 */
internal suspend fun peerLoop(
    leftSent: AtomicBoolean,
    peer: IslePeer, peerActive: MutableState<Boolean>,
    lastPeerAt: Ref.LongRef, seen: Ref.BooleanRef, lastSeq: Ref.IntRef,
    peerKid: Kid, startedAt: Long, overState: MutableState<Boolean>,
    ctx: Context, kid: Kid, duo: String, game: IsleGame,
    myStage: Int, myVi: SnapshotStateList<String>,
    ltState: MutableLongState, lxState: MutableFloatState, lyState: MutableFloatState,
    lbxState: MutableFloatState, lbyState: MutableFloatState,
    outfitNowState: State<String>,
    emoteState: MutableIntState, emoteSeqState: MutableIntState,
    peerStatusState: MutableState<String>,
    bubbleState: MutableState<String>,
    peerVi: SnapshotStateList<String>,
    bonusDone: HashSet<String>, store: Store, map: IsleMap, scene: IsleScene,
) {
    while (!isOver(overState)) {
        // Le temps est écoulé : on prévient le salon une seule fois, puis on termine.
        if (Room.timeUp) {
            // The flag is shared, so "leave" goes out at most once, whoever sets it first.
            if (leftSent.compareAndSet(false, true)) {
                withContext(Dispatchers.IO) {
                    Room.call(ctx, kid, "leave") {
                        put("id", duo); put("reason", "time"); put("fin", false)
                    }
                }
            }
            setOver(overState, true); break
        }
        val now = System.currentTimeMillis()
        val st = duoState(game, myStage, myVi, ltState, lxState, lyState, lbxState, lbyState, outfitNowState, emoteState, emoteSeqState, now)
        val r = withContext(Dispatchers.IO) {
            Room.call(ctx, kid, "play") {
                put("id", duo)
                put("n", 1)
                put("s", st)
            }
        }
        val p = r?.optJSONObject("peer")
        val ps = p?.optJSONObject("s")
        val peerState = PeerState.from(ps)
        if (p != null && ps != null && peerState != null) {
            // "age" is in seconds: an age of 0.4 puts the sample at now − 400 ms.
            val peerAt = now - (1000 * p.optDouble("age", 0.0)).toLong()
            // With no buddy position sent, the buddy is placed 1.2 left of the avatar, at the same
            // depth.
            val pBx = ps.optDouble("bx", (peerState.x - 1.2).toDouble()).toFloat()
            val pBy = ps.optDouble("bz", peerState.z.toDouble()).toFloat()
            // Des coordonnées qui bougent = une personne présente.
            val changed = fun(a: Float, b: Float) = b.isNaN() || abs(a - b) > peer.eps
            // A peer never drawn yet (x still NaN) is marked active on the first state.
            if (changed(peerState.x, peer.lastX) || changed(peerState.z, peer.lastY)
                || changed(pBx, peer.lastBx) || changed(pBy, peer.lastBy) || peer.x.isNaN()
            ) peerActive.value = true
            peer.lastX = peerState.x; peer.lastY = peerState.z
            peer.lastBx = pBx; peer.lastBy = pBy; peer.lastAt = now
            // On lisse en posant les cibles.
            peer.avatarSmoother.receive(peerState, peerAt)
            peer.buddySmoother.receive(
                peerState.copy(x = pBx, z = pBy, vx = ps.optDouble("bvx", 0.0).toFloat(), vz = ps.optDouble("bvz", 0.0).toFloat()),
                peerAt,
            )
            lastPeerAt.element = now; seen.element = true
            setPeerStatus(peerStatusState, "here")
            // Une émote reçue s'affiche au-dessus de son avatar (pas la première
            // fois : on se contente de noter son état de départ).
            if (peerState.emoteSeq != lastSeq.element) {
                // A negative lastSeq means first sight: the sequence is only recorded. Emotes are
                // 1-based, so 0 or out-of-range shows nothing.
                if (lastSeq.element >= 0 && peerState.emote in 1..Room.EMOTES.size)
                    setBubble(bubbleState, "${peerKid.name} : ${Room.EMOTES[peerState.emote - 1]}")
                lastSeq.element = peerState.emoteSeq
            }
            // On ajoute les îles vues par l'autre, puis on vérifie le bonus commun.
            ps.optJSONArray("vi")?.let { arr ->
                for (i in 0 until arr.length()) {
                    val iid = arr.optString(i)
                    // Only known isles are kept, and each once.
                    if (iid in Room.ISLES && iid !in peerVi) peerVi.add(iid)
                }
            }
            checkBonus(myVi, peerVi, bonusDone, store, kid, peerStatusState, map, bubbleState)
            // Leur look : on le recharge quand l'habillage ou la buddy a changé.
            val look = "${peerState.outfit}/${peerState.buddy}"
            // The key is set before loading, so a look whose load fails is not retried every tick.
            if (look != peer.lookKey) {
                peer.lookKey = look
                withContext(Dispatchers.IO) {
                    // An outfit with no image available falls back to the kid's base outfit.
                    val w = Shop.outfitImage(ctx, peerState.outfit)?.let { peerState.outfit }
                        ?: Shop.baseOutfit(peerKid)
                    val img = Shop.outfitImage(ctx, w)
                    peer.avatar = img?.let { scene.renderAvatar(it, peerKid) }
                    peer.char = KidPose.set(ctx, w)
                    peer.buddy = Buddy.gameImage(ctx, "buddy_${peerKid.id}_${peerState.buddy}")?.asImageBitmap()
                }
            }
        } else {
            // Pas d'état de l'autre : parti, temps écoulé ou perdu de vue.
            when {
                // Any "gone" value other than "time" is shown as a plain departure.
                r?.optString("gone").orEmpty().isNotEmpty() ->
                    setPeerStatus(peerStatusState, if (r?.optString("gone") == "time") "time" else "gone")
                // Lost after 6 s without a state once seen, or 30 s from start if never seen.
                // Otherwise the status is left unchanged.
                seen.element && now - lastPeerAt.element > 6000 ||
                    !seen.element && now - startedAt > 30000 ->
                    setPeerStatus(peerStatusState, "lost")
            }
        }
        // Checked after the reply is handled, so a last peer state is still applied.
        if (r?.optString("error") == "left") { setOver(overState, true); break }
        delay(250)
    }
    // Only "here" and "wait" become "over"; "gone", "time" and "lost" stay as the final reason.
    if (isOver(overState)) {
        RoomHub.playing = null
        if (peerStatus(peerStatusState) == "here" || peerStatus(peerStatusState) == "wait")
            setPeerStatus(peerStatusState, "over")
    }
}

internal fun isOver(s: MutableState<Boolean>) = s.value
internal fun setOver(s: MutableState<Boolean>, v: Boolean) { s.value = v }
internal fun peerStatus(s: MutableState<String>) = s.value
internal fun setPeerStatus(s: MutableState<String>, v: String) { s.value = v }
internal fun setBubble(s: MutableState<String>, v: String) { s.value = v }

/** Notre état d'îles pour le salon (clés courtes lues par PeerState) ; la vitesse vient du dernier envoi. */
internal fun duoState(
    game: IsleGame, myStage: Int, myVi: SnapshotStateList<String>,
    lt: MutableLongState, lx: MutableFloatState, ly: MutableFloatState,
    lbx: MutableFloatState, lby: MutableFloatState,
    outfitNow: State<String>, emote: MutableIntState, emoteSeq: MutableIntState, now: Long,
): org.json.JSONObject {
    val dt = if (lt.longValue > 0L) (now - lt.longValue) / 1000f else 0f
    fun v(a: Float, b: Float) = if (dt > 0f && !b.isNaN()) (a - b) / dt else 0f
    val s = org.json.JSONObject()
        .put("x", game.x.toDouble()).put("y", 0).put("z", game.y.toDouble())
        .put("vx", v(game.x, lx.floatValue).toDouble()).put("vz", v(game.y, ly.floatValue).toDouble())
        .put("w", game.walked.toDouble()).put("g", true)
        .put("bx", game.bx.toDouble()).put("bz", game.by.toDouble())
        .put("bvx", v(game.bx, lbx.floatValue).toDouble()).put("bvz", v(game.by, lby.floatValue).toDouble())
        .put("o", outfitNow.value).put("b", myStage)
        .put("em", emote.intValue).put("es", emoteSeq.intValue)
        .put("vi", org.json.JSONArray(myVi.toList()))
    lt.longValue = now; lx.floatValue = game.x; ly.floatValue = game.y
    lbx.floatValue = game.bx; lby.floatValue = game.by
    return s
}

/** Bonus commun : une île vue par les deux vaut une ⭐ par jour (Store.earnDuoIsle), annoncée dans la bulle. */
internal fun checkBonus(
    myVi: List<String>, peerVi: List<String>, bonusDone: HashSet<String>, store: Store, kid: Kid,
    peerStatus: MutableState<String>, map: IsleMap, bubble: MutableState<String>,
) {
    if (peerStatus.value != "here") return
    for (id in myVi) if (id in peerVi && bonusDone.add(id)) {
        if (store.earnDuoIsle(kid, id) > 0) {
            val name = map.isles.firstOrNull { it.id == id }?.name ?: id
            bubble.value = "$name visitée à deux : +1 ⭐"
        }
    }
}

/** Où en est le partenaire d'une partie à deux, en clair. */
internal fun peerLine(peerKid: Kid, status: String) = peerKid.name + when (status) {
    "here" -> " joue avec toi"
    "gone" -> " est parti"
    "time" -> " : temps écoulé"
    "lost" -> " est perdu de vue"
    "over" -> " : partie finie"
    else -> " arrive…"
}
