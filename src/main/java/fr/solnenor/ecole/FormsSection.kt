/*
 * Gathers notion-to-label pairs for the forms screen and passes them to FormsParentBox. Skills and
 * reading types form a fixed head that is passed through unchanged. Topic, lesson, language-lesson
 * and isle notions are joined and cut down to one pair per notion id, and the first occurrence
 * wins. Both kinds of lessons are chosen by the kid's stored level.
 */
package fr.solnenor.ecole

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

/** Les fiches par notion : compétences et lectures, puis les notions des
 *  leçons, des langues et des îles (chaque notion une seule fois). */
internal class FormsSection(
    private val kid: Kid,
    private val store: Store,
    private val content: Content
) {
    @Composable
    operator fun invoke(scope: ColumnScope) {
        val skillPairs = Coach.skills(kid).map { s -> s.id to s.name }
        val storyTypes = StoryForms.TYPES
        val storyPairs = mutableListOf<Pair<String, String>>()
        for (type in storyTypes) {
            // getValue throws if a type listed in TYPES has no entry in NAME.
            val pair = StoryForms.notion(type) to "Lecture : ${StoryForms.NAME.getValue(type)}"
            storyPairs.add(pair)
        }
        val fixedPairs = skillPairs + storyPairs
        val topics = FrenchCoach.topics(kid, store, content, true)
        val topicPairs = mutableListOf<Pair<String, String>>()
        for (t in topics) {
            topicPairs.add(t.skill to t.lesson.title)
        }
        val lessons = content.lessonsFor(store.level(kid))
        val lessonPairs = mutableListOf<Pair<String, String>>()
        for (lesson in lessons) {
            val notions = LessonForms.notions(lesson)
            val notionPairs = mutableListOf<Pair<String, String>>()
            for (s in notions) {
                notionPairs.add(s to lesson.title)
            }
            lessonPairs.addAll(notionPairs)
        }
        val lessonNotions = topicPairs + lessonPairs
        val languages = content.languagesFor(store.level(kid))
        val languagePairs = mutableListOf<Pair<String, String>>()
        for (lesson in languages) {
            val notions = LessonForms.notions(lesson)
            val notionPairs = mutableListOf<Pair<String, String>>()
            for (s in notions) {
                // Any subject other than "anglais" gets the Portuguese prefix.
                val prefix = if (lesson.subject == "anglais") "Anglais : " else "Portugais : "
                notionPairs.add(s to prefix + lesson.title)
            }
            languagePairs.addAll(notionPairs)
        }
        val isles = Port.hard(store, kid)
        val isleForms = IslesForms.notions(isles)
        // distinctBy keeps the first pair for each id, so the order of concatenation sets
        // priority: if a notion appears both as a topic and in a lesson, the topic's lesson title
        // is the label kept.
        val extraPairs = (lessonNotions + languagePairs + isleForms).distinctBy { it.first }
        FormsParentBox(kid, fixedPairs + extraPairs)
    }
}
