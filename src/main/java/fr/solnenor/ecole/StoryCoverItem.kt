/*
 * Renders the top of a story as a centred column: a cover picture when the story has one,
 * otherwise the story emoji in a tinted circle, followed by the title. The constructor holds all
 * inputs. night picks a faint white circle tint, while daytime uses the accent colour at 12%
 * alpha, and fg colours the title. Content is given a LazyItemScope and is meant to be emitted as
 * one item of a lazy list.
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

// Cover image or emoji placeholder, followed by the story title.
private class StoryCoverItem(
    private val story: Story,
    private val night: Boolean,
    private val accent: Color,
    private val fg: Color,
) {
    @Composable
    fun Content(item: LazyItemScope) {
        Column(
            Modifier.fillMaxWidth().appear(0),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // The image lookup only runs when story.cover is true. Otherwise cover is null and the
            // placeholder branch is used, and a null result from the lookup falls back to it as
            // well.
            val cover = if (story.cover) rememberStoryImage(story.id, "c") else null
            if (cover != null) {
                // The width is capped at 720dp and shrinks on narrower screens. The 1.5 ratio sets
                // height to width / 1.5, so 720dp wide gives 480dp tall. Crop fills that frame and
                // trims any overflow, and the test tag lets UI tests find the cover.
                Image(
                    bitmap = cover, contentDescription = story.title,
                    modifier = Modifier.widthIn(max = 720.dp).fillMaxWidth().aspectRatio(1.5f)
                        .clip(RoundedCornerShape(26.dp))
                        .testTag("story-cover"),
                    contentScale = ContentScale.Crop
                )
            } else {
                // The placeholder is a 96dp circle with the emoji passed to Floating at 52 and
                // centred inside.
                Box(
                    Modifier.size(96.dp).clip(CircleShape)
                        .background(if (night) Color.White.copy(.1f) else accent.copy(.12f)),
                    contentAlignment = Alignment.Center
                ) { Floating(story.emoji, 52) }
            }
            Spacer(Modifier.height(8.dp))
            // Centring matters when a long title wraps onto several lines.
            Text(
                story.title, color = fg, fontSize = 30.sp, fontWeight = FontWeight.Black,
                textAlign = TextAlign.Center
            )
        }
    }
}
