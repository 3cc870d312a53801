package fr.solnenor.ecole

import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.sin
import kotlin.random.Random

/**
 * Cached image of a story part, or null while it is missing. A missing image is requested
 * once when online and synced, unless it is already queued.
 */
@Composable
fun rememberStoryImage(id: String, part: String, small: Boolean = false): ImageBitmap? {
    val ctx = LocalContext.current
    // Read so the image is looked up again whenever the cache changes.
    VideoCache.changes.intValue
    val name = StoryCache.imageName(id, part)
    val present = StoryCache.has(ctx, name)
    // Keyed on presence too, so the request runs again if the image goes missing later.
    LaunchedEffect(name, present) {
        if (!present && VideoCache.online(ctx) && Sync.key(ctx).isNotEmpty()) {
            if (VideoCache.status[name]?.state != VideoCache.State.QUEUED) {
                StoryCache.request(ctx, listOf(name), !small)
            }
        }
    }
    return remember(name, present, small) {
        if (present) Stories.image(ctx, id, part, small) else null
    }
}

/** Story shelf: stories at the child's level, bedtime stories, then the other levels. */
@Composable
fun StoryList(kid: Kid, go: (Dest) -> Unit, back: () -> Unit) {
    val store = LocalStore.current
    // Read so the shelf recomposes when the store changes.
    store.version.intValue
    val ctx = LocalContext.current
    val all = Stories.all(ctx)
    val level = store.level(kid)
    // Stories with an empty level always count as the child's own and never appear among the other
    // levels.
    val mine = all.filter { it.kind == "lecture" && (it.level.isEmpty() || it.level == level) }
    val others = all.filter { it.kind == "lecture" && it.level.isNotEmpty() && it.level != level }
    // Sections without stories are dropped, so no heading shows alone.
    val sections = listOf(
        Triple("\ud83d\udcd6 \u00c0 lire", mine, false),
        Triple("\ud83c\udf19 Pour dormir", all.filter { it.kind == "dodo" }, true),
        Triple(if (kid.young) "\ud83d\ude80 Pour les grands" else "\ud83d\udc23 Plus faciles", others, false)
    ).filter { it.second.isNotEmpty() }
    Screen("Histoires", kid, back) { pad ->
        LazyColumn(
            Modifier.padding(pad).padding(horizontal = 20.dp),
            contentPadding = PaddingValues(top = 2.dp, bottom = 24.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // Running number of the story cards across all sections.
            var index = 0
            for ((title, stories, night) in sections) {
                item(key = title) {
                    Text(title, fontSize = 20.sp, fontWeight = FontWeight.ExtraBold)
                }
                for (story in stories) {
                    // Taken here and not inside the item lambda, which runs later and would see
                    // only the final count.
                    val number = ++index
                    item(key = story.id) {
                        StoryListCard(night, kid, number, go, story, store)
                    }
                }
            }
        }
    }
}

/** Twinkling stars drawn over the whole area. */
@Composable
fun NightSky(modifier: Modifier = Modifier) {
    // One linear 0 to 1 sweep every 5 s matches one full sine period below, so Restart jumps
    // without a visible flicker.
    val t by rememberInfiniteTransition("ciel").animateFloat(
        0f,
        1f,
        infiniteRepeatable(tween(5000, easing = LinearEasing), RepeatMode.Restart),
        label = "t"
    )
    // Fixed seed so the stars keep their places.
    val stars = remember {
        val random = Random(7)
        // Y is scaled by 0.9, so no star sits in the bottom tenth. The phase in 0..1 also sets the
        // radius, from 1.2 to 3.4 dp.
        List(46) { Triple(random.nextFloat(), random.nextFloat() * 0.9f, random.nextFloat()) }
    }
    Canvas(modifier.fillMaxSize()) {
        for ((x, y, phase) in stars) {
            // Alpha stays within 0.25 to 0.80: the sine, mapped to 0..1, is scaled by 0.55 and
            // lifted by 0.25. Each star's phase shifts its sine, so the stars peak at different
            // times.
            val alpha = (sin((t + phase) * 2f * 3.1415927f) * 0.5f + 0.5f) * 0.55f + 0.25f
            drawCircle(
                Color(0xFFFFF3C9).copy(alpha = alpha),
                radius = (phase * 2.2f + 1.2f).dp.toPx(),
                center = Offset(x * size.width, y * size.height)
            )
        }
    }
}
