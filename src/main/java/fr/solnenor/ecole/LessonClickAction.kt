/*
 * Click handler: invoking it sets openState to the lesson, then saves fresh without the lesson's
 * id for this kid.
 */
package fr.solnenor.ecole

import androidx.compose.runtime.MutableState

class LessonClickAction(
    private val lesson: Lesson,
    private val fresh: Set<String>,
    private val store: Store,
    private val kid: Kid,
    private val openState: MutableState<Lesson?>,
) : Function0<Unit> {
    override fun invoke() {
        openState.value = lesson
        // Une carte ouverte n'est plus signalée comme nouvelle.
        if (lesson.id in fresh) {
            store.setCardsNew(kid, fresh - lesson.id)
        }
    }
}
