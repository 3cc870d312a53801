/*
 * Builds a lesson screen whose arrangement depends on the size that BoxWithConstraints measures.
 * Content is an extension on BoxWithConstraintsScope because it reads maxWidth and maxHeight from
 * that scope. It places the video beside lessonText on wide landscape space, and otherwise stacks
 * the video above the intro, vocab and info blocks.
 */
package fr.solnenor.ecole

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Every field is handed unchanged to video, so both layouts show the same player state.
 */
private class LessonScreenContent(
    private val lesson: Lesson,
    private val store: Store,
    private val kid: Kid,
    private val id: String,
    private val go: (Dest) -> Unit,
    private val reader: Pair<(String) -> Unit, () -> Unit>,
    private val readingDelegate: MutableState<Boolean>,
) {
    @Composable
    fun BoxWithConstraintsScope.Content() {
        // Both conditions must hold: 1000dp by 700dp gives the row, while 1000dp by 1200dp or
        // 800dp by 400dp stacks vertically.
        val wide = maxWidth > 900.dp && maxWidth > maxHeight
        if (wide) {
            Row(Modifier.padding(horizontal = 20.dp), horizontalArrangement = Arrangement.spacedBy(24.dp), verticalAlignment = Alignment.Top) {
                // Weights of 1.1 and 1 give the video about 52% of the row width.
                Box(Modifier.weight(1.1f)) { video(lesson, store, kid, id, go, reader, readingDelegate) }
                lessonText(lesson, Modifier.weight(1f))
            }
        } else {
            // Only the stacked branch scrolls, so its content can extend past the screen height.
            Column(Modifier.padding(horizontal = 20.dp).verticalScroll(rememberScrollState()), Arrangement.Top, Alignment.Start) {
                video(lesson, store, kid, id, go, reader, readingDelegate)
                Spacer(Modifier.height(16.dp))
                Column(verticalArrangement = Arrangement.spacedBy(12.dp), horizontalAlignment = Alignment.Start) {
                    // Intros that are empty or whitespace-only are skipped rather than shown as
                    // empty text.
                    if (lesson.intro.isNotBlank()) Text(lesson.intro, color = Pal.soft, fontSize = 16.sp)
                    val vocab = lesson.vocab
                    // Copying vocab into a local lets the null check smart-cast it for VocabList.
                    if (vocab != null) VocabList(vocab)
                    for (b in lesson.blocks) InfoBox(b.type, b.title, b.text)
                    Spacer(Modifier.height(24.dp))
                }
            }
        }
    }
}
