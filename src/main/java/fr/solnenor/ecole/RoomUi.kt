/*
 * Compose screens for two-child play invitations, all sharing state kept in RoomHub. RoomHost
 * polls the service while the app is resumed and feeds each result to RoomHub.apply. It also
 * follows the state of the invitation this kid sent, and draws a full-screen card over a received
 * invitation. RoomInviteCard sends an invitation and shows a countdown with cancel while it waits.
 * That pending entry in RoomHub.sent is what RoomHost's answer effect watches, and it navigates
 * when the invitation is accepted. RoomParentBox toggles the feature in the store, and EmoteRow
 * writes the chosen emote and bumps a sequence counter.
 */
package fr.solnenor.ecole

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Hôte des invitations, sans îles ni mission en cours. */
@Composable
fun RoomHost(kid: Kid?, resumed: Boolean, blocsOpen: Boolean, go: (Dest) -> Unit) =
    RoomHost(kid, resumed, blocsOpen, false, false, false, go)

/**
 * Surveille les invitations reçues et émises, et affiche la carte
 * d'invitation par-dessus l'écran courant.
 */
@Composable
fun RoomHost(kid: Kid?, resumed: Boolean, blocsOpen: Boolean, islesOpen: Boolean,
    canInvite: Boolean = false, mathsFirst: Boolean = false, go: (Dest) -> Unit) {
    val context = LocalContext.current
    val store = LocalStore.current
    // Reading the store version subscribes this composable to store changes, so Room.allowed is
    // evaluated again whenever the store is bumped.
    store.version.intValue
    val on = kid != null && Room.allowed(context, store)
    // Invitations reçues et parties : vérifiées tant que l'app est au premier plan.
    LaunchedEffect(kid?.id, on, resumed) {
        // When polling is off, the peer flag and any received invitation are cleared so no stale
        // card stays up; the effect restarts whenever kid id, on or resumed change.
        if (!on || !resumed || kid == null) {
            RoomHub.peerHere.value = false
            RoomHub.invite.value = null
            return@LaunchedEffect
        }
        // Runs until the effect is cancelled by a key change or by leaving composition; the
        // network call is skipped while RoomHub.playing is set, but the loop keeps ticking.
        while (true) {
            if (RoomHub.playing == null) {
                // The idle call runs on the IO dispatcher, and its result, possibly null, is
                // handed to RoomHub.apply together with the kid.
                val light = withContext(Dispatchers.IO) { roomHostIdleCall(context, kid, store) }
                RoomHub.apply(kid, light)
            }
            // Polls every second while waiting for an answer to a sent invitation, otherwise every
            // three seconds.
            delay(if (RoomHub.waiting) 1000L else 3000L)
        }
    }
    val scope = rememberCoroutineScope()
    // Réponse à mon invitation émise.
    val sent = RoomHub.sent.value
    // Keyed on both id and state, so each state change applied by the poller cancels the running
    // wait below and re-evaluates the answer.
    LaunchedEffect(sent?.id, sent?.state) {
        val s = sent ?: return@LaunchedEffect
        // Partner name used in the notes; it is empty when there is no kid.
        val who = kid?.let { Room.partner(it).name } ?: ""
        when (s.state) {
            "accepted" -> {
                RoomHub.waiting = false
                RoomHub.sent.value = null ; RoomHub.note.value = null
                kid?.let { go(duoDest(it, s.g, s.n, s.id)) }
                return@LaunchedEffect
            }
            "expired", "cancelled" -> {
                RoomHub.waiting = false ; RoomHub.sent.value = null
                RoomHub.note.value = "$who n'a pas répondu."; return@LaunchedEffect
            }
            "refused" -> {
                RoomHub.waiting = false ; RoomHub.sent.value = null
                RoomHub.note.value = "$who ne peut pas maintenant."; return@LaunchedEffect
            }
        }
        // Pas encore de réponse : on abandonne 35 s après l'envoi.
        delay((s.at + 35_000 - System.currentTimeMillis()).coerceAtLeast(0L))
        // Only clears the invitation if it is still the same one, so a newer invitation sent
        // meanwhile is not wiped.
        if (RoomHub.sent.value?.id == s.id) {
            RoomHub.waiting = false ; RoomHub.sent.value = null
            RoomHub.note.value = "$who n'a pas répondu."
        }
    }
    val iv = RoomHub.invite.value
    // Only the value "iles" selects the isles board; any other board value takes the blocs path.
    val duoIsles = iv?.g == "iles"
    // En mission : carte sans refus. Hors mission : invitation jouable, plus bas.
    if (kid != null && iv != null && RoomHub.playing == null && canInvite &&
        if (duoIsles) islesOpen else blocsOpen) {
        // Keyed on the invitation id, so the in-flight flag starts false for each new invitation.
        val sending = remember(iv.id) { mutableStateOf(false) }
        // Removes the invitation at its deadline unless another invitation has replaced it by
        // then.
        LaunchedEffect(iv.id) {
            delay((iv.until - System.currentTimeMillis()).coerceAtLeast(0L))
            if (RoomHub.invite.value?.id == iv.id) RoomHub.invite.value = null
        }
        // The semi-transparent black scrim covers the whole screen behind the centred card.
        Box(Modifier.fillMaxSize().background(Color(0x66000000)), contentAlignment = Alignment.Center) {
            Column(
                Modifier.padding(24.dp).widthIn(max = 520.dp).clip(RoundedCornerShape(26.dp)).background(Color.White).padding(24.dp).testTag("room-invite-mission"),
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text("🎯", fontSize = 44.sp)
                Text(iv.from.name + " t'invite à jouer !", color = Pal.ink, fontSize = 24.sp, fontWeight = FontWeight.Black, textAlign = TextAlign.Center)
                // The message depends on mathsFirst: maths minutes first, otherwise finishing the
                // day's mission.
                Text(if (mathsFirst) "Fais d'abord tes minutes de maths pour jouer avec ${iv.from.name}." else "Finis ta mission du jour pour jouer avec ${iv.from.name}.", color = Pal.soft, fontSize = 18.sp, textAlign = TextAlign.Center)
                // « D'accord » décline l'invitation ; elle est retirée dans tous les cas.
                val declineAction = remember(sending, iv, scope, context, kid) {
                    {
                        // The flag ignores repeated taps; RoomHub.answering marks this id while
                        // the refusal call is in flight.
                        if (!sending.value) {
                            sending.value = true
                            RoomHub.answering = iv.id
                            scope.launch {
                                // The finally block runs whether the call succeeds, fails or is
                                // cancelled, so the card always goes away.
                                try { withContext(Dispatchers.IO) { roomHostNoCall(context, kid, iv) } }
                                finally { RoomHub.answering = null; RoomHub.invite.value = null }
                            }
                        }
                    }
                }
                BigButton("D'accord", Modifier.fillMaxWidth().testTag("room-mission-ok"), enabled = !sending.value, onClick = declineAction)
            }
        }
        // Returning here keeps the playable card below from also being composed for the same
        // invitation.
        return
    }
    // The playable card needs no running game and an open board; for blocs, the invited course n
    // must also be open for this kid.
    if (kid == null || iv == null || RoomHub.playing != null || if (duoIsles) !islesOpen else !(blocsOpen && Blocs.isOpen(store, kid, iv.n))) return
    val sending = remember(iv.id) { mutableStateOf(false) }
    // Clock sample refreshed by the loop below and used for the countdown on the refuse button.
    val now = remember { mutableLongStateOf(System.currentTimeMillis()) }
    // Sans réponse, l'invitation s'éteint d'elle-même à son échéance,
    // sauf pendant qu'une réponse est en cours d'envoi.
    LaunchedEffect(iv.id) {
        while (true) {
            now.longValue = System.currentTimeMillis()
            // Expiry is held back while an answer for this invitation is in flight; the finally
            // block of that answer then removes the invitation anyway.
            if (now.longValue >= iv.until && RoomHub.answering != iv.id) {
                RoomHub.invite.value = null
                return@LaunchedEffect
            }
            delay(500)
        }
    }
    Box(Modifier.fillMaxSize().background(Color(0x66000000)), contentAlignment = Alignment.Center) {
        Column(
            Modifier.padding(24.dp).widthIn(max = 520.dp).clip(RoundedCornerShape(26.dp)).background(Color.White).padding(24.dp).testTag("room-invite"),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text("👫", fontSize = 44.sp)
            Text(iv.from.name + if (duoIsles) " t'invite sur les îles !" else " t'invite à jouer !", color = Pal.ink, fontSize = 24.sp, fontWeight = FontWeight.Black, textAlign = TextAlign.Center)
            // Courses are numbered from 1, so course n reads its name at index n - 1.
            Text(if (duoIsles) "Vous vous voyez marcher, chacun fait ses quêtes" else "Parcours ${iv.n} · ${Blocs.NAMES[iv.n - 1]}", color = Pal.soft, fontSize = 18.sp, textAlign = TextAlign.Center)
            // Une seule réponse part à la fois ; l'invitation est retirée dans tous les cas.
            val sendAnswer = remember(sending, iv, scope, go, kid, context) {
                { yes: Boolean ->
                    if (!sending.value) {
                        sending.value = true
                        RoomHub.answering = iv.id
                        scope.launch {
                            try {
                                val r = withContext(Dispatchers.IO) { roomHostAnswerCall(context, kid, iv, yes) }
                                // Navigation happens only for a yes that the server confirms with
                                // ok; a refusal, a null response or ok false only removes the
                                // invitation.
                                if (yes && r?.optBoolean("ok") == true) {
                                    RoomHub.note.value = null
                                    go(duoDest(kid, iv.g, iv.n, iv.id))
                                }
                            } finally { RoomHub.answering = null; RoomHub.invite.value = null }
                        }
                    }
                }
            }
            BigButton("Jouer !", Modifier.fillMaxWidth().testTag("room-accept"), enabled = !sending.value, onClick = { sendAnswer(true) })
            TextButton(onClick = { sendAnswer(false) }, modifier = Modifier.testTag("room-refuse"), enabled = !sending.value) {
                // Whole seconds left, using integer division: 12 400 ms remaining shows 12 s, and
                // a past deadline shows 0.
                Text("Pas maintenant · ${(((iv.until - now.longValue) / 1000).coerceAtLeast(0))} s", fontSize = 17.sp)
            }
        }
    }
}

/** Où retombe un enfant dans la partie à deux, selon le plateau de l'invitation. */
fun duoDest(kid: Kid, g: String, n: Int, id: String): Dest =
    if (g == "iles") Dest.Isles(kid, id) else Dest.BlocsPlay(kid, n, id)

/**
 * Carte pour inviter le partenaire. `group` choisit le plateau de
 * l'invitation : « blocs » ou « iles ».
 */
@Composable
fun RoomInviteCard(kid: Kid, go: (Dest) -> Unit, group: String = "blocs") {
    val context = LocalContext.current
    val store = LocalStore.current
    store.version.intValue
    // Nothing is drawn when the room feature is not allowed.
    if (!Room.allowed(context, store)) return
    val other = Room.partner(kid)
    val isles = group == "iles"
    // The value is read only to subscribe; peerCan reads the partner's games from the same state.
    RoomHub.peerGames.value // lecture : se redessine quand les jeux du partenaire changent
    val ready = RoomHub.peerCan(group)
    val choosing = remember { mutableStateOf(false) }
    val note = RoomHub.note.value
    val scope = rememberCoroutineScope()
    // Invitation émise : on attend la réponse, « Annuler » la libère tout de suite.
    val sent = RoomHub.sent.value
    val now = remember { mutableLongStateOf(System.currentTimeMillis()) }
    // En quittant la carte, l'invitation en attente est annulée.
    DisposableEffect(Unit) { onDispose { RoomHub.cancelSent(context, kid) } }
    // Refreshes the clock every 500 ms while an invitation is outstanding and stops once
    // RoomHub.sent is cleared.
    LaunchedEffect(sent?.id) {
        while (RoomHub.sent.value != null) {
            now.longValue = System.currentTimeMillis()
            delay(500)
        }
    }
    val sending = remember { mutableStateOf(false) }
    val sendInvite = remember(sending, scope, context, kid, group) {
        { n: Int ->
            if (!sending.value) {
                sending.value = true
                scope.launch {
                    try {
                        val r = withContext(Dispatchers.IO) { roomInviteCardSendCall(context, kid, n, group) }
                        val id = r?.optString("id").orEmpty()
                        // The reply is accepted only when ok is true and the id is exactly 12
                        // lowercase hex characters; anything else leaves a retry note.
                        if (r != null && r.optBoolean("ok") && id.matches(Regex("[a-f0-9]{12}"))) {
                            // Setting waiting shortens RoomHost's polling to one second, and the
                            // pending Sent entry is what its answer effect tracks.
                            RoomHub.waiting = true
                            RoomHub.sent.value = RoomHub.Sent(id, n, "pending", g = group)
                        } else {
                            RoomHub.note.value = "Invitation impossible, réessaie dans un instant."
                        }
                    } finally { sending.value = false }
                }
            } else Unit
        }
    }
    // The card is clickable only when the partner can play this board, nothing is outstanding and
    // no send is running; otherwise onClick is null.
    SoftCard(Modifier.fillMaxWidth().testTag("room-card"), kidColor(other),
        onClick = if (ready && sent == null && !sending.value) {
            {
                RoomHub.note.value = null
                // Aux îles, l'invitation part tout de suite ; en blocs,
                // l'enfant choisit d'abord un parcours.
                if (isles) sendInvite(1) else choosing.value = true
            }
        } else null) {
        Row(Modifier.padding(18.dp), verticalAlignment = Alignment.CenterVertically) {
            Text("👫", fontSize = 34.sp)
            Spacer(Modifier.size(14.dp))
            Column(Modifier.weight(1f)) {
                Text("Jouer avec ${other.name}", color = if (ready) Pal.ink else Pal.soft, fontSize = 19.sp, fontWeight = FontWeight.ExtraBold)
                Text(
                    note ?: when {
                        ready -> if (isles) "${other.name} a Petit Cartable ouvert : touche pour l'inviter sur les îles."
                        else "${other.name} a Petit Cartable ouvert : choisis un parcours à faire ensemble."
                        RoomHub.peerHere.value -> "${other.name} doit d'abord mettre à jour Petit Cartable."
                        else -> "${other.name} n'a pas Petit Cartable ouvert pour l'instant."
                    },
                    color = Pal.soft, fontSize = 15.sp,
                    modifier = Modifier.testTag("room-card-note"),
                )
            }
        }
    }
    // The waiting panel shows only while the invitation is still pending.
    if (sent != null && sent.state == "pending") {
        Box(Modifier.fillMaxWidth().clip(RoundedCornerShape(18.dp)).background(Color.White).padding(18.dp).testTag("room-waiting")) {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Counts down from 30 using whole seconds: 7 900 ms elapsed gives 30 − 7 = 23 s,
                // clamped at zero.
                Text("⏳ On attend ${other.name}… ${(30 - (now.longValue - sent.at) / 1000).coerceAtLeast(0)} s", color = Pal.ink, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                TextButton(onClick = { RoomHub.cancelSent(context, kid) }, modifier = Modifier.testTag("room-cancel")) {
                    Text("Annuler")
                }
            }
        }
    }
    if (choosing.value) {
        Column(
            Modifier.fillMaxWidth().clip(RoundedCornerShape(18.dp)).background(Color.White).padding(16.dp).testTag("room-choose"),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Text("Quel parcours avec ${other.name} ?", color = Pal.ink, fontSize = 18.sp, fontWeight = FontWeight.ExtraBold)
            // Aucun parcours au-dessus de mon prochain ni du sien.
            val reachable = minOf(Blocs.done(store, kid), RoomHub.peerDone.intValue) + 1
            // The upper bound is the smallest of the course count, the partner's course count and
            // 20.
            val top = minOf(Blocs.COURSES, minOf(RoomHub.peerCourses.intValue, 20))
            for (n in 1..top) {
                // Closed courses and courses above reachable are skipped, so the list can be
                // empty, leaving only Retour.
                if (!Blocs.isOpen(store, kid, n) || n > reachable) continue
                BigButton("Parcours $n · ${Blocs.NAMES[n - 1]}", Modifier.fillMaxWidth().testTag("room-course-$n"),
                    onClick = { choosing.value = false; sendInvite(n) })
            }
            TextButton(onClick = { choosing.value = false }) {
                Text("Retour")
            }
        }
    }
}

/** Réglage parent : active ou coupe la partie à deux. */
@Composable
fun RoomParentBox(store: Store) {
    // Read so the switch redraws after setRoomOn changes the store.
    store.version.intValue
    Text("Dans le parcours en blocs et dans les îles, un enfant peut inviter l'autre : ils jouent ensemble, chacun avec les questions de sa classe, et se voient avancer, même quand ils ne sont pas au même endroit. Pas de texte libre ni de voix : des messages tout faits. Les parties sont visibles dans la page Enfants du panneau.", color = Pal.soft)
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text("👫 Jouer à deux", Modifier.weight(1f), fontSize = 17.sp)
        Switch(store.roomOn(), store::setRoomOn, modifier = Modifier.testTag("room-on"))
    }
}

/** À deux : une rangée de messages rapides ; une touche pose l'émote et avance sa séquence. */
@Composable
fun EmoteRow(emote: MutableIntState, emoteSeq: MutableIntState,
             modifier: Modifier = Modifier, sent: () -> Unit = {}) {
    Row(modifier.clip(RoundedCornerShape(18.dp)).background(Color.White.copy(alpha = 0.85f)),
        horizontalArrangement = Arrangement.spacedBy(2.dp)) {
        Room.EMOTES.forEachIndexed { i, e ->
            TextButton({ emote.intValue = i + 1; emoteSeq.intValue++; sent() }, Modifier.testTag("duo-emote-$i")) {
                Text(e, color = Pal.ink, fontSize = 16.sp, fontWeight = FontWeight.Bold)
            }
        }
    }
}
