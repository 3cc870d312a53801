package fr.solnenor.ecole

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

fun Modifier.frameRing(item: ShopItem?, width: Int = 4): Modifier {
    if (item == null) return this
    return this.then(
        Modifier.drawBehind {
            val cols = item.colors.map { Color(it) }
            val swPx = width.dp.toPx()
            // The angle is read inside the draw block, so a change triggers a redraw, not a
            // recomposition.
            rotate(if (item.animated) FrameSpin.angle.floatValue else 0f) {
                // The radius is shortened by half the stroke so the whole ring stays inside the
                // box.
                drawCircle(
                    brush = Brush.sweepGradient(cols),
                    radius = size.minDimension / 2f - swPx / 2f,
                    style = Stroke(width = swPx),
                )
            }
        }
    )
}

// Pose le spinner (recomposition rapide) ; la rotation tourne en phase de dessin.
@Composable
fun FrameSpinner() {
    val t = rememberInfiniteTransition(label = "cadre")
    val angle = t.animateFloat(
        0f, 360f,
        infiniteRepeatable(tween(4000, easing = LinearEasing)),
        label = "angle",
    )
    // Copies the angle into shared state after each composition; frameRing reads it only while
    // drawing, so the spin redraws the ring without recomposing the avatar.
    SideEffect { FrameSpin.angle.floatValue = angle.value }
}

/* ====================== Avatar enfant ======================

Affiche une tenue boutique (dessin en haut du cercle), sinon l'emoji en repli.
Le cadre se dessine autour du padding (anneau), sans pousser la tenue. */
@Composable
fun KidAvatar(
    kid: Kid,
    sizeDp: Int,
    modifier: Modifier = Modifier,
    outfitId: String? = null,
    frameOverride: ShopItem? = null,
    equipped: Boolean = true,
) {
    val store = LocalStore.current
    // Reading the version here makes the avatar recompose whenever the store changes; the value
    // itself is not used.
    store.version.intValue
    val ctx = LocalContext.current
    // Order of choice: explicit outfitId, then the equipped outfit (only when equipped is true),
    // then the base outfit.
    val out = outfitId ?: (if (equipped) Shop.equipped(store, ctx, kid, Slot.OUTFIT)?.id else null)
        ?: Shop.baseOutfit(kid)
    val frame = frameOverride ?: (if (equipped) Shop.equipped(store, ctx, kid, Slot.FRAME) else null)
    // The bitmap is reloaded only when the outfit id changes.
    val bmp = remember(out) { Shop.outfitImage(ctx, out)?.asImageBitmap() }
    if (frame?.animated == true) FrameSpinner()
    Box(
        modifier
            .size(sizeDp.dp)
            .frameRing(frame, if (sizeDp > 80) 6 else 4),
        contentAlignment = Alignment.Center,
    ) {
        // The padding equals the ring width, so the clipped disc sits inside the ring. At 100 dp
        // both are 6 dp.
        Box(
            Modifier.fillMaxSize()
                .padding(if (frame != null) (if (sizeDp > 80) 6 else 4).dp else 0.dp)
                .clip(CircleShape)
                .background(
                    Brush.verticalGradient(
                        listOf(
                            lerp(kidColor(kid), Color.White, 0.75f),
                            lerp(kidColor(kid), Color.White, 0.45f),
                        )
                    )
                ),
            contentAlignment = Alignment.TopStart,
        ) {
            if (bmp != null) {
                Image(
                    bitmap = bmp,
                    contentDescription = null,
                    modifier = Modifier.fillMaxWidth().fillMaxHeight(),
                    alignment = Alignment.TopCenter,
                    contentScale = ContentScale.Crop,
                )
            } else {
                // The emoji is half the avatar size, so 64 dp gives 32 sp.
                Text(kid.emoji, fontSize = (sizeDp * 0.5f).sp, modifier = Modifier.align(Alignment.Center))
            }
        }
    }
}
