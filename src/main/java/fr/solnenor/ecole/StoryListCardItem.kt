/*
 * Draws one story as a tappable card in a lazy list, and the class itself is a composable function
 * of LazyItemScope, so an instance can be passed directly as item content. The night flag swaps in
 * a dark palette and hides the earned stars. Tapping navigates to Dest.StoryView for this kid and
 * story id. The star count is read from store under the key "story-<id>", the same key
 * rewardStoryQuiz writes with setStars.
 */
package fr.solnenor.ecole

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Rend une carte histoire (cliquable → lecture). Si l'histoire a une illustration
// de couverture (story.cover), elle remplace la vignette emoji en tête.
class StoryListCardItem(
    private val night: Boolean, private val kid: Kid, private val index: Int,
    private val go: (Dest) -> Unit, private val story: Story, private val store: Store
) : @Composable (LazyItemScope) -> Unit {
    @Composable override fun invoke(scope: LazyItemScope) {
        val accent = if (night) Brand.navy else kidColor(kid)
        val bg = if (night) Color(0xFF1D2054) else Color.White
        // Keyed on go, kid and story so the click lambda keeps the same instance across
        // recompositions and is rebuilt only when one of them changes.
        val open = remember(go, kid, story) { { go(Dest.StoryView(kid, story.id)) } }
        SoftCard(tint = accent, fill = bg, index = index, onClick = open) {
            Row(Modifier.fillMaxWidth().padding(14.dp), verticalAlignment = Alignment.CenterVertically) {
                // The image is requested only when story.cover is true, and any null cover falls
                // back to the emoji badge below.
                val cover = if (story.cover) rememberStoryImage(story.id, "c", true) else null
                if (cover != null) {
                    Image(
                        cover, null,
                        Modifier.size(96.dp, 64.dp).clip(RoundedCornerShape(14.dp)),
                        contentScale = ContentScale.Crop
                    )
                } else {
                    EmojiBadge(story.emoji, 56, (if (night) Color.White else kidColor(kid)).copy(alpha = 0.12f))
                }
                Spacer(Modifier.width(14.dp))
                // weight(1f) gives the text column all the width left after the thumbnail and
                // spacer, which pushes the star row to the right edge.
                Column(Modifier.weight(1f)) {
                    Text(story.title,
                        color = if (night) Color(0xFFF6EBD0) else Pal.ink,
                        fontSize = 20.sp, fontWeight = FontWeight.ExtraBold)
                    // For a 5-minute story with audio this gives "5 min  ·  🔊 à écouter"; without
                    // audio it is just "5 min".
                    val sub = "${story.minutes} min" +
                            (if (story.audio != null) "  ·  🔊 à écouter" else "")
                    Text(
                        sub,
                        color = if (night) Color(0xFFB8B6D9) else Pal.soft,
                        fontSize = 14.sp, fontWeight = FontWeight.SemiBold
                    )
                }
                val got = store.stars(kid, "story-${story.id}")
                // Stars show only in day mode and only when the stored count is above zero.
                if (!night && got > 0) StarRow(got)
            }
        }
    }
}
