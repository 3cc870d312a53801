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

@Composable
fun LessonText(lesson: Lesson, modifier: Modifier) {
    // The column scrolls itself, so its parent must not give it unbounded height through another
    // vertical scroll.
    Column(
        modifier.verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // A blank intro gets no Text at all, so spacedBy adds no empty gap for it.
        if (lesson.intro.isNotBlank()) Text(lesson.intro, color = Pal.soft, fontSize = 16.sp)
        lesson.vocab?.let { VocabList(it) }
        if (lesson.words.isNotEmpty()) BrightWordList(lesson.words)
        lesson.blocks.forEach { block ->
            InfoBox(block.type, block.title, block.text)
        }
        // With spacedBy, this leaves 12 + 24 = 36dp below the last element.
        Spacer(Modifier.height(24.dp))
    }
}
