/*
 * Shows one subject heading with its emoji and name, then the earned cards over the total lessons
 * in the list. A missing subject entry falls back to a default emoji and the raw subject key.
 */
package fr.solnenor.ecole

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun SubjectHeader(content: Content, subj: String, list: List<Lesson>,
                           tiers: Map<String, Int>) {
    val info = content.subjects[subj]
    // A lesson counts as done only when its tier is positive; tiers 0, 2 and missing give "1 / 3".
    val done = list.count { (tiers[it.id] ?: 0) > 0 }
    Text(
        "${info?.emoji ?: "\uD83D\uDCD8"} ${info?.name ?: subj} · $done / ${list.size}",
        fontSize = 20.sp, fontWeight = FontWeight.Black, color = Pal.ink,
        modifier = Modifier.padding(top = 8.dp),
    )
}
