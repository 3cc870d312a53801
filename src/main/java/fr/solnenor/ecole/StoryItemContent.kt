/*
 * Renders one paragraph of a story inside a lazy list, and below it an illustration when the index
 * is in story.pics. The paragraph is tinted while the reader is playing it. Tapping the paragraph
 * calls reader.play with its index, and the tint follows reader.current and reader.playing on
 * recomposition.
 */
package fr.solnenor.ecole

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Item content of the story's paragraph list (itemsIndexed).
@Composable
fun LazyItemScope.StoryItemContent(
    items: List<String>,
    reader: Reader,
    kid: Kid,
    night: Boolean,
    fg: Color,
    story: Story,
    i: Int,
) {
    // Index i must lie within items, or this lookup throws.
    val sentence = items[i]
    // Both conditions are needed: a paused reader leaves the current paragraph unhighlighted.
    val active = i == reader.current && reader.playing
    // Eases between 0 and 1 over 350 ms and scales the background alpha below, so halfway through
    // by day the tint alpha is 0.30 × 0.5 = 0.15.
    val pulse by animateFloatAsState(
        targetValue = if (active) 1f else 0f,
        animationSpec = tween(350),
        label = "paragraphe"
    )
    // titleSize becomes the paragraph's font size and textSize its line height, both larger when
    // kid.young.
    val titleSize = if (kid.young) 26.sp else 23.sp
    val textSize = if (kid.young) 40.sp else 36.sp
    // Highlights the paragraph being read aloud; the frame is lighter at night.
    Text(
        sentence,
        modifier = Modifier
            .fillMaxWidth()
            .appear(i + 1)
            .clip(RoundedCornerShape(16.dp))
            .background((if (night) Color(0xFFFFE7A8) else Brand.gold).copy(alpha = (if (night) 0.20f else 0.30f) * pulse))
            .clickable { reader.play(i) }
            .padding(10.dp),
        color = fg,
        fontSize = titleSize,
        lineHeight = textSize,
    )
    // Paragraphs listed in story.pics are followed by their illustration, once loaded.
    if (i in story.pics) {
        // Nothing is drawn while this returns null; the image is keyed by story id and the
        // paragraph index as text.
        rememberStoryImage(story.id, i.toString())?.let { bitmap ->
            Box(
                modifier = Modifier.fillMaxWidth(),
                contentAlignment = Alignment.Center
            ) {
                // Width is capped at 640 dp and height follows the 1.5 ratio, so at full width it
                // is about 427 dp tall; Crop fills that frame.
                Image(
                    bitmap = bitmap,
                    contentDescription = null,
                    modifier = Modifier
                        .padding(vertical = 6.dp)
                        .widthIn(max = 640.dp)
                        .fillMaxWidth()
                        .aspectRatio(1.5f)
                        .clip(RoundedCornerShape(22.dp))
                        .testTag("story-pic-$i"),
                    contentScale = ContentScale.Crop
                )
            }
        }
    }
}
