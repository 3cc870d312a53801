package fr.solnenor.ecole

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun CineParentBox(store: Store, kid: Kid) {
    // Reading these state values subscribes this composable, so it redraws whenever the store or
    // the catalogue changes, even though the values themselves are unused.
    store.version.intValue
    Cine.changes.intValue

    val ctx = LocalContext.current
    val age = Cine.ageOf(store.level(kid))
    val cat = Cine.catalogue(ctx)
    // Unlock entries are left out so the minute total counts only viewing sessions.
    val sessions = store.cineSessions(kid).filterNot { it.kind == "unlock" }

    Text("Vidéos gardées sur la tablette, sans publicité, et recherche sur YouTube (Wi-Fi). ${Cine.videosFor(store, ctx, kid).size} vidéos pour ${kid.name} (${age} ans d'après sa classe). Étoiles dépensées au cinéma : ${store.cineSpent(kid)} ★ · ${sessions.sumOf { it.seconds } / 60} min regardées en tout" +
        (if (store.cinePaidToday(kid)) " · aujourd'hui ${store.cineUsedToday(kid) / 60} min sur ${store.cineBudgetToday(kid)}" else "") +
        (if (store.cineUnlocked(kid)) " · débloqué pour toujours." else "."),
        color = Pal.soft, fontSize = 15.sp)

    Row(verticalAlignment = Alignment.CenterVertically) {
        Text("Montrer le cinéma", fontSize = 17.sp, modifier = Modifier.weight(1f))
        Switch(checked = store.cineOn(kid),
               onCheckedChange = { store.setCineOn(kid, it) },
               modifier = Modifier.testTag("cine-on-${kid.id}"))
    }

    PriceRow(
        label = "Déblocage définitif",
        price = store.cineUnlockPrice(kid),
        step = 10,
        formula = "40 jours de plafond : ${store.cineUnlockFormula(kid)} ★",
        tag = "cine-punlock-${kid.id}",
        onChange = { store.setCineUnlockPrice(kid, it) })

    PriceRow(
        label = "Un jour de cinéma",
        price = store.cineSessionPrice(kid),
        step = 1,
        formula = "un demi-plafond : ${store.cineSessionFormula(kid)} ★",
        tag = "cine-psession-${kid.id}",
        onChange = { store.setCineSessionPrice(kid, it) })

    Text("Minutes par jour (catalogue et YouTube ensemble)", fontWeight = FontWeight.SemiBold)
    Row(Modifier.horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
        for (m in CINE_MINUTES) {
            FilterChip(selected = store.cineMinutes(kid) == m,
                onClick = { store.setCineMinutes(kid, m) },
                label = { Text("$m min") },
                modifier = Modifier.testTag("cine-min-$m-${kid.id}"))
        }
    }
    // Once today is paid, today's budget stays fixed, so a different minute choice is only noted
    // here.
    if (store.cinePaidToday(kid) && store.cineBudgetToday(kid) != store.cineMinutes(kid)) {
        Text("Aujourd'hui reste à ${store.cineBudgetToday(kid)} min : le nouveau temps vaut à partir de demain.",
            color = Pal.soft, fontSize = 14.sp,
            modifier = Modifier.testTag("cine-min-tomorrow-${kid.id}"))
    }

    if (cat.channels.isEmpty()) {
        Text("Les chaînes apparaîtront ici quand le catalogue sera arrivé du panneau.",
            color = Pal.soft)
    } else {
        Text("Chaînes autorisées", fontWeight = FontWeight.SemiBold)
        val off = store.cineOff(kid)
        // Sorting ignores case, so "abc" and "Abd" sit together.
        for (ch in cat.channels.sortedBy { it.label.lowercase() }) {
            // A channel above the child's age shows as off and cannot be toggled, whatever the off
            // set holds.
            val ok = ch.age <= age
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text(ch.label, fontSize = 16.sp,
                        color = if (ok) Pal.ink else Pal.soft)
                    Text(if (ok) "À partir de ${ch.age} ans · " + ch.themes.joinToString(", ")
                                else "À partir de ${ch.age} ans : pas avant pour ${kid.name}",
                        color = Pal.soft, fontSize = 13.sp)
                }
                Switch(checked = ok && ch.id !in off,
                    onCheckedChange = { cineChannelToggled(store, kid, ch, it) },
                    enabled = ok,
                    modifier = Modifier.testTag("cine-chan-${ch.id}-${kid.id}"))
            }
        }
    }
}

// Prix réglable à la main, arrondi au pas ; la croix le remet à 0.
@Composable
private fun PriceRow(label: String, price: Int, step: Int, formula: String, tag: String, onChange: (Int) -> Unit) {
    var editing by remember { mutableStateOf(false) }
    var raw by remember { mutableStateOf("") }
    if (editing) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("$label (défaut $formula)", Modifier.weight(1f), color = Pal.soft, fontSize = 14.sp)
            OutlinedTextField(raw, { raw = it }, singleLine = true,
                modifier = Modifier.width(110.dp).testTag("$tag-field"),
                label = { Text("étoiles") }, textStyle = androidx.compose.ui.text.TextStyle(fontSize = 20.sp, fontWeight = FontWeight.Bold))
            Button(onClick = {
                onChange(raw.toIntOrNull()?.coerceIn(0, 9_990)?.let { (it / step) * step } ?: 0)
                editing = false
            }, modifier = Modifier.testTag("$tag-manual-ok")) { Text("OK") }
            // This closes the editor without calling onChange, so the typed text is dropped and
            // the price stays as it was.
            IconButton(onClick = { editing = false }) {
                Icon(Icons.Default.Check, null, tint = Color(0xFF16A34A))
            }
        }
    } else {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(label, Modifier.weight(1f), fontSize = 17.sp)
            // The field is cleared each time it opens, so it starts empty rather than showing the
            // current price.
            OutlinedButton(onClick = { raw = ""; editing = true },
                modifier = Modifier.testTag("$tag-manual")) { Text("$price ★") }
            // The reset cross is hidden when the price is already 0.
            if (price > 0) {
                IconButton(onClick = { onChange(0) }, modifier = Modifier.testTag("$tag-reset")) {
                    Icon(Icons.Default.Close, null, tint = Pal.soft, modifier = Modifier.size(20.dp))
                }
            }
        }
    }
}

// Autoriser une chaîne passe tout de suite ; la bloquer demande le déverrouillage parent s'il est actif.
private fun cineChannelToggled(store: Store, kid: Kid, ch: CineChannel, enable: Boolean) {
    // Allowing a channel never asks for the parent unlock.
    if (enable) { store.setCineChannel(kid, ch.id, true); return }
    if (store.parentLocked()) {
        // Blocking happens only if the unlock succeeds; if it is refused, the channel stays
        // allowed.
        store.unlockParent { ok -> if (ok) store.setCineChannel(kid, ch.id, false) }
    } else {
        store.setCineChannel(kid, ch.id, false)
    }
}
