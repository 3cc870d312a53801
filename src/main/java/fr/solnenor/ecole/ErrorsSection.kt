/*
 * Shows a child's errors as at most eight lesson groups, biggest first, each with a readable name,
 * an error count and its last three errors. Names come from a fixed label, a coach skill or a
 * content lesson title, and fall back to the raw key.
 */
package fr.solnenor.ecole

import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

class ErrorsSection(
    private val errs: List<ErrorRec>,
    private val kid: Kid,
    private val content: Content,
) {


    @androidx.compose.runtime.Composable
    fun androidx.compose.foundation.layout.ColumnScope.Body() {
        if (errs.isEmpty()) androidx.compose.material3.Text(
            "Aucune erreur pour l'instant.",
            color = Pal.soft
        )
        val groups = errs.groupBy { it.lesson }.entries.sortedWith(ErrorGroupComparator()).take(8)
        for ((lesson, list) in groups) {
            val name = when {
                lesson == "dictee" -> "Dictée"
                // For example, "coach-x" is matched against the skill whose id is "x".
                lesson.startsWith("coach-") -> Coach.skills(kid)
                    .firstOrNull { it.id == lesson.removePrefix("coach-") }?.name ?: lesson
                else -> content.lesson(lesson)?.title ?: lesson
            }
            androidx.compose.material3.Text(
                "$name · ${list.size} erreur${if (list.size > 1) "s" else ""}",
                fontWeight = FontWeight.Bold
            )
            // The final three entries of the group appear with the last one first.
            for (e in list.takeLast(3).reversed()) {
                androidx.compose.material3.Text(
                    "• " + e.prompt + "\n   a répondu « " + e.given + " », attendu « " + e.expected + " »",
                    fontSize = 15.sp,
                )
            }
        }
    }
}
