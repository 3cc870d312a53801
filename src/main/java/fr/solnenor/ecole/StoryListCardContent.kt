/*
 * Lays out a story card's body in one row: a cover image or emoji badge, then the title and
 * length, then any earned stars. Colours switch on night mode. Stars are read under the same
 * "story-<id>" key that storyQuizSave writes.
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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun StoryListCardContent(
    s: Story,
    night: Boolean,
    kid: Kid,
    store: Store
) {
    Row(Modifier.fillMaxWidth().padding(14.dp), verticalAlignment = Alignment.CenterVertically) {
        // The image is looked up only when the story declares a cover. If that lookup yields null,
        // the emoji badge is drawn instead.
        val sBmp = if (s.cover) rememberStoryImage(s.id, "c", true) else null

        if (sBmp != null)
            Image(
                sBmp, null,
                Modifier.size(96.dp, 64.dp).clip(RoundedCornerShape(14.dp)),
                contentScale = ContentScale.Crop
            )
        else EmojiBadge(s.emoji, 56, (if (night) Color.White else kidColor(kid)).copy(alpha = 0.12f))

        Spacer(Modifier.width(14.dp))

        // weight(1f) gives the text column all the width left between the picture and the stars.
        Column(Modifier.weight(1f)) {
            Text(
                s.title,
                fontSize = 20.sp,
                fontWeight = FontWeight.ExtraBold,
                color = if (night) Color(0xFFF6EBD0) else Pal.ink
            )
            // With 5 minutes and audio this reads "5 min  ·  🔊 à écouter"; without audio it reads
            // only "5 min".
            Text(
                "${s.minutes} min" + (if (s.audio != null) "  ·  🔊 à écouter" else ""),
                fontSize = 14.sp,
                fontWeight = FontWeight.SemiBold,
                color = if (night) Color(0xFFB8B6D9) else Pal.soft
            )
        }

        val got = store.stars(kid, "story-${s.id}")
        // Stars show only by day and only once at least one has been earned.
        if (!night && got > 0) StarRow(got)
    }
}
