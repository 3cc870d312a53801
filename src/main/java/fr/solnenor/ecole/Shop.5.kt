package fr.solnenor.ecole

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay

@Composable
private fun DailyShop(kid: Kid) {
    val s = localStore.current
    val c = LocalContext.current
    val day = s.dayNumber()
    val version = s.version.intValue
    // Keyed on day and store version, so the lists are rebuilt after midnight or whenever the
    // store's version changes, and stay cached across other recompositions.
    val daily = remember(day, version) { Shop.daily(c, s, kid, day) }
    val featured = remember(day, version) { Shop.featured(c, s, kid, day) }
    var left by remember { mutableStateOf(untilMidnight()) }
    // Keyed on Unit, so this starts once and is cancelled when the screen leaves composition. The
    // countdown can lag by up to 30 seconds.
    LaunchedEffect(Unit) {
        while (true) {
            delay(30_000)
            left = untilMidnight()
        }
    }
    var open by remember { mutableStateOf<ShopItem?>(null) }
    BoxWithConstraints(Modifier.fillMaxSize()) {
        // Wider than 700 dp gives three columns; anything else, including exactly 700 dp, gives
        // two.
        val cols = if (maxWidth > 700.dp) 3 else 2
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(14.dp)
        ) {
            Text(
                "⏳ Nouvelle boutique dans $left",
                Modifier.testTag("shop-timer"), color = Pal.soft,
                fontSize = 17.sp, fontWeight = FontWeight.Bold
            )

            // Sale banner when a slot is on sale this week.
            val saleShelf = Shop.saleSlot(s.weekIndex(day))
            if (saleShelf != null) {
                Text(
                    "🏷️ Soldes cette semaine : −30 % sur les ${saleShelf.label.lowercase()}",
                    Modifier.testTag("shop-sale"), color = Pal.good,
                    fontSize = 19.sp, fontWeight = FontWeight.Black
                )
            }

            // Item held for this kid, if any.
            val held = s.shopHold(kid)?.let { Shop.item(c, it.id) }
            if (held != null) {
                Text("📌 Mis de côté pour toi", fontSize = 23.sp, fontWeight = FontWeight.Black)
                Row(horizontalArrangement = Arrangement.spacedBy(14.dp), verticalAlignment = Alignment.Top) {
                    ItemCard(kid, held, Modifier.weight(1f).height(210.dp).testTag("shop-held")) { open = held }
                    // Fills the rest of the row so the held card keeps the same width as one grid
                    // cell.
                    repeat(cols - 1) { Spacer(Modifier.weight(1f)) }
                }
            }

            if (featured.isNotEmpty()) {
                Text("🌟 À la une cette semaine", fontSize = 23.sp, fontWeight = FontWeight.Black)
                Row(horizontalArrangement = Arrangement.spacedBy(14.dp), verticalAlignment = Alignment.Top) {
                    // These cards share the row equally, so their width depends on how many
                    // featured items there are.
                    featured.forEach { f ->
                        ItemCard(kid, f, Modifier.weight(1f).height(250.dp)) { open = f }
                    }
                }
            }
            Text("🛍️ Aujourd'hui", fontSize = 23.sp, fontWeight = FontWeight.Black)
            daily.chunked(cols).forEach { row ->
                Row(horizontalArrangement = Arrangement.spacedBy(14.dp), verticalAlignment = Alignment.Top) {
                    row.forEach { common -> ItemCard(kid, common, Modifier.weight(1f).height(210.dp)) { open = common } }
                    // Pads a short last row. With 3 columns and 7 items, the last row gets 1 card
                    // and 2 spacers, so widths match the full rows.
                    repeat(cols - row.size) { Spacer(Modifier.weight(1f)) }
                }
            }
            InfoBox("tip", "Comment avoir des étoiles ?",
                "Les leçons, la mission du jour et les révisions en donnent le plus. " +
                    "La boutique change chaque nuit : reviens demain pour voir de nouveaux objets !")
            Spacer(Modifier.height(24.dp))
        }
    }
    // Dismissing the dialog clears the selection, which removes the dialog.
    open?.let { ItemDialog(kid, it) { open = null } }
}
