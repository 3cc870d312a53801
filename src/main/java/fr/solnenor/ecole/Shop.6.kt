package fr.solnenor.ecole

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay

// Draws a preview of a shop item according to its slot; `large` selects the big variant.
@Composable
fun ItemPreview(kid: Kid, item: ShopItem, large: Boolean) {
    val ctx = LocalContext.current
    val store = LocalStore.current
    val px = if (large) 200 else 96
    val dpN = px.toFloat()
    when (item.slot) {
        Slot.OUTFIT -> {
            // Decoded once per item id. When it is null, nothing is shown.
            val img = remember(item.id) { Shop.outfitImage(ctx, item.id)?.asImageBitmap() }
            if (img != null) {
                Image(
                    img, item.name,
                    Modifier.height(if (large) 300.dp else 120.dp),
                    contentScale = ContentScale.Fit
                )
            }
        }

        Slot.FRAME -> KidAvatar(kid, px, frameOverride = item)

        // Theme previews are 1.3 times wider than tall: 200 gives 260 by 200, and 96 gives 124.8
        // by 96.
        Slot.THEME -> {
            Box(
                Modifier
                    .size(width = (dpN * 1.3f).dp, height = dpN.dp)
                    .clip(RoundedCornerShape(18.dp))
                    .background(if (item.night) Color(0xFF10123A) else Brand.paper)
                    .drawBehind {
                        // Exactly three glows are drawn and each reads cols[index], so item.colors
                        // needs at least three entries or this throws. Only the first three are
                        // used.
                        val cols = item.colors.map { Color(it) }
                        listOf(Offset(.1f, .1f), Offset(.95f, .3f), Offset(.15f, .95f))
                            .forEachIndexed { index, off ->
                                val c = cols[index]
                                // Offsets are fractions of the drawn area. On a 260 by 200 area,
                                // (.95, .3) lands at (247, 60).
                                val center = Offset(size.width * off.x, size.height * off.y)
                                drawCircle(
                                    Brush.radialGradient(
                                        listOf(c.copy(.75f), c.copy(0f)),
                                        center,
                                        size.maxDimension * .6f
                                    ),
                                    .6f * size.maxDimension,
                                    center
                                )
                            }
                    }
            )
        }

        Slot.HAT, Slot.DANCE -> {
            val stage = Buddy.stage(store, kid)
            val body = remember(stage) {
                // The preview body is never drawn below stage 2. It is decoded again only when
                // stage changes.
                Buddy.image(ctx, kid, stage.coerceAtLeast(2))?.asImageBitmap()
            }
            var tick by remember { mutableIntStateOf(0) }
            if (item.slot == Slot.DANCE) {
                // Keyed on item.id, so the loop is cancelled when the item changes or the preview
                // leaves composition. It bumps tick every 2200 ms to drive rememberDance.
                LaunchedEffect(item.id) {
                    while (true) {
                        tick++
                        delay(2200)
                    }
                }
            }
            Box(
                (Modifier.size(dpN.dp))
                    .then(if (item.slot == Slot.DANCE) rememberDance(item.text, tick) else Modifier),
                contentAlignment = Alignment.Center
            ) {
                if (body != null) Image(body, null, Modifier.fillMaxSize())
                if (item.slot == Slot.HAT) {
                    HatMark(item, dpN * .42f, Modifier.align(Alignment.TopEnd))
                }
            }
        }

        Slot.CONFETTI -> {
            // Splitting by grapheme keeps multi-code-point emoji whole. The modulo cycles them, so
            // two graphemes give ABABAB when large. An empty result makes the modulo divide by
            // zero.
            val gs = graphemes(item.emoji)
            val n = if (large) 6 else 3
            Text(
                (0 until n).map { gs[it % gs.size] }.joinToString(""),
                fontSize = (if (large) 40 else 28).sp,
                textAlign = TextAlign.Center,
                lineHeight = (if (large) 52 else 36).sp
            )
        }

        Slot.TITLE -> {
            Text(
                "« ${item.text} »",
                color = if (large) Pal.ink else Color.White,
                fontSize = (if (large) 30 else 19).sp,
                fontWeight = FontWeight.Black,
                textAlign = TextAlign.Center
            )
        }

        Slot.STAND, Slot.CORNER, Slot.PET ->
            ItemImage(item, dpN)

        Slot.STICKER ->
            Sticker(item, dpN)
    }
}
