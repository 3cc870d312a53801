package fr.solnenor.ecole

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog

@Composable
fun AdventScreen(kid: Kid, back: () -> Unit) {
    val store = LocalStore.current
    // Lu pour recomposer à chaque changement du store.
    @Suppress("UNUSED_VARIABLE") val v = store.version.intValue
    val context = LocalContext.current
    val shown = remember { mutableStateOf<Pair<Int, Advent.Gift>?>(null) }
    val info = remember { mutableStateOf<String?>(null) }
    var showGift by shown
    var wait by info
    Screen("Calendrier de l'Avent", kid, back, {
        StarCount(store.freeStars(kid), Modifier.padding(end = 8.dp))
    }) { pad ->
        Column(
            Modifier
                .padding(pad)
                .padding(horizontal = 20.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // ahead is a Long. When it is zero or negative, December has started.
            val ahead = Advent.daysToStart(store)
            val sub = when {
                ahead > 1 -> "Le calendrier s'ouvre le 1er décembre, dans $ahead jours. Prépare-toi !"
                ahead == 1L -> "Le calendrier s'ouvre demain !"
                else -> "Une case par jour : finis ta mission du jour pour ouvrir celle d'aujourd'hui. Une case oubliée s'ouvre quand tu veux."
            }
            Text(
                sub,
                color = Pal.soft,
                fontSize = 17.sp,
                fontWeight = FontWeight.SemiBold,
                modifier = Modifier
                    .padding(bottom = 12.dp)
                    .testTag("advent-info")
            )
            // La grille (cases dans l'ordre de Advent.LAYOUT, défilante) : AdventBoxContent.
            BoxWithConstraints(Modifier.fillMaxSize()) {
                AdventBoxContent(kid, store, context, shown, info)(this)
            }
        }
    }
    wait?.let { msg ->
        AlertDialog(
            onDismissRequest = { wait = null },
            confirmButton = { TextButton(onClick = { wait = null }) { Text("C'est noté") } },
            text = { Text(msg, fontSize = 18.sp) },
            modifier = Modifier.testTag("advent-wait")
        )
    }
    // The gift dialog closes through its own callback by clearing showGift.
    showGift?.let { (day, gift) ->
        AdventGiftDialog(kid, day, gift) { showGift = null }
    }
}

/** Une case du calendrier, dans l'état donné. `tall` : case plus haute et chiffre plus grand. */
@Composable
internal fun AdventDoor(kid: Kid, day: Int, state: Advent.State, tall: Boolean, onClick: () -> Unit) {
    // The same shape is used for clip and border so the border follows the rounded corners.
    val shape = RoundedCornerShape(18.dp)
    // Une case prête frémit trois fois quand elle s'affiche.
    val wiggle = remember { Animatable(0f) }
    // Keyed on state, so the wiggle starts again each time a door becomes READY and never runs for
    // other states.
    LaunchedEffect(state) {
        if (state == Advent.State.READY) {
            repeat(3) {
                wiggle.animateTo(1f, tween(120))
                wiggle.animateTo(-1f, tween(120))
                // Each swing takes 360ms, so three swings last about 1.08s.
                wiggle.animateTo(0f, tween(120))
            }
        }
    }
    val gradient = when (state) {
        Advent.State.OPEN -> Brush.verticalGradient(listOf(Color(0xFFFFF8E1), Color(0xFFFFECB3)))
        Advent.State.READY ->
            Brush.verticalGradient(listOf(Color(0xFFE53935), Color(0xFFB71C1C)))

        Advent.State.MISSION ->
            Brush.verticalGradient(listOf(Color(0xFF2E7D32), Color(0xFF1B5E20)))

        Advent.State.LATER ->
            Brush.verticalGradient(listOf(Color(0xFF37474F), Color(0xFF263238)))
    }
    Box(
        Modifier
            .aspectRatio(if (tall) 0.9f else 1f)
            .graphicsLayer { rotationZ = wiggle.value * 4f }
            .clip(shape)
            .background(gradient)
            .border(
                3.dp,
                if (state == Advent.State.READY) Color(0xFFFFD54F)
                else Color.White.copy(alpha = 0.5f),
                shape
            )
            .bouncy(onClick = onClick)
            .testTag("advent-$day"),
        contentAlignment = Alignment.Center,
    ) {
        if (state == Advent.State.OPEN) {
            val context = LocalContext.current
            val gift = Advent.gift(kid, day)
            val item = gift.item?.let { Shop.item(context, it) }
            // 👕 pour une tenue, sinon l'émoji de l'objet ou celui de son emplacement ;
            // sans objet, le cadeau (pochettes ou étoiles).
            val prize =
                item?.let {
                    when {
                        it.slot == Slot.OUTFIT -> "👕"
                        // Only the first emoji of the item is kept, taken through graphemes rather
                        // than by char.
                        it.emoji.isNotEmpty() -> graphemes(it.emoji).first()
                        else -> it.slot.emoji
                    }
                } ?: if (gift.packs > 0) "🎁" else "⭐"
            Text(prize, fontSize = 34.sp)
            Text(
                day.toString(),
                color = Color(0xFF8D6E00),
                fontSize = 13.sp,
                fontWeight = FontWeight.Black,
                modifier = Modifier
                    .align(Alignment.TopStart)
                    .padding(6.dp),
            )
            // An open door shows its prize only and skips the closed-door labels below.
            return@Box
        }
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Text(
                day.toString(),
                color = Color.White,
                fontSize = if (tall) 38.sp else 32.sp,
                fontWeight = FontWeight.Black
            )
            Text(
                when (state) {
                    Advent.State.READY -> "Ouvre-moi !"
                    Advent.State.MISSION -> "Après ta mission"
                    else -> "❄️"
                },
                color = Color.White.copy(alpha = 0.9f),
                fontSize = 12.sp,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center
            )
        }
    }
}

@Composable
private fun AdventGiftDialog(kid: Kid, day: Int, gift: Advent.Gift, close: () -> Unit) {
    val context = LocalContext.current
    val item = gift.item?.let { Shop.item(context, it) }
    Dialog(onDismissRequest = close) {
        Column(
            Modifier
                .widthIn(max = 480.dp)
                .clip(RoundedCornerShape(30.dp))
                .background(Color.White)
                .padding(24.dp)
                .testTag("advent-gift"),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The day is always presented as a December date.
            Text(
                "🎄 Case du $day décembre",
                color = Color(0xFFC62828),
                fontSize = 18.sp,
                fontWeight = FontWeight.Black
            )
            // Without a shown item, the dialog lists only stars and packs.
            if (item != null) {
                Box(Modifier.heightIn(min = 120.dp), contentAlignment = Alignment.Center) {
                    ItemPreview(kid, item, large = true)
                }
                Text(
                    item.name,
                    color = Pal.ink,
                    fontSize = 28.sp,
                    fontWeight = FontWeight.Black,
                    textAlign = TextAlign.Center
                )
                Text(
                    "Un objet de Noël, introuvable en boutique. Tu le portes déjà !",
                    color = Pal.soft,
                    fontSize = 16.sp,
                    textAlign = TextAlign.Center
                )
            }
            // Zero stars or zero packs leave their line out. A gift with neither shows just the
            // title and button.
            if (gift.stars > 0) Text(
                "⭐ +${gift.stars} étoiles",
                color = Pal.ink,
                fontSize = 22.sp,
                fontWeight = FontWeight.ExtraBold
            )
            if (gift.packs > 0) Text(
                "🎁 ${gift.packs} pochettes d'autocollants",
                color = Pal.ink,
                fontSize = 20.sp,
                fontWeight = FontWeight.ExtraBold
            )
            BigButton("Super !", onClick = close)
        }
    }
}

/** Bannière pleine largeur du calendrier de l'Avent, absente quand le calendrier n'est pas visible.
 *
 * Avant le 1er décembre, elle affiche un compte à rebours. `locked` l'assourdit sans la
 * bloquer : un appui ouvre toujours le calendrier. */
@Composable
fun AdventBanner(kid: Kid, go: (Dest) -> Unit, locked: Boolean = false) {
    val store = LocalStore.current
    // This is read before the visibility check so the banner is still recomposed when the calendar
    // becomes visible.
    @Suppress("UNUSED_VARIABLE") val bump = store.version.intValue
    // Returning here emits nothing, so a hidden banner takes no space, not even its bottom
    // padding.
    if (!Advent.visible(store)) return
    val today = Advent.today(store)
    val ahead = Advent.daysToStart(store)
    val sub = when {
        // The "s" is added only when more than one day is left.
        ahead > 0 -> "Ton calendrier de l'Avent s'ouvre dans $ahead jour${if (ahead > 1) "s" else ""} : 24 surprises de Noël !"
        // Only December 1–24 reports today's door. Any later visible day falls through to the
        // summary.
        today.monthValue == 12 && today.dayOfMonth <= 24 ->
            when (Advent.state(store, kid, today.dayOfMonth)) {
                Advent.State.OPEN -> "Case ${today.dayOfMonth} ouverte. Reviens demain pour la suivante !"
                Advent.State.READY -> "La case ${today.dayOfMonth} est prête, ouvre-la !"
                else -> "Finis ta mission du jour pour ouvrir la case ${today.dayOfMonth} !"
            }
        else -> "Joyeux Noël ! Tu as ouvert ${Advent.opened(store, kid)} cases sur 24."
    }
    Row(
        Modifier
            .fillMaxWidth()
            .padding(bottom = 12.dp)
            .clip(RoundedCornerShape(24.dp))
            .background(
                Brush.horizontalGradient(
                    listOf(Color(0xFFC62828), Color(0xFF8E0000), Color(0xFF1B5E20)).map {
                        // When locked, each gradient stop is blended 65% toward grey. The click
                        // below still opens the calendar.
                        if (locked) lerp(it, Color(0xFF9AA0B4), 0.65f) else it
                    }
                )
            )
            .bouncy { go(Dest.Advent(kid)) }
            .padding(horizontal = 18.dp, vertical = 14.dp)
            .testTag(if (locked) "advent-banner-locked" else "advent-banner"),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Floating(if (locked) "🔒" else "🎄", size = 40)
        Spacer(Modifier.width(14.dp))
        Column(Modifier.weight(1f)) {
            Text(
                "Calendrier de l'Avent",
                color = Color.White,
                fontSize = 20.sp,
                fontWeight = FontWeight.Black
            )
            Text(
                if (locked) "Après tes maths" else sub, color = Color.White.copy(alpha = 0.92f),
                fontSize = 15.sp, fontWeight = FontWeight.SemiBold
            )
        }
        Text("›", color = Color.White, fontSize = 34.sp, fontWeight = FontWeight.Black)
    }
}
