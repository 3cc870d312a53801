/*
 * Shows the kid's piggy bank in two tabs: a savings account where stars move between the wallet
 * and the livret, and the money lessons. EcoScreen settles pending interest once per kid on entry,
 * then switches tabs with local state seeded from tab. LivretTab reads the wallet, balance, weekly
 * base and pending cents from the store and moves the chosen amount with deposit or withdraw,
 * which report what was actually moved. It then projects future interest and lists the account
 * log. EcoLessons keeps only the lessons of the kid's level whose id starts with "eco-".
 */
package fr.solnenor.ecole

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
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

// ---- Ma tirelire : le livret (0) et les leçons sur l'argent (1) ----
@Composable
fun EcoScreen(kid: Kid, tab: Int, go: (Dest) -> Unit, back: () -> Unit) {
    val store = LocalStore.current
    // Read so that store changes recompose the screen and the star count in the top bar.
    store.version.intValue
    // Les semaines écoulées depuis la dernière visite rapportent leurs intérêts.
    LaunchedEffect(kid) { store.livretSettle(kid) }
    // Remembered without a key, so a later change of the tab argument does not switch the tab.
    var t by remember { mutableIntStateOf(tab) }
    Screen("Ma tirelire", kid, back, { StarCount(store.freeStars(kid), Modifier.padding(end = 8.dp)) }) { pad ->
        Column(Modifier.padding(pad).padding(horizontal = 20.dp)) {
            Row(Modifier.padding(bottom = 12.dp), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                // The list index is the tab number: 0 is the livret, 1 the lessons.
                listOf("🏦 Mon livret", "📚 Comprendre l'argent").forEachIndexed { j, label ->
                    Text(
                        label,
                        Modifier
                            .clip(RoundedCornerShape(50))
                            .background(if (t == j) kidColor(kid) else Color.White)
                            .bouncy { t = j }
                            .padding(horizontal = 18.dp, vertical = 10.dp)
                            .testTag("eco-tab-$j"),
                        color = if (t == j) Color.White else Pal.ink,
                        fontSize = 18.sp, fontWeight = FontWeight.ExtraBold,
                    )
                }
            }
            // Any value other than 0 shows the lessons.
            if (t == 0) LivretTab(kid) else EcoLessons(kid, go)
        }
    }
}

@Composable
private fun LivretTab(kid: Kid) {
    val store = LocalStore.current
    // Lu ici aussi : les intérêts réglés à l'ouverture redessinent l'onglet.
    store.version.intValue
    val wallet = store.wallet(kid)
    val balance = store.livret(kid)
    val base = store.livretBase(kid)
    val cents = store.livretCents(kid)
    // Starts at 5, one of the chip values below, so a chip is always highlighted.
    var amount by remember { mutableIntStateOf(5) }
    var said by remember { mutableStateOf<String?>(null) }
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        Row(horizontalArrangement = Arrangement.spacedBy(14.dp)) {
            Pocket("👛", "Mon porte-monnaie", "★ $wallet", "eco-wallet", Modifier.weight(1f))
            Pocket("🏦", "Mon livret", "★ $balance", "eco-livret", Modifier.weight(1f))
        }
        Text("Combien ?", fontSize = 18.sp, fontWeight = FontWeight.Black)
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            for (n in listOf(1, 5, 10, 20)) {
                Text(
                    "★ $n",
                    Modifier
                        .weight(1f)
                        .clip(RoundedCornerShape(50))
                        .background(if (n == amount) Brand.violet else Color.White)
                        .bouncy { amount = n }
                        .padding(vertical = 12.dp)
                        .testTag("eco-amount-$n"),
                    color = if (n == amount) Color.White else Pal.ink,
                    fontSize = 17.sp, fontWeight = FontWeight.ExtraBold, textAlign = TextAlign.Center,
                )
            }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(14.dp)) {
            // Enabled only with stars in the wallet and a balance below the cap.
            BigButton("Je mets de côté", Modifier.weight(1f).testTag("eco-deposit"), color = Pal.good,
                enabled = wallet > 0 && balance < Livret.CAP) {
                // Le livret prend ce que le porte-monnaie et le plafond permettent.
                val put = store.livretDeposit(kid, amount)
                said = "★ $put mises sur ton livret."
            }
            BigButton("Je reprends", Modifier.weight(1f).testTag("eco-withdraw"), color = Pal.bad,
                enabled = balance > 0) {
                // Likewise, the withdrawal reports what it actually moved, which can be less than
                // amount.
                val got = store.livretWithdraw(kid, amount)
                said = "★ $got reprises dans ton porte-monnaie."
            }
        }
        said?.let { Text(it, Modifier.testTag("eco-said"), color = Pal.good, fontSize = 18.sp, fontWeight = FontWeight.Bold) }
        // Ce que le livret vaudra les lundis suivants, s'il reste tel quel.
        val next = Livret.project(balance, base, cents, 10)
        InfoBox(
            "rule", "Les intérêts",
            "Chaque lundi, ton livret gagne ${Livret.RATE_PCT} % de ce qu'il avait au plus bas pendant la semaine " +
                "(★ $base cette semaine). Lundi, il vaudra ★ ${next[0]} ; dans 10 semaines, ★ ${next[9]}, " +
                "si tu n'y touches pas. On ne peut pas y déposer au-delà de ★ ${Livret.CAP}.",
        )
        Text(
            "Intérêts reçus depuis le début : ★ ${store.livretInterest(kid)} · en attente : ${Livret.cents(cents)} étoile",
            Modifier.testTag("eco-interest"), color = Pal.soft, fontSize = 16.sp, fontWeight = FontWeight.Bold,
        )
        InfoBox(
            "example", "Et pour de vrai ?",
            "Un vrai livret d'épargne, le Livret A, rapporte ${Livret.REAL_RATE} par an depuis le " +
                "${Livret.REAL_SINCE} (${Livret.REAL_SOURCE}). Ici, c'est ${Livret.RATE_PCT} % par semaine : " +
                "bien plus, pour que tu voies ton épargne grandir.",
        )
        // Each entry stores its kind in "k", the amount in "n" and the balance after it in "b";
        // optInt gives 0 for a missing key.
        val log = store.livretLog(kid)
        if (log.isNotEmpty()) {
            Text("Mon relevé", fontSize = 21.sp, fontWeight = FontWeight.Black)
            // Le plus récent d'abord.
            for (o in log.reversed()) {
                val n = o.optInt("n")
                // Any kind other than "dep" or "ret", including a missing one, is shown as
                // interest.
                val what = when (o.optString("k")) {
                    "dep" -> "Dépôt +★ $n"
                    "ret" -> "Retrait −★ $n"
                    else -> "Intérêts +★ $n"
                }
                Text("$what → livret ★ ${o.optInt("b")}", color = Pal.ink, fontSize = 16.sp)
            }
        }
        Spacer(Modifier.height(24.dp))
    }
}

@Composable
private fun Pocket(emoji: String, label: String, value: String, tag: String, modifier: Modifier) {
    // A rounded white card stacking emoji, label and value; the value carries the test tag.
    Column(
        modifier.clip(RoundedCornerShape(24.dp)).background(Color.White).padding(18.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(emoji, fontSize = 40.sp)
        Text(label, color = Pal.soft, fontSize = 16.sp, fontWeight = FontWeight.Bold)
        Text(value, Modifier.testTag(tag), color = Pal.ink, fontSize = 30.sp, fontWeight = FontWeight.Black)
    }
}

/** Les leçons « eco- » du niveau de l'enfant (celles de l'école, ou livrées avec l'app). */
@Composable
private fun EcoLessons(kid: Kid, go: (Dest) -> Unit) {
    val store = LocalStore.current
    store.version.intValue
    val ctx = LocalContext.current
    // Only the kid's current level is searched, and the "eco-" id prefix is what marks money
    // lessons.
    val lessons = Content.get(ctx).lessonsFor(store.level(kid)).filter { it.id.startsWith("eco-") }
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        if (lessons.isEmpty()) {
            InfoBox("tip", null, "Pas encore de leçon sur l'argent pour ton niveau.")
        }
        // The list index is handed to LessonCard with the kid and the lesson.
        lessons.forEachIndexed { i, l -> LessonCard(kid, l, i, go) }
        Spacer(Modifier.height(24.dp))
    }
}
