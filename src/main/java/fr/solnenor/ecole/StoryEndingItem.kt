/*
 * Renders the closing item of a story's lazy list. In night mode it shows only a centered goodbye
 * line. Otherwise it shows a finish button whose click pauses the reader, then either records
 * completion and leaves the screen, or turns on the shared quiz flag.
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
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

private class StoryEndingItem(
    private val story: Story,
    private val night: Boolean,
    private val fg: Color,
    private val reader: Reader,
    private val store: Store,
    private val kid: Kid,
    private val context: Context,
    private val back: () -> Unit,
    private val quiz: MutableState<Boolean>,
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        Spacer(Modifier.height(12.dp))
        // Night mode shows no button, so none of the completion bookkeeping below can run from
        // this item.
        if (night) {
            Text("Fin. Bonne nuit 🌙", color = fg, fontSize = 24.sp, fontWeight = FontWeight.ExtraBold, textAlign = TextAlign.Center, modifier = Modifier.fillMaxWidth())
        } else BigButton(if (story.questions.isEmpty()) "J'ai fini de lire ✔" else "J'ai fini, les questions ➜", modifier = Modifier.fillMaxWidth(), onClick = lambda@{
            // Pausing comes first on both paths, so playback stops whether the screen closes or
            // the quiz opens.
            reader.pause()
            if (story.questions.isEmpty()) {
                // A question-free story gets exactly 1 star under the key story-<id> (story-7 for
                // id 7), plus 1 earned point.
                store.setStars(kid, "story-${story.id}", 1)
                // back() runs only after stars, points and the mission are recorded, and the
                // labeled return skips setting the quiz flag.
                store.earn(kid, 1); Mission.mark(context, store, kid, "story"); back(); return@lambda
            }
            // Stories with questions open the quiz instead of finishing
            quiz.value = true
        })
        Spacer(Modifier.height(40.dp))
    }
}
