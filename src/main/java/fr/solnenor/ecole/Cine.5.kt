package fr.solnenor.ecole

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Entry screen for the cinema. It shows the daily session offer once the cinema is unlocked, and
 * the one-time unlock otherwise.
 */
@Composable
internal fun CineGate(kid: Kid, onDismiss: () -> Unit) {
    val s = LocalStore.current
    // Reading the store's version makes this composable read Compose state, so it recomposes
    // whenever that counter changes. The value itself is never used.
    @Suppress("UNUSED_VARIABLE") val v = s.version.intValue
    val ctx = LocalContext.current

    val count = Cine.videosFor(s, ctx, kid).size
    val unlocked = s.cineUnlocked(kid)
    val cost = s.cineSessionCost(kid)
    val price = s.cineUnlockPrice(kid)
    val minutes = s.cineMinutes(kid)
    val doneToday = s.cineDoneToday(kid)

    // "unlock" asks for the permanent unlock; other non-empty values ask for a session
    val askState = remember { mutableStateOf("") }
    var ask by askState
    // An empty string means no refusal box is shown.
    val refusedState = remember { mutableStateOf("") }
    var refused by refusedState

    // The dialog exists only while ask is non-empty. Dismissing it or pressing Annuler resets ask
    // to "", which removes it. Confirmation is handled by cineGateConfirm through callbacks that
    // close the gate, change ask or set a refusal.
    if (ask.isNotEmpty()) {
        AlertDialog(
            onDismissRequest = { ask = "" },
            confirmButton = {
                CineGateButton(s, kid, price, cost,
                    { onDismiss() }, askState, refusedState)
            },
            dismissButton = {
                TextButton(onClick = { ask = "" }) { Text("Annuler") }
            },
            title = { Text(if (ask == "unlock") "Débloquer le cinéma pour toujours ?" else "Ouvrir le cinéma pour aujourd'hui ?") },
            text = {
                if (ask == "unlock")
                    Text("$price ★ partent de ton porte-monnaie, une seule fois. " +
                            "Ensuite, chaque jour de cinéma coûte $cost ★.", fontSize = 17.sp)
                else
                    Text("$cost ★ partent de ton porte-monnaie. Tu as $minutes minutes " +
                            "pour la journée, catalogue et YouTube ensemble.", fontSize = 17.sp)
            },
        )
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .testTag("cine-gate"),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        // On a finished day, the end-of-day banner replaces the video count text.
        if (doneToday) {
            Box(
                modifier = Modifier.fillMaxWidth()
                    .clip(RoundedCornerShape(18.dp)).background(Pal.badBg)
                    .padding(20.dp).testTag("cine-done"),
                contentAlignment = Alignment.TopStart,
            ) {
                Text("🌙 C'est fini pour aujourd'hui, on reprend demain",
                    color = Pal.bad, fontSize = 22.sp, fontWeight = FontWeight.Black)
            }
        } else {
            Text(
                if (count == 0) "Le cinéma n'a pas encore de vidéos pour toi. Reviens bientôt !"
                else "$count vidéos t'attendent, sans publicité, et la recherche sur YouTube.",
                color = Pal.soft, fontSize = 18.sp,
                modifier = Modifier.testTag("cine-count"))
        }

        // The refusal message is hidden once today's session is done, so an old refusal never
        // shows under the end-of-day banner.
        if (refused.isNotEmpty() && !doneToday) {
            Box(
                modifier = Modifier.fillMaxWidth()
                    .clip(RoundedCornerShape(18.dp)).background(Pal.badBg)
                    .padding(16.dp).testTag("cine-refus"),
                contentAlignment = Alignment.TopStart,
            ) { Text(refused, color = Pal.bad, fontSize = 18.sp, fontWeight = FontWeight.ExtraBold) }
        }

        // A daily session is offered only when the cinema is unlocked and today's session is not
        // yet done.
        if (unlocked && !doneToday) {
            SoftCard {
                CineGateColumn(minutes, cost, s, kid, count,
                    refusedState, askState)
            }
        }

        // The unlocked label stays visible even after today's session is done. The unlock card
        // appears only while the cinema is locked.
        if (unlocked) {
            Text("🔓 Cinéma débloqué pour toujours", color = Pal.good, fontSize = 17.sp,
                fontWeight = FontWeight.ExtraBold, modifier = Modifier.testTag("cine-unlocked"))
        } else {
            SoftCard {
                Column(Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    Text("🔓 Débloquer pour toujours", color = Pal.ink, fontSize = 22.sp,
                        fontWeight = FontWeight.Black)
                    Text("$price ★ une seule fois pour ouvrir le cinéma. " +
                            "Ensuite, chaque jour de cinéma ($minutes minutes) coûte $cost ★.",
                        color = Pal.soft, fontSize = 17.sp,
                        modifier = Modifier.testTag("cine-unlock-price"))
                    // The shortfall is computed when the card is drawn, and the click handler uses
                    // that same value. When it is above zero, the click only sets the refusal
                    // text, so no dialog opens and nothing is spent.
                    val miss = s.cineMissing(kid, price)
                    if (miss > 0) {
                        Text("Il te manque $miss ★.", color = Pal.bad, fontSize = 17.sp,
                            fontWeight = FontWeight.ExtraBold, modifier = Modifier.testTag("cine-missing-unlock"))
                    }
                    OutlinedButton(
                        onClick = {
                            if (miss > 0) refused = "Il te manque $miss ★ pour débloquer le cinéma. " +
                                    "Rien n'a été dépensé."
                            else { refused = ""; ask = "unlock" }
                        },
                        shape = RoundedCornerShape(18.dp),
                        modifier = Modifier.fillMaxWidth().heightIn(min = 52.dp).testTag("cine-unlock"),
                    ) { CineUnlockLabel(price) }
                }
            }
        }

        Spacer(Modifier.height(24.dp))
    }
}
