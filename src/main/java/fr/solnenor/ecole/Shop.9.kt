package fr.solnenor.ecole

import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.text.BreakIterator

/** Découpe en « caractères » visuels : les emojis composés de plusieurs points de code
 *  restent entiers. */
fun graphemes(e: String): List<String> {
    val it = BreakIterator.getCharacterInstance()
    it.setText(e)
    val gs = mutableListOf<String>()
    var start = it.first()
    var end = it.next()
    while (end != BreakIterator.DONE) {
        gs.add(e.substring(start, end))
        start = end
        end = it.next()
    }
    // An empty string has no boundaries, so the result is a one-element list holding it; never an
    // empty list.
    return if (gs.isEmpty()) listOf(e) else gs
}

// region Autocollant et décor du coin maison

/**
 * La vignette d'un objet : son image s'il y en a une, sinon l'emoji du compagnon.
 */
@Composable
fun ItemImage(item: ShopItem, size: Float, modifier: Modifier = Modifier) {
    val ctx = LocalContext.current
    // Keyed on the id only, so the bitmap is reloaded when the item changes, not on every
    // recomposition.
    val bmp = remember(item.id) { Shop.itemImage(ctx, item.id)?.asImageBitmap() }
    if (bmp != null) {
        Image(
            bitmap = bmp,
            contentDescription = item.name,
            modifier = modifier.size(size.dp),
            contentScale = ContentScale.Fit,
        )
    } else {
        Text(Slot.PET.emoji, fontSize = (size * 0.5f).sp, modifier = modifier)
    }
}

/**
 * Le chapeau : l'image de l'objet s'il en a une, sinon son emoji.
 */
@Composable
fun HatMark(item: ShopItem, size: Float, modifier: Modifier = Modifier) {
    // ItemImage can still show the pet emoji if no bitmap loads.
    if (item.image) {
        ItemImage(item, size, modifier.testTag("buddy-hat"))
    } else {
        Text(item.emoji, fontSize = (size * 0.85f).sp, modifier = modifier.testTag("buddy-hat"))
    }
}

/**
 * L'autocollant animé : il respire (léger soulèvement et gonflement) et se balance en continu.
 * La cadence dépend de l'objet, pour que les autocollants ne bougent pas tous ensemble.
 */
@Composable
fun Sticker(item: ShopItem, size: Float, modifier: Modifier = Modifier) {
    val t = rememberInfiniteTransition(label = "autocollant")
    // The sticker breathes: a gentle lift-and-return. One of three rhythms, picked from the
    // item id, so the stickers do not pulse in lockstep.
    val phase = Math.floorMod(item.id.hashCode(), 3)
    val souffle by t.animateFloat(0f, 1f,
        infiniteRepeatable(tween(900 + phase * 150, easing = FastOutSlowInEasing), RepeatMode.Reverse), label = "saut")
    val basculement by t.animateFloat(-8f, 8f,
        infiniteRepeatable(tween(1300 + phase * 200, easing = FastOutSlowInEasing), RepeatMode.Reverse), label = "penche")
    ItemImage(
        item, size,
        modifier = modifier
            .testTag("sticker-${item.id}")
            .graphicsLayer {
                // translationY is in pixels, hence the density factor; negative lifts upward, e.g.
                // size 46 rises up to 5.52 dp.
                translationY = -souffle * size * 0.12f * density
                // Roulis de ±8 degrés.
                rotationZ = basculement
                // Grows up to 6% at the top of the breath, in step with the lift.
                val gonflee = 1f + souffle * 0.06f
                scaleX = gonflee
                scaleY = gonflee
            },
    )
}

/**
 * Le décor du coin maison : l'autocollant équipé et le compagnon équipé.
 */
@Composable
fun HomeExtras(kid: Kid) {
    val store = LocalStore.current
    // Reading the version here subscribes this composable to store changes, so equipping a
    // different sticker or pet redraws the corner; the value itself is unused.
    store.version.intValue
    val ctx = LocalContext.current
    Shop.equipped(store, ctx, kid, Slot.STICKER)?.let { s ->
        Sticker(s, 46f, Modifier.padding(end = 4.dp))
    }
    Shop.equipped(store, ctx, kid, Slot.PET)?.let { pet ->
        // The companion is decoration only, not a button.
        ItemImage(pet, 50f, Modifier
            .padding(end = 4.dp)
            .testTag("home-pet"))
    }
}

// endregion
