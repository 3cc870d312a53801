/*
 * Shows the end of a story screen: in night mode a centered goodbye line, otherwise a button
 * labelled by whether the story has questions. Tapping pauses the reader, then either records
 * completion and navigates back, or sets the caller's quizState flag so the quiz can be shown
 * instead.
 */
package fr.solnenor.ecole

import android.content.Context
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun StoryFooterItem(night: Boolean, fg: Color, story: Story, reader: Reader, store: Store, kid: Kid, context: Context, back: () -> Unit, quizState: MutableState<Boolean>) {
    Spacer(Modifier.height(12.dp))
    // Night mode has no button, so nothing is recorded and the quiz is never opened from here.
    if (night) {
        Text("Fin. Bonne nuit 🌙", Modifier.fillMaxWidth(), color = fg, fontSize = 24.sp, fontWeight = FontWeight.ExtraBold, textAlign = TextAlign.Center)
    } else {
        val txt = if (story.questions.isEmpty()) "J'ai fini de lire ✔" else "J'ai fini, les questions ➜"
        BigButton(txt, Modifier.fillMaxWidth()) {
            // Pausing comes first so playback stops whether the screen closes or the quiz opens.
            reader.pause()
            // Without questions the story is completed right away; otherwise the quiz opens
            if (story.questions.isEmpty()) {
                // The stars key is built from the story id, so story 7 is saved under "story-7".
                store.setStars(kid, "story-${story.id}", 1); store.earn(kid, 1)
                // back() runs last, after progress and the mission have been saved.
                Mission.mark(context, store, kid, "story"); back()
            }
            else quizState.value = true
        }
    }
    Spacer(Modifier.height(40.dp))
}
