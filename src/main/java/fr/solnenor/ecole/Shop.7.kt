package fr.solnenor.ecole

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog

@Composable
private fun ItemDialog(kid: Kid, item: ShopItem, close: () -> Unit) {
    val store = LocalStore.current
    val context = LocalContext.current
    // Lecture de la version : la fenêtre se recompose quand le magasin change.
    store.version.intValue
    // Both values are read after the version, so they are recomputed whenever the store changes.
    val owns = Shop.owns(store, kid, item.id)
    val free = store.freeStars(kid)
    // Local to this dialog: closing and reopening it resets the flag, and the owned branch then
    // shows instead.
    var bought by remember { mutableStateOf(false) }
    Dialog(onDismissRequest = close) {
        Column(
            modifier = Modifier
                .widthIn(max = 480.dp)
                .clip(RoundedCornerShape(30.dp))
                .background(Color.White)
                .padding(24.dp)
                .testTag("shop-dialog"),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            Text(
                item.rarity.label.uppercase(), fontSize = 14.sp, fontWeight = FontWeight.Black,
                color = item.rarity.color
            )
            Box(Modifier.heightIn(min = 120.dp), contentAlignment = Alignment.Center) {
                ItemPreview(kid, item, true)
            }
            Text(item.name, fontSize = 28.sp, fontWeight = FontWeight.Black, color = Pal.ink, textAlign = TextAlign.Center)
            Text(
                item.slot.emoji + " " + item.slot.label, fontSize = 15.sp,
                fontWeight = FontWeight.SemiBold, color = Pal.soft
            )
            // Branch order matters. `bought` comes first so the celebration text stays even after
            // the purchase makes `owns` true. `owns` comes before `event` so an owned Advent gift
            // can still be equipped.
            when {
                bought -> {
                    Text(
                        "🎉 Il est à toi, et tu le portes déjà !",
                        fontSize = 19.sp, fontWeight = FontWeight.ExtraBold, color = Pal.good,
                        textAlign = TextAlign.Center
                    )
                }
                owns -> {
                    val slot = item.slot.key
                    if (store.shopEquipped(kid, slot) == item.id) {
                        Text(
                            "Tu l'utilises déjà ✓", fontSize = 18.sp, fontWeight = FontWeight.Bold, color = Pal.good
                        )
                    } else {
                        BigButton(
                            "Utiliser",
                            Modifier.testTag("shop-equip"),
                            onClick = remember(store, kid, item) { { Shop.equip(store, kid, item.slot, item.id) } }
                        )
                    }
                }
                item.event != null ->
                    // Un cadeau de l'Avent ne s'achète ni ne se réserve avec des étoiles : il vient
                    // du calendrier.
                    Text(
                        "Seulement dans le calendrier de l'Avent.", fontSize = 17.sp,
                        fontWeight = FontWeight.Bold, color = Pal.soft
                    )
                else -> {
                    // Recomputed on every recomposition, so price and reasons follow the store
                    // version read above.
                    val price = Shop.price(context, store, kid, item)
                    // Le prix de base n'apparaît que s'il diffère du prix demandé.
                    if (price.value != price.base) {
                        Text(
                            "Prix de base ★ ${price.base}",
                            fontSize = 15.sp, fontWeight = FontWeight.SemiBold, color = Pal.soft,
                        )
                    }
                    price.reasons.forEach {
                        Text(
                            it, fontSize = 15.sp, color = Pal.ink, textAlign = TextAlign.Center,
                            modifier = Modifier.testTag("shop-reason")
                        )
                    }
                    // Having exactly the price is enough to buy. Otherwise the shortfall is shown:
                    // a price of 12 with 9 free stars gives "Encore 3 étoiles".
                    if (free >= price.value) {
                        BigButton(
                            "Acheter pour ★ ${price.value}",
                            Modifier.testTag("shop-buy"),
                            color = item.rarity.color,
                            onClick = remember(store, kid, item) {
                                {
                                    // The flag and the party effect are set only when Shop.buy
                                    // returns true. On false the dialog stays as it was.
                                    if (Shop.buy(store, kid, item)) {
                                        bought = true
                                        Fx.party(true)
                                    }
                                }
                            }
                        )
                    } else {
                        Text(
                            "Encore ${price.value - free} étoiles à gagner pour l'avoir.",
                            fontSize = 17.sp, fontWeight = FontWeight.Bold, color = Pal.soft,
                            textAlign = TextAlign.Center, modifier = Modifier.testTag("shop-missing")
                        )
                    }
                    // Putting aside is offered whether or not the kid can afford the item. Once
                    // held, the end date replaces the button.
                    if (price.held) {
                        Text(
                            "📌 Mis de côté jusqu'au ${dayLabel(price.holdUntil)}.",
                            fontSize = 15.sp, fontWeight = FontWeight.Bold, color = Pal.good,
                            modifier = Modifier.testTag("shop-held-until")
                        )
                    } else {
                        OutlinedButton(
                            onClick = remember(context, store, kid, item) { { Shop.hold(context, store, kid, item) } },
                            modifier = Modifier.testTag("shop-hold")
                        ) {
                            Text("Mettre de côté")
                        }
                    }
                }
            }
            TextButton(onClick = close) { Text("Fermer") }
        }
    }
}
