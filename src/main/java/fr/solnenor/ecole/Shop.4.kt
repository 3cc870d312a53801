package fr.solnenor.ecole

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// ---- Boutique : la boutique du jour + le casier (onglets) ----
/** Boutique ouverte sur l'onglet demandé — 0 = "Boutique du jour", 1 = "Mon casier". */
@Composable
fun ShopScreen(kid: Kid, i: Int, back: () -> Unit) {
    val store = localStore.current
    // Reading the version value here subscribes this screen to store changes, so the star count
    // and the open tab redraw after a purchase or award.
    store.version.intValue
    // Seeded from i only on first composition; a later i does not switch tabs.
    var tab by remember { mutableIntStateOf(i) }
    Screen(
        "Boutique",
        kid,
        back,
        { StarCount(store.freeStars(kid), Modifier.padding(end = 8.dp)) },
    ) { pad ->
        Column(Modifier.padding(pad).padding(horizontal = 20.dp)) {
            Row(
                Modifier.padding(bottom = 12.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // The list index is both the tab value and the test tag suffix, so reordering
                // labels changes both.
                listOf("🛍️ Boutique du jour", "🎒 Mon casier").forEachIndexed { j, label ->
                    val active = tab == j
                    Text(
                        label,
                        Modifier
                            .clip(RoundedCornerShape(50))
                            .background(if (active) kidColor(kid) else Color.White)
                            .bouncy(onClick = { tab = j })
                            .padding(horizontal = 18.dp, vertical = 10.dp)
                            .testTag("shop-tab-$j"),
                        color = if (active) Color.White else Pal.Ink,
                        fontSize = 18.sp,
                        fontWeight = FontWeight.ExtraBold,
                    )
                }
            }
            // Any tab other than 0 shows the locker, with neither label highlighted.
            if (tab == 0) DailyShop(kid) else Locker(kid)
        }
    }
}
