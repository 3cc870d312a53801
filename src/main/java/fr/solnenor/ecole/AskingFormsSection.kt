package fr.solnenor.ecole

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

class AskingFormsSection(
  private val kid: Kid,
  private val store: Store,
  private val content: Content,
) : @Composable (ColumnScope) -> Unit {
  @Composable override fun invoke(scope: ColumnScope) {
        // Compétences et lectures d'abord, puis les notions des leçons sans doublon de clé
        // Each pair maps a notion key to its label for the parent.
        val mainForms = Coach.skills(kid).map { it.id to it.name } +
          StoryForms.TYPES.map {
            StoryForms.notion(it) to
              ("Lecture : " + StoryForms.NAME.getValue(it))
          }
        val lessonForms = (FrenchCoach.topics(kid, store, content, true)
            .map { it.skill to it.lesson.title } +
          content.lessonsFor(store.level(kid)).flatMap { l ->
            LessonForms.notions(l).map { it to l.title } } +
          content.languagesFor(store.level(kid)).flatMap { l ->
            LessonForms.notions(l).map {
              // Any subject other than "anglais" is labelled as Portuguese.
              it to ((if (l.subject == "anglais") "Anglais : " else "Portugais : ") + l.title) } } +
          IslesForms.notions(Port.hard(store, kid))
          ).distinctBy { it.first }
        FormsParentBox(kid, mainForms + lessonForms)
  }
}
