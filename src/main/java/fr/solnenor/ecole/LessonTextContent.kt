/*
 * Lays out a lesson's reading content as one vertically scrolling column with 12 dp gaps between
 * parts: the intro text, the optional vocabulary list, then each info block in order.
 */
package fr.solnenor.ecole

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

private class LessonTextContent(private val lesson: Lesson) : @Composable (Modifier) -> Unit {
    @Composable
    override fun invoke(m: Modifier) {
        Column(m.verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            // A blank or whitespace-only intro draws nothing, so no empty gap is left at the top.
            if (lesson.intro.isNotBlank()) Text(lesson.intro, fontSize = 16.sp, color = Pal.soft)
            if (lesson.vocab != null) VocabList(lesson.vocab)
            lesson.blocks.forEach { b -> InfoBox(b.type, b.title, b.text) }
            // Trailing space keeps the last block from ending flush against the bottom edge when
            // scrolled to the end.
            Spacer(Modifier.height(24.dp))
        }
    }
}
