package fr.solnenor.ecole

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay

@Composable
fun DuelHalf(kid: Kid, index: Int, total: Int, modifier: Modifier, onAnswer: (Boolean) -> Unit) {
    val store = LocalStore.current
    var item by remember { mutableStateOf(Coach.pick(kid, store, null).let { if (it.id.startsWith("p")) Coach.skills(kid)[1] else it }.let { Coach.make(it, false) }) }
    var text by remember { mutableStateOf("") }
    var flash by remember { mutableStateOf<Boolean?>(null) }
    // Clears the border flash after 600 ms. A repeated result of the same kind leaves the key
    // unchanged, so the running timer is not restarted.
    LaunchedEffect(flash) { if (flash != null) { delay(600); flash = null } }
    val c = kidColor(kid)
    fun submit() {
        // Surrounding spaces are trimmed before checking.
        val ok = Coach.isCorrect(item, text.trim())
        // The answer is recorded against the skill of the item just answered, so this must run
        // before the item is replaced below.
        store.record(kid, item.skill.id, ok)
        flash = ok
        if (ok) Sfx.good() else Sfx.bad()
        item = Coach.pick(kid, store, null).let { if (it.id.startsWith("p")) Coach.skills(kid)[1] else it }.let { Coach.make(it, false) }
        text = ""
        // The parent is told only after this half has already moved to its next item.
        onAnswer(ok)
    }
    val screenHeightDp = LocalConfiguration.current.screenHeightDp
    // Tight implies short, since 600 is below 700.
    val short = screenHeightDp < 700
    val tight = screenHeightDp < 600
    Column(
        modifier = modifier.clip(RoundedCornerShape(24.dp)).background(c.copy(alpha = 0.10f))
            .border(3.dp, when (flash) { true -> Pal.good; false -> Pal.bad; null -> c }, RoundedCornerShape(24.dp))
            .padding(if (tight) 10.dp else 14.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("${kid.emoji} ${kid.name}", color = c, fontSize = if (tight) 20.sp else 24.sp, fontWeight = FontWeight.ExtraBold)
            Spacer(Modifier.width(16.dp))
            Text("$index / $total", fontSize = if (tight) 20.sp else 24.sp, fontWeight = FontWeight.Bold)
        }
        // For example, 3 of 10 gives 0.3.
        LinearProgressIndicator(
            progress = { index.toFloat() / total },
            modifier = Modifier.fillMaxWidth().padding(horizontal = 0.dp, vertical = if (tight) 4.dp else 8.dp).height(if (tight) 7.dp else 10.dp).clip(RoundedCornerShape(50)),
            color = c,
        )
        Text(item.text, fontSize = when { tight -> 26.sp; short -> 30.sp; else -> 38.sp }, fontWeight = FontWeight.ExtraBold, textAlign = TextAlign.Center)
        // champ de réponse (zone unique, plus compacte en mode serré)
        val field: @Composable (Modifier) -> Unit = { m ->
            Box(m.height(if (tight) 46.dp else if (short) 50.dp else 64.dp).clip(RoundedCornerShape(16.dp)).background(Color.White), contentAlignment = Alignment.Center) {
                // An empty answer shows "?" as a placeholder.
                Text(text.ifEmpty { "?" }, fontSize = if (short) 28.sp else 34.sp, fontWeight = FontWeight.ExtraBold)
            }
        }
        // Exactly one Valider button is drawn: beside the field when tight, below the pad
        // otherwise.
        if (tight) { // deux colonnes : champ + Valider à droite
            Row(Modifier.fillMaxWidth().padding(horizontal = 0.dp, vertical = 4.dp), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                field(Modifier.weight(1f))
                BigButton("Valider", Modifier.weight(1f), c, text.isNotEmpty(), ::submit)
            }
        } else {
            // The field takes 60% of the width here.
            field(Modifier.padding(horizontal = 0.dp, vertical = if (short) 4.dp else 8.dp).fillMaxWidth(0.6f))
        }
        // pavé : occupe tout l'espace restant (weight 1)
        NumPad(text, withDecimal = item.decimal, onChange = { text = it },
            modifier = Modifier.fillMaxWidth().weight(1f).testTag("duel-pad-${kid.id}"),
            bigKeys = true)
        if (!tight) {
            Spacer(Modifier.height(8.dp))
            BigButton("Valider", Modifier.fillMaxWidth(), c, text.isNotEmpty(), ::submit)
        }
    }
}
