/*
 * Adds one knowledge card to a lazy grid for each lesson, with that lesson's tier, subject emoji
 * and new flag. Each card also gets a click action that opens the lesson through the shared
 * openState.
 */
package fr.solnenor.ecole

import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag

internal fun LazyGridScope.lessonCardItems(
    lessons: List<Lesson>,
    tiers: Map<String, Int>,
    content: Content,
    fresh: Set<String>,
    store: Store,
    kid: Kid,
    openState: MutableState<Lesson?>
) {
    items(lessons) { lesson ->
        val tier = tiers[lesson.id] ?: 0
        val emoji = content.subjects[lesson.subject]?.emoji ?: "\uD83D\uDCD8"
        val isNew = lesson.id in fresh
        val testTagModifier = Modifier.testTag("card-" + lesson.id)
        // Rebuilt only when lesson, fresh, store or kid changes; openState is not a key, so the
        // first one passed stays in use.
        val value = remember(lesson, fresh, store, kid) {
            LessonClickAction(lesson, fresh, store, kid, openState)
        }
        KnowledgeCard(lesson, tier, emoji, isNew, testTagModifier, value)
    }
}
