/*
 * Renders the header item of a story's lazy list inside a centered column: a cropped cover picture
 * when one is available, otherwise a round tinted badge with the story's floating emoji. The story
 * title always follows. Colors come from the caller, and the night flag only changes the badge
 * tint.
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
import androidx.compose.foundation.lazy.LazyItemScope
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

/**
 * accent and night only affect the fallback badge's background, while fg colors the title.
 */
private class StoryHeroItem(
    private val story: Story, private val night: Boolean, private val accent: Color, private val fg: Color
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        // The appear(0) modifier wraps the whole column, so the cover or badge and the title share
        // it.
        Column(Modifier.fillMaxWidth().appear(0), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
            // The image lookup is skipped when the story has no cover. A null result here is drawn
            // exactly like a missing cover, as the emoji badge.
            val coverBmp = if (story.cover) rememberStoryImage(story.id, "c") else null
            // The cover is capped at 720dp wide and kept at a 1.5 ratio. For example, a 480dp
            // width gives 320dp of height, and Crop fills that box without stretching.
            if (coverBmp != null) Image(
                bitmap = coverBmp, contentDescription = story.title,
                modifier = Modifier.widthIn(max = 720.dp).fillMaxWidth().aspectRatio(1.5f)
                    .clip(RoundedCornerShape(26.dp)).testTag("story-cover"),
                contentScale = ContentScale.Crop
            ) else Box(
                modifier = Modifier.size(96.dp).clip(CircleShape)
                    .background(if (night) Color.White.copy(alpha = 0.1f) else accent.copy(alpha = 0.12f)),
                contentAlignment = Alignment.Center
            ) { Floating(story.emoji, size = 52) }
            // The gap and title sit under whichever of the cover or badge was drawn.
            Spacer(Modifier.height(8.dp))
            Text(story.title, color = fg, fontSize = 30.sp, fontWeight = FontWeight.Black, textAlign = TextAlign.Center)
        }
    }
}
