/*
 * Builds the end-of-story area, framed by a 12dp spacer above and a 40dp spacer below. At night it
 * shows only a closing line of text. Otherwise it shows one button whose label depends on whether
 * the story has questions. A click pauses the reader. With no questions it then sets one star
 * under "story-" plus the story id, calls earn with 1, marks the "story" mission and calls back.
 * With questions it sets the shared quiz state to true instead.
 */
package fr.solnenor.ecole

import android.content.Context
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Finish area: a good-night note at night, otherwise a button leading to the questions or the reward.
private class StoryFinishItem(
    private val night: Boolean,
    private val fg: Color,
    private val story: Story,
    private val reader: Reader,
    private val store: Store,
    private val kid: Kid,
    private val context: Context,
    private val back: () -> Unit,
    private val quiz: MutableState<Boolean>,
) {
    @Composable
    fun Content(item: LazyItemScope) {
        Spacer(Modifier.height(12.dp))
        if (night) {
            Text(
                "Fin. Bonne nuit 🌙",
                modifier = Modifier.fillMaxWidth(), color = fg, fontSize = 24.sp, fontWeight = FontWeight.ExtraBold,
                textAlign = TextAlign.Center
            )
        } else {
            // The click lambda is remembered and rebuilt only when reader, story, store, kid,
            // context or back changes.
            BigButton(
                if (story.questions.isEmpty()) "J'ai fini de lire ✔" else "J'ai fini, les questions ➜",
                Modifier.fillMaxWidth(),
                onClick = remember(reader, story, store, kid, context, back) {
                    {
                        // Playback is paused before both leaving the screen and opening the quiz.
                        reader.pause()
                        if (story.questions.isEmpty()) {
                            // No questions: reward right away
                            store.setStars(kid, "story-" + story.id, 1); store.earn(kid, 1)
                            // back() runs only after the star, earnings and mission have been
                            // recorded.
                            Mission.mark(context, store, kid, "story"); back()
                        } else quiz.value = true
                    }
                })
        }
        Spacer(Modifier.height(40.dp))
    }
}
