/*
 * Lays out a lesson screen inside a BoxWithConstraints: a side-by-side video and text layout on
 * wide landscape screens, otherwise one scrolling column. The class only holds its constructor
 * values and passes them all unchanged to LessonVideoContent, so the shared reading and asking
 * flags live with the caller. invoke must run in a BoxWithConstraintsScope to read maxWidth and
 * maxHeight.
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

/* ── Leçon : vidéo + contenu texte — écran large : côte à côte / téléphone : colonne scrollable ── */
internal class LessonScreenBoxContent(
  private val lesson: Lesson,
  private val store: Store,
  private val kid: Kid,
  private val id: String,
  private val go: (Dest) -> Unit,
  private val reader: Pair<(String) -> Unit, () -> Unit>,
  private val askShown: Boolean,
  private val reading: MutableState<Boolean>,
  private val asking: MutableState<Boolean>,
) {
  @Composable
  operator fun BoxWithConstraintsScope.invoke() {
    // Both tests must pass: 1000x700 dp is a tablet, 1000x1200 dp is not, and exactly 900 dp wide
    // is not.
    val tablet = maxWidth > 900.dp && maxWidth > maxHeight

    // Building the video once as a composable lambda lets both layout branches share the same
    // call.
    val video = @Composable {
      LessonVideoContent(lesson, store, kid, id, go, reader, askShown, reading, asking)()
    }
    val lessonText = @Composable { tmod: Modifier ->
      LessonText(lesson, tmod)
    }

    if (tablet) {
      Row(
        modifier = Modifier.padding(horizontal = 20.dp),
        horizontalArrangement = Arrangement.spacedBy(24.dp),
        verticalAlignment = Alignment.Top,
      ) {
        // The 1.1 to 1 weights give the video about 52% of the width left after the 24 dp gap.
        Box(Modifier.weight(1.1f), contentAlignment = Alignment.TopStart) { video() }
        lessonText(Modifier.weight(1f))
      }
    } else {
      Column(
        Modifier.padding(horizontal = 20.dp).verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
      ) {
        video()
        Spacer(Modifier.height(16.dp))
        // The phone branch lays out intro, vocabulary, words and info blocks directly here instead
        // of calling LessonText.
        Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
          if (lesson.intro.isNotBlank()) {
            Text(lesson.intro, color = Pal.soft, fontSize = 16.sp)
          }
          lesson.vocab?.let { VocabList(it) }
          if (lesson.words.isNotEmpty()) {
            BrightWordList(lesson.words)
          }
          for (block in lesson.blocks) {
            InfoBox(block.type, block.title, block.text)
          }
          // This spacer leaves room below the last block at the end of the scroll.
          Spacer(Modifier.height(24.dp))
        }
      }
    }
  }
}
