package fr.solnenor.ecole

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

class ParentSection22(
  private val kid: Kid,
  private val store: Store,
  private val content: Content,
) : @Composable (ColumnScope) -> Unit {
  @Composable override fun invoke(scope: ColumnScope) {
        // Compétences et lectures d'abord, puis les notions des leçons sans doublon de clé
        val coach = fr.solnenor.ecole.Coach
        // Each pair maps a notion key to its label for the parent.
        val mainForms = coach.skills(kid).map { it.id to it.name } +
          fr.solnenor.ecole.StoryForms.TYPES.map {
            fr.solnenor.ecole.StoryForms.notion(it) to
              ("Lecture : " + fr.solnenor.ecole.StoryForms.NAME.getValue(it))
          }
        val lessonForms = (fr.solnenor.ecole.FrenchCoach.topics(kid, store, content, true)
            .map { it.skill to it.lesson.title } +
          content.lessonsFor(store.level(kid)).flatMap { l ->
            fr.solnenor.ecole.LessonForms.notions(l).map { it to l.title } } +
          content.languagesFor(store.level(kid)).flatMap { l ->
            fr.solnenor.ecole.LessonForms.notions(l).map {
              // Any subject other than "anglais" is labelled as Portuguese.
              it to ((if (l.subject == "anglais") "Anglais : " else "Portugais : ") + l.title) } } +
          fr.solnenor.ecole.IslesForms.notions(fr.solnenor.ecole.Port.hard(store, kid))
          ).distinctBy { it.first }
        fr.solnenor.ecole.FormsParentBox(kid, mainForms + lessonForms)
  }
}
