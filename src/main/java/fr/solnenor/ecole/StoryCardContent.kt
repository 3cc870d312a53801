/*
 * Draws one story-card row: a cover image or emoji badge, then the title with duration and audio
 * note, then a read/unread mark. Story, child and done flag come from the constructor, and Content
 * only reads them, keeping no state of its own.
 */
package fr.solnenor.ecole

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * La rangée de carte histoire : pastille visuelle · titre + durée · état (lu/à lire).
 */
internal class StoryCardContent(private val story: Story, private val kid: Kid, private val done: Boolean) {
    @Composable
    fun Content() {
        Row(
            Modifier.fillMaxWidth().padding(14.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Only stories flagged with a cover try the small "c" image; a null result falls back
            // to the badge.
            val cover = if (story.cover) rememberStoryImage(story.id, "c", small = true) else null
            if (cover != null) {
                Image(
                    bitmap = cover, contentDescription = null,
                    modifier = Modifier.size(108.dp, 72.dp).clip(RoundedCornerShape(14.dp)),
                    contentScale = ContentScale.Crop,
                )
            } else {
                // The badge background is the child's color at 12% opacity.
                EmojiBadge(story.emoji, size = 56, bg = kidColor(kid).copy(alpha = .12f))
            }
            Spacer(Modifier.width(14.dp))
            // weight(1f) gives the text column all leftover width, pushing the status mark to the
            // right edge.
            Column(Modifier.weight(1f)) {
                Text(story.title, color = Pal.ink, fontSize = 20.sp, fontWeight = FontWeight.ExtraBold)
                // For 5 minutes with audio this reads "5 min · 🔊 à écouter"; without audio, just
                // "5 min".
                Text(
                    "${story.minutes} min" + if (story.audio != null) " · 🔊 à écouter" else "",
                    color = Pal.soft, fontSize = 14.sp,
                )
            }
            Text(if (done) "✅" else "▶️", fontSize = 28.sp)
        }
    }
}
