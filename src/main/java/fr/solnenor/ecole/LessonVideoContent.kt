/*
 * Builds the body of a lesson screen as a single column: an optional video with its credit, then
 * practice and review buttons that navigate through go, a read-aloud toggle, a question button and
 * the child's star record. The reading and asking flags are held by the caller; this code reads
 * and writes them. The read-aloud button turns reading on and off with the reader pair's first and
 * second functions. The question button also stops any reading before it sets asking.
 */
package fr.solnenor.ecole

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Contenu d'une leçon vidéo : le lecteur et son crédit, puis — pour une leçon
 *  de type « lesson » — la révision rapide, « Je m'entraîne », le bouton de
 *  lecture à voix haute, le bouton de question et le record de l'enfant. */
class LessonVideoContent(private val lesson: Lesson, private val store: Store, private val kid: Kid, private val id: String, private val go: (Dest) -> Unit, private val reader: Pair<(String) -> Unit, () -> Unit>?, private val askShown: Boolean, private val reading: MutableState<Boolean>, private val asking: MutableState<Boolean>) {
    /**
     * Calling the instance like a function draws the content.
     */
    @Composable
    operator fun invoke() {
        Column {
        // The credit sits inside the video check, so a lesson with a credit but no videoId shows
        // neither.
        if (lesson.videoId != null) {
            VideoBlock(lesson.videoId)
            if (lesson.credit != null) {
                Text("Vidéo : " + lesson.credit, modifier = Modifier.padding(top = 6.dp), color = Pal.soft, fontSize = 13.sp)
            }
        }
        Spacer(Modifier.height(16.dp))
        // The review button needs the kind to be exactly "lesson" and the store to report a review
        // as due. It passes true as the third Dest.Quiz argument, which the practice button below
        // leaves out.
        if (lesson.kind == "lesson" && store.reviewDue(kid, id)) {
            BigButton("Révision rapide \uD83D\uDD01  6 questions", Modifier.fillMaxWidth(), Pal.logic, onClick = { go(Dest.Quiz(kid, id, true)) })
            Spacer(Modifier.height(10.dp))
        }
        // The label gains "encore" once the child has any stars for this lesson.
        BigButton(if (store.stars(kid, id) > 0) "Je m'entraîne encore \uD83D\uDCAA" else "Je m'entraîne \uD83D\uDCAA", Modifier.fillMaxWidth(), onClick = { go(Dest.Quiz(kid, id)) })

        // The local copy lets the null check below also cover the use of reader inside the click
        // lambdas.
        val voix = reader
        if (voix != null && (lesson.intro.isNotBlank() || lesson.blocks.isNotEmpty())) {
            Spacer(Modifier.height(10.dp))
            OutlinedButton(onClick = {
                if (reading.value) { voix.second(); reading.value = false }
                else {
                    // Example: title "Les fractions", blank intro and one block with no title and
                    // text "Un demi" gives "Les fractions. Un demi". Blank parts are dropped, so
                    // no empty sentence is spoken.
                    voix.first((listOf(lesson.title, lesson.intro) + lesson.blocks.flatMap { listOfNotNull(it.title, it.text) }).filter { it.isNotBlank() }.joinToString(". "))
                    reading.value = true
                }
            }, modifier = Modifier.fillMaxWidth().heightIn(min = 52.dp), shape = RoundedCornerShape(18.dp)) {
                ReadAloudLabel(reading)
            }
        }
        if (askShown) {
            Spacer(Modifier.height(10.dp))
            OutlinedButton(
                onClick = { if (reading.value) { voix?.second?.invoke(); reading.value = false }; asking.value = true },
                modifier = Modifier.fillMaxWidth().heightIn(min = 52.dp).testTag("ask-open"),
                shape = RoundedCornerShape(18.dp),
            ) { AskBox { } }
        }
        // The record row appears only once stars are above zero, and StarRow gets that same count.
        if (store.stars(kid, id) > 0) Row(Modifier.padding(top = 8.dp), verticalAlignment = Alignment.CenterVertically) { Text("Ton record : ", color = Pal.soft); StarRow(store.stars(kid, id)) } }
    }
}

/** Libellé du bouton « Je pose ma question », suivi de ce que l'appelant y ajoute. */
@Composable
fun RowScope.AskBox(more: @Composable RowScope.() -> Unit) {
    Text("🙋  Je pose ma question", fontSize = 17.sp, fontWeight = FontWeight.ExtraBold)
    // The caller's extra content follows the label in the same row; here it is empty.
    more()
}
