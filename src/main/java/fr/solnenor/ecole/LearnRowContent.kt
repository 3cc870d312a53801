/*
 * Renders one grid cell with a heading, a subtitle and a horizontal row of lesson cards. Tapping a
 * card opens the Art destination in learn mode for that lesson. Saved progress is looked up in the
 * started map under the lesson id prefixed with "learn:".
 */
package fr.solnenor.ecole

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal class LearnRowContent(
    private val lessons: List<DrawLesson>,
    private val started: Map<String, Drawing>,
    private val go: (Dest) -> Unit,
    private val kid: Kid,
) {
    @Composable
    operator fun LazyGridItemScope.invoke() {
        Column {
            Text(
                "J'apprends à dessiner",
                color = Pal.ink,
                fontSize = 24.sp,
                fontWeight = FontWeight.Black,
                modifier = Modifier.padding(top = 6.dp),
            )
            Text(
                "Un dessin, étape par étape : tu repasses sur le trait en couleur, puis tu colories.",
                color = Pal.soft,
                fontSize = 15.sp,
                fontWeight = FontWeight.SemiBold,
            )
            Spacer(Modifier.height(10.dp))
            // Rail horizontal des leçons ; une leçon déjà commencée reprend son dessin.
            LazyRow(
                modifier = Modifier.testTag("learn-row"),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // Keying items by lesson id keeps each card's state attached to its lesson when
                // the list changes; LazyRow requires these ids to be unique.
                items(lessons, key = { it.id }) { lesson ->
                    val done = started["learn:${lesson.id}"]
                    // done is null when no drawing is stored for this lesson, and LessonCard
                    // receives it unchanged.
                    LessonCard(lesson, done) {
                        // The stored drawing's file goes in as the fourth positional argument;
                        // with no stored drawing, an empty string is passed instead.
                        go(Dest.Art(kid, mode = "learn", page = lesson.id, done?.file ?: ""))
                    }
                }
            }
        }
    }
}
