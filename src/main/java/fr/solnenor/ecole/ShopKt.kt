package fr.solnenor.ecole

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.Duration
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale

/** Le jour donné (en jours depuis l'époque), en toutes lettres et en français. */
fun dayLabel(day: Long): String =
    LocalDate.ofEpochDay(day).format(DateTimeFormatter.ofPattern("EEEE d MMMM", Locale.FRANCE))

/** Le temps jusqu'au prochain minuit, en lisible (« 6 h 42 min », « 42 min »). */
private fun untilMidnight(): String {
    val now = LocalDateTime.now()
    // The difference is taken between local wall-clock times and `toMinutes` truncates. For
    // example, 6 h 42 min 50 s gives 402, shown as "6 h 42 min". Under one minute it gives "0
    // min".
    val minutes = Duration.between(now, now.toLocalDate().plusDays(1).atStartOfDay()).toMinutes()
    return if (minutes >= 60) "${minutes / 60} h ${minutes % 60} min" else "$minutes min"
}

// ─── La carte d'un objet ────────────────────────────────────────────────────────

@Composable
fun ItemCard(kid: Kid, item: ShopItem, modifier: Modifier = Modifier, onClick: () -> Unit) {
    val store = LocalStore.current
    val owned = Shop.owns(store, kid, item.id)
    val color = item.rarity.color
    val shape = RoundedCornerShape(24.dp)
    Column(
        modifier
            .clip(shape)
            .background(
                Brush.verticalGradient(
                    listOf(lerp(color, Color.White, 0.55f), color, lerp(color, Brand.navy, 0.35f)),
                ),
            )
            .border(3.dp, if (item.rarity == Rarity.LEGEND) Color(0xFFFFE680) else Color.White.copy(alpha = 0.6f), shape)
            .bouncy(onClick = onClick)
            .padding(12.dp)
            .testTag("shop-item-${item.id}"),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The weight gives the preview whatever height the texts below leave free, so the texts
        // are never pushed out of the card.
        Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.Center) {
            ItemPreview(kid, item, false)
        }
        Text(item.name, color = Color.White, fontSize = 17.sp, fontWeight = FontWeight.Black, textAlign = TextAlign.Center, maxLines = 2)
        Text(item.rarity.label.uppercase(), color = Color.White.copy(alpha = 0.85f), fontSize = 11.sp, fontWeight = FontWeight.ExtraBold)
        Spacer(Modifier.height(4.dp))
        // Pricing runs only for items that are neither owned nor event items. Otherwise `live`
        // stays null and the price label falls back to `item.price`.
        val live = if (owned || item.event != null) null else Shop.price(LocalContext.current, store, kid, item)
        // The "au lieu de" line appears only when the live price differs from the base price, such
        // as a discount or markup.
        if (live != null && live.value != live.base) {
            Text(
                "au lieu de ★ ${live.base}",
                Modifier.testTag("shop-was-${item.id}"),
                color = Color.White.copy(alpha = 0.9f), fontSize = 12.sp, fontWeight = FontWeight.Bold,
            )
        }
        Text(
            when {
                // `owned` is checked before `event`, so an owned event item shows "Acquis ✓"
                // rather than the event label.
                owned -> "Acquis ✓"
                item.event != null -> "🎄 Noël"
                else -> (if (live != null && live.held) "📌 " else "") + "★ ${live?.value ?: item.price}"
            },
            Modifier
                .clip(RoundedCornerShape(50))
                .background(Color.White)
                .padding(horizontal = 14.dp, vertical = 4.dp),
            color = if (owned) Pal.good else Pal.ink,
            fontSize = 16.sp, fontWeight = FontWeight.Black,
        )
    }
}
