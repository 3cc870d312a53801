/*
 * Adds parent-message reactions and the weekly team key to sync requests, applies the sync reply
 * to the store, and draws three home cards from store state. syncBody runs before a request and
 * handle runs on its reply, with the same body passed in so that acknowledged reactions can be
 * cleared. ParentMessages, TeamCard and MatchBanner each read store.version, so they recompose
 * whenever it changes. ParentMessages and TeamCard each fire Fx.party from a LaunchedEffect when a
 * store claim call returns true.
 */
package fr.solnenor.ecole

import org.json.JSONArray
import org.json.JSONObject
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Couche « famille » : sérialisation sync (messages, équipes) + réactions. */
object Family {
    /**
     * MessageCard draws one round button per entry in this order, and the chosen string is what
     * reactToMsg receives.
     */
    val REACTIONS = listOf("❤️", "😄", "👍", "💪")

    /** Ajoute au corps de synchro les réactions aux messages en attente + la semaine d'équipes. */
    fun syncBody(store: Store, body: JSONObject) {
        val react = store.msgPending()
        // The key is omitted entirely when nothing is pending, so handle later finds no array to
        // clear.
        if (react.isNotEmpty()) body.put("msg_react", JSONArray(react))
        // Sent on every sync, even when there are no reactions.
        body.put("team_week", store.weekKey())
    }

    /** Points d'équipe de la semaine (champ "team_<semaine>"). */
    fun teamExtra(store: Store, kid: Kid, extra: JSONObject) {
        // The week key is part of the field name, so each week's points land in a separate field.
        extra.put("team_${store.weekKey()}", store.teamPoints(kid))
    }

    /** Traite la réponse de synchro : messages, état d'équipes, accusés. */
    fun handle(store: Store, j: JSONObject, body: JSONObject?) {
        // Each part of the reply is optional; missing keys leave that store state untouched.
        j.optJSONArray("msgs")?.let { store.setMessages(it) }
        j.optJSONObject("team")?.let { store.setTeamState(it) }
        // Pending reactions are cleared only when the server sets msg_react_ok and the request
        // body is supplied.
        if (j.optBoolean("msg_react_ok") && body != null) {
            // The ids come from the body that was sent, not from a fresh msgPending call, so only
            // reactions included in that request are acknowledged.
            body.optJSONArray("msg_react")?.let { a ->
                store.clearMsgPending(List(a.length()) { a.getString(it) })
            }
        }
    }
}

@Composable
fun ParentMessages(kid: Kid) {
    val store = LocalStore.current
    // Reading this snapshot value subscribes the composable, so the list is rebuilt on every store
    // change.
    store.version.intValue
    val day = store.dayNumber()
    // Messages from the last two weeks that are unanswered, carry an open challenge, or are under two days old
    val msgs = store.messagesFor(kid).filter { m ->
        val fresh = store.now() - m.at < 14 * 86_400_000L
        // A challenge counts as active when it has a goal, is not yet done, and has either no
        // deadline (until 0) or a day number still within until.
        val active = m.goal != null && !store.msgDone(kid, m.id) &&
                (m.until == 0L || day <= m.until)
        // For example, a 5-day-old message without a goal that already has a reaction is dropped,
        // while an unanswered 10-day-old message is kept; at most the first three survivors are
        // shown.
        fresh && (store.msgReaction(kid, m.id).isEmpty() || active ||
                store.now() - m.at < 172_800_000L)
    }.take(3)
    // Keyed on both the shown ids and the version, so claims are retried after any store change;
    // the party fires only when claimMsg returns true.
    LaunchedEffect(msgs.map { it.id }, store.version.intValue) {
        msgs.forEach { m -> if (store.claimMsg(kid, m)) Fx.party(true) }
    }
    msgs.forEach { MessageCard(kid, it) }
}

@Composable
private fun MessageCard(kid: Kid, msg: ParentMsg) {
    val store = LocalStore.current
    val shape = RoundedCornerShape(26.dp)
    val reaction = store.msgReaction(kid, msg.id)
    Column(
        modifier = Modifier.fillMaxWidth().padding(bottom = 12.dp).appear(1)
            .shadow(8.dp, shape, spotColor = Color(0xFFE85D9E))
            .clip(shape)
            .background(Brush.linearGradient(listOf(Color(0xFFFFF0F6), Color(0xFFFFE3EF))))
            .padding(18.dp)
            .testTag("msg-${msg.id}"),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("\uD83D\uDC8C", fontSize = 30.sp)
            Spacer(Modifier.width(10.dp))
            Text("Message de ${msg.from}", fontSize = 20.sp, fontWeight = FontWeight.Black,
                color = Color(0xFFB0306E), modifier = Modifier.weight(1f))
        }
        Spacer(Modifier.height(6.dp))
        Text(msg.text, fontSize = 21.sp, fontWeight = FontWeight.SemiBold,
            color = Pal.ink, lineHeight = 29.sp)
        if (msg.goal != null) {
            Spacer(Modifier.height(10.dp))
            // Progress is capped at n, so extra lessons never show something like 7 / 5.
            val done = store.msgProgress(kid, msg).coerceAtMost(msg.n)
            val achieved = store.msgDone(kid, msg.id)
            val what = if (msg.goal == "lessons") "leçon" else "mission"
            // left is -1 when there is no deadline; otherwise it is days remaining, e.g. until 12
            // on day 10 gives 2, which reads " · encore 2 jours".
            val left = if (msg.until > 0) (msg.until - store.dayNumber()).toInt() else -1
            val deadline = when (left) {
                -1 -> ""
                0 -> " · dernier jour !"
                1 -> " · encore demain"
                else -> " · encore $left jours"
            }
            // Branches are checked in order: success first, then an expired deadline (left below
            // zero with until set), then the running challenge.
            Text(when {
                achieved -> "Défi réussi ! " + (if (msg.stars > 0) "+${msg.stars} ★" else "") + " \uD83C\uDF89"
                left < 0 && msg.until > 0 -> "Défi terminé : $done $what${if (done > 1) "s" else ""} sur ${msg.n}."
                else -> "Défi : $done / ${msg.n} $what${if (msg.n > 1) "s" else ""}" +
                    (if (msg.stars > 0) " · +${msg.stars} ★ à gagner" else "") + deadline
            }, fontSize = 17.sp, fontWeight = FontWeight.ExtraBold,
                color = if (achieved) Pal.good else Color(0xFFB0306E))
            // The divisor is at least 1 to avoid dividing by zero, and the result is capped at 1;
            // e.g. done 2 of n 5 gives 0.4.
            LinearProgressIndicator(
                progress = { (done.toFloat() / msg.n.coerceAtLeast(1)).coerceAtMost(1f) },
                modifier = Modifier.padding(top = 6.dp).fillMaxWidth()
                    .height(10.dp).clip(RoundedCornerShape(50)),
                color = if (achieved) Pal.good else Color(0xFFE85D9E),
                trackColor = Color.White,
            )
        }
        Spacer(Modifier.height(10.dp))
        // Reaction buttons show only while msgReaction is empty; once it returns a value, the card
        // shows the confirmation line instead.
        if (reaction.isEmpty()) {
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.CenterVertically) {
                Text("Réponds :", fontSize = 16.sp, fontWeight = FontWeight.Bold, color = Pal.soft)
                Family.REACTIONS.forEach { key ->
                    Box(
                        Modifier.size(50.dp).clip(CircleShape).background(Color.White)
                            .bouncy { store.reactToMsg(kid, msg.id, key); Sfx.good() }
                            .testTag("react-$key"),
                        contentAlignment = Alignment.Center,
                    ) { Text(key, fontSize = 26.sp) }
                }
            }
        } else {
            Text("Tu as répondu $reaction · ${msg.from} le verra",
                fontSize = 16.sp, fontWeight = FontWeight.Bold, color = Pal.soft)
        }
    }
}

@Composable
fun TeamCard(kid: Kid) {
    val store = LocalStore.current
    store.version.intValue
    val goal = store.teamGoal()
    // Points are looked up for every kid in KIDS, not just the viewer, so the card shows the
    // combined effort.
    val points = KIDS.associateWith { store.teamPointsOf(it) }
    val total = points.values.sum()
    // Re-runs whenever the combined total or the goal changes; the celebration depends on
    // claimTeam returning true.
    LaunchedEffect(total, goal) {
        if (store.claimTeam(kid)) Fx.party(true)
    }
    val shape = RoundedCornerShape(26.dp)
    // Requires KIDS to contain another kid with a different id; first throws otherwise.
    val partner = KIDS.first { it.id != kid.id }
    Column(
        modifier = Modifier.fillMaxWidth().padding(bottom = 12.dp).appear(1)
            .shadow(8.dp, shape, spotColor = Pal.duel)
            .clip(shape)
            .background(Color.White)
            .padding(18.dp)
            .testTag("team-card"),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("\uD83E\uDD1D", fontSize = 28.sp)
            Spacer(Modifier.width(10.dp))
            Column(Modifier.weight(1f)) {
                Text("Défi de la semaine avec ${partner.name}", fontSize = 20.sp,
                    fontWeight = FontWeight.Black, color = Pal.ink)
                // The total is capped at the goal for display, so overshooting still reads goal /
                // goal.
                Text("Ensemble : ${total.coerceAtMost(goal)} / $goal points · " +
                    "une leçon = 1, une mission = 2",
                    fontSize = 15.sp, fontWeight = FontWeight.SemiBold, color = Pal.soft)
                if (total >= goal) Text("Réussi ! \uD83C\uDF89", fontSize = 18.sp,
                    fontWeight = FontWeight.Black, color = Pal.good)
            }
        }
        Spacer(Modifier.height(10.dp))
        val colors = KIDS.map { kidColor(it) }
        // Each kid's share of the goal, with the goal forced to at least 1; shares may exceed 1.
        val fractions = KIDS.map { (points[it] ?: 0).toFloat() / goal.coerceAtLeast(1) }
        Canvas(
            Modifier.fillMaxWidth().height(22.dp)
                .clip(RoundedCornerShape(50))
                .background(Color(0xFFEDEFF6))
        ) {
            // Segments are stacked left to right, and each width is clamped to the space left;
            // e.g. on a 300px bar, shares 0.6 and 0.7 give 180 and 120, filling it exactly.
            var x = 0f
            fractions.forEachIndexed { i, f ->
                val w = (size.width * f).coerceAtMost(size.width - x)
                // Zero-width segments are skipped rather than drawn.
                if (w > 0f) drawRect(colors[i], Offset(x, 0f), Size(w, size.height))
                x += w
            }
        }
        Spacer(Modifier.height(6.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(16.dp),
            verticalAlignment = Alignment.Top) {
            for (k in KIDS) Text("${k.emoji} ${k.name} : ${points[k] ?: 0}",
                fontSize = 16.sp, fontWeight = FontWeight.Bold, color = kidColor(k))
        }
        // Before completion the line states the reward; after completion it confirms the reward
        // and announces the next challenge.
        Text(if (total >= goal) "+5 ★ et une pochette d'autocollants chacun. Nouveau défi lundi !"
            else "Objectif atteint : 5 étoiles et une pochette d'autocollants chacun.",
            fontSize = 15.sp, color = Pal.soft, modifier = Modifier.padding(top = 4.dp))
    }
}

@Composable
fun MatchBanner(kid: Kid, go: (Dest) -> Unit, locked: Boolean = false) {
    val store = LocalStore.current
    store.version.intValue
    // Draws nothing at all when the match is closed or this kid has already played.
    if (!store.matchOpen() || store.matchPlayed(kid)) return
    val shape = RoundedCornerShape(26.dp)
    Row(
        modifier = Modifier.fillMaxWidth().padding(bottom = 12.dp).appear(1)
            .shadow(10.dp, shape, spotColor = Color(0xFF2E9E4F))
            .clip(shape)
            .background(Brush.linearGradient(
                (if (kid.young) listOf(Color(0xFFFF8FB8), Color(0xFFB06BFF))
                 else listOf(Color(0xFF3FBF5E), Color(0xFF1E7A3A)))
                    .map { if (locked) lerp(it, Color(0xFF9AA0B4), 0.65f) else it }
            ))
            .bouncy { go(Dest.Match(kid)) }
            .padding(18.dp)
            .testTag(if (locked) "match-banner-locked" else "match-banner"),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The lock icon takes priority; otherwise the icon depends on whether the kid is young.
        Floating(if (locked) "\uD83D\uDD12" else if (kid.young) "\uD83D\uDDBC\uFE0F" else "\uD83C\uDFDF\uFE0F",
            size = 46)
        Spacer(Modifier.width(14.dp))
        Column(Modifier.weight(1f)) {
            Text(if (kid.young) "Le tableau magique est ouvert !" else "C'est le jour du grand match !",
                fontSize = 22.sp, fontWeight = FontWeight.Black, color = Color.White)
            Text("10 questions sur tes leçons de la semaine · +3 ★, une pochette si tu gagnes",
                fontSize = 15.sp, fontWeight = FontWeight.SemiBold,
                color = Color.White.copy(alpha = 0.92f))
        }
        // The locked parameter wins over store.gamesLocked; only when neither applies does the
        // banner read "Jouer ➜".
        Text(when {
            locked -> "\uD83D\uDD12 Après\ntes maths"
            store.gamesLocked(kid) -> "\uD83D\uDD12 Après\nta mission"
            else -> "Jouer ➜"
        },
            fontSize = 20.sp, fontWeight = FontWeight.Black,
            color = Color.White, textAlign = TextAlign.End)
    }
}
