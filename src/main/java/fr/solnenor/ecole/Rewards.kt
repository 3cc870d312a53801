package fr.solnenor.ecole

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Les récompenses choisies par les parents, à prendre avec ses étoiles. */
@Composable
fun RewardsScreen(kid: Kid, back: () -> Unit) {
    val store = LocalStore.current
    // Lu pour recomposer quand le store change.
    store.version.intValue
    val wallet = store.wallet(kid)
    var ask by remember { mutableStateOf<Reward?>(null) }
    var taken by remember { mutableStateOf<Reward?>(null) }
    Screen("Récompenses", kid, back, { StarCount(store.freeStars(kid), Modifier.padding(end = 8.dp)) }) { pad ->
        Column(
            Modifier.padding(pad).padding(horizontal = 20.dp).fillMaxSize().verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            val rewards = store.rewards(kid)
            if (rewards.isEmpty()) {
                InfoBox("tip", "Pas encore de récompense",
                    "Demande à tes parents d'en choisir avec toi dans l'espace parent.")
            }
            taken?.let {
                Text("🎉 « ${it.name} » est à toi ! Montre cet écran à un parent.",
                    Modifier.testTag("reward-taken"), color = Pal.good, fontSize = 20.sp, fontWeight = FontWeight.Black)
            }
            rewards.forEachIndexed { i, r ->
                SoftCard(Modifier.fillMaxWidth().testTag("reward-${r.id}"), tint = kidColor(kid), index = i) {
                    Row(Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
                        Text("🎁", fontSize = 34.sp)
                        Spacer(Modifier.width(14.dp))
                        Column(Modifier.weight(1f)) {
                            Text(r.name, color = Pal.ink, fontSize = 20.sp, fontWeight = FontWeight.ExtraBold)
                            Text("★ ${r.cost}", color = Pal.soft, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                        }
                        // Assez d'étoiles : le bouton ; sinon, ce qui manque.
                        if (wallet >= r.cost) {
                            BigButton("Je la prends", color = kidColor(kid)) { ask = r }
                        } else {
                            Text("Encore ${r.cost - wallet} étoiles", color = Pal.soft, fontSize = 16.sp,
                                fontWeight = FontWeight.Bold)
                        }
                    }
                }
            }
            val log = store.rewardLog(kid)
            if (log.isNotEmpty()) {
                Text("Déjà prises", fontSize = 21.sp, fontWeight = FontWeight.Black, modifier = Modifier.padding(top = 8.dp))
                val fmt = SimpleDateFormat("d MMMM", Locale.FRANCE)
                // Les plus récentes d'abord.
                for (u in log.reversed()) {
                    Text("${fmt.format(Date(u.time))} : ${u.name} (★ ${u.cost})", color = Pal.ink, fontSize = 16.sp)
                }
            }
            Spacer(Modifier.height(24.dp))
        }
    }
    ask?.let { r ->
        AlertDialog(
            onDismissRequest = { ask = null },
            confirmButton = {
                TextButton(onClick = {
                    // Le portefeuille refuse s'il ne suffit plus ; rien n'est alors pris.
                    if (store.claimReward(kid, r)) { taken = r; Fx.party(true) }
                    ask = null
                }) { Text("Oui, pour ★ ${r.cost}") }
            },
            dismissButton = {
                TextButton(onClick = { ask = null }, content = RewardsLabels.laterLabel)
            },
            title = { Text(r.name) },
            text = { Text("Tu prends « ${r.name} » pour ★ ${r.cost} ?", fontSize = 18.sp) },
        )
    }
}
