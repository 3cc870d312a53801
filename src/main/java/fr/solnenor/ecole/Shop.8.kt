package fr.solnenor.ecole

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// ── Casier ──────────────────────────────────────────────────────────────────

/**
 * Le casier : tenue de base + objets possédés, rangés par pièce.
 */
@Composable
private fun Locker(kid: Kid) {
    val store = LocalStore.current
    // Lecture de la version : recompose quand le magasin change
    store.version.intValue
    val context = LocalContext.current
    // This is computed after reading the store version, so buying or equipping rebuilds the list
    // on the next recomposition.
    val owned = Shop.all(context, kid).filter { Shop.owns(store, kid, it.id) }
    var detail by remember { mutableStateOf<ShopItem?>(null) }

    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            KidAvatar(kid, 110)
            Spacer(Modifier.width(16.dp))
            Column(horizontalAlignment = Alignment.Start, verticalArrangement = Arrangement.Top) {
                Text(kid.name, fontSize = 28.sp, fontWeight = FontWeight.Black)
                val titleEquipped = Shop.equipped(store, context, kid, Slot.TITLE)
                if (titleEquipped != null) {
                    Text("« ${titleEquipped.text} »", color = kidColor(kid), fontSize = 18.sp, fontWeight = FontWeight.ExtraBold)
                }
                // The +1 counts the base outfit, which is added to the outfit row separately
                // rather than coming from owned.
                Text("${owned.size + 1} objets dans ton casier",
                    color = Pal.soft, fontSize = 15.sp)
            }
        }

        // ── Objets possédés par pièce (la tenue de base en tête) ───────────
        for (slot in Slot.entries) {
            // The base outfit leads the outfit row. If Shop.item finds nothing for it,
            // listOfNotNull drops it and the row shows only bought outfits.
            val base = if (slot == Slot.OUTFIT) listOfNotNull(Shop.item(context, Shop.baseOutfit(kid))) else emptyList()
            val items = base + owned.filter { it.slot == slot }
            Text("${slot.emoji} ${slot.label}", fontSize = 21.sp,
                fontWeight = FontWeight.Black,
                modifier = Modifier.padding(top = 6.dp))
            // The outfit row can be empty only when the base outfit item is not found and no
            // outfit is owned.
            if (items.isEmpty()) {
                Text("Rien pour l'instant : regarde la boutique du jour.",
                    color = Pal.soft, fontSize = 15.sp)
            } else {
                Row(
                    Modifier.horizontalScroll(rememberScrollState()),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // The outfit piece gets no "Aucun" box, because the base outfit stands in
                    // whenever nothing is equipped there.
                    if (slot != Slot.OUTFIT) {
                        // « Aucun » : enlève l'objet porté sur cette pièce
                        val none = store.shopEquipped(kid, slot.key) == null
                        Box(
                            Modifier
                                .size(150.dp, 190.dp)
                                .clip(RoundedCornerShape(22.dp))
                                .background(Color.White)
                                .border(
                                    3.dp,
                                    if (none) kidColor(kid) else Color.Transparent,
                                    RoundedCornerShape(22.dp)
                                )
                                .bouncy { Shop.equip(store, kid, slot, null) },
                            contentAlignment = Alignment.Center,
                        ) { Text("Aucun", color = Pal.soft, fontSize = 17.sp, fontWeight = FontWeight.Bold) }
                    }
                    // Sélection = bordure verte autour de l'objet porté
                    for (item in items) {
                        // On the outfit piece, an empty equipped value falls back to the base
                        // outfit, so some outfit card is always bordered. On other pieces, empty
                        // means only the "Aucun" box is bordered.
                        val sel = (store.shopEquipped(kid, slot.key) ?: if (slot == Slot.OUTFIT) Shop.baseOutfit(kid) else null) == item.id
                        Box(
                            Modifier
                                .border(4.dp, if (sel) Pal.good else Color.Transparent, RoundedCornerShape(26.dp))
                                .padding(3.dp),
                            contentAlignment = Alignment.TopStart
                        ) {
                            ItemCard(kid, item, Modifier.size(150.dp, 190.dp)) {
                                // Tapping a card only opens the detail dialog. Equipping is not
                                // done here.
                                detail = item
                            }
                        }
                    }
                }
            }
        }
        Spacer(Modifier.height(24.dp))
    }
    // The dialog sits outside the scrolling column. Its dismiss callback clears detail, which
    // removes it.
    detail?.let { item ->
        ItemDialog(kid, item) { detail = null }
    }
}
