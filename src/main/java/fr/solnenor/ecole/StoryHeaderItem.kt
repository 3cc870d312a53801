/*
 * Draws the top of a story screen: a cover illustration when one is available, otherwise the story
 * emoji in a tinted circle, then the title. The night flag changes only the circle tint, accent
 * colors the circle by day and fg colors the title.
 */
package fr.solnenor.ecole

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun StoryHeaderItem(
    story: Story,
    night: Boolean,
    accent: Color,
    fg: Color,
) {
    Column(Modifier.fillMaxWidth().appear(0), Arrangement.Top, Alignment.CenterHorizontally) {
        // Cover illustration if the story has one, otherwise its emoji in a round badge
        val cover = if (story.cover) rememberStoryImage(story.id, "c") else null
        if (cover != null) {
            // widthIn caps the image at 720dp on wide screens. aspectRatio 1.5 makes a 720dp-wide
            // cover 480dp tall, and Crop fills that box by trimming the edges. The test tag lets
            // UI tests find the cover.
            Image(
                bitmap = cover, contentDescription = story.title,
                modifier = Modifier.widthIn(max = 720.dp).fillMaxWidth().aspectRatio(1.5f).clip(RoundedCornerShape(26.dp)).testTag("story-cover"),
                contentScale = ContentScale.Crop
            )
        } else {
            Box(
                Modifier.size(96.dp).clip(CircleShape).background(if (night) Color.White.copy(0.1f) else accent.copy(0.12f)),
                Alignment.Center
            ) { Floating(story.emoji, 52) }
        }
        Spacer(Modifier.height(8.dp))
        Text(
            story.title,
            color = fg,
            fontSize = 30.sp,
            fontWeight = FontWeight.Black,
            textAlign = TextAlign.Center
        )
    }
}
