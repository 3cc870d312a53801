package fr.solnenor.ecole

import android.content.Context

/**
 * Mission — le parcours du jour : coach, révision, reprise des erreurs, leçon et histoire.
 * Les étapes "done" sont marquées à l'usage ; la mission est close quand toutes le sont.
 */
object Mission {
    /**
     * Step ids are stored in the saved plan and the marked set, so changing these strings breaks
     * plans already saved.
     */
    const val COACH = "coach"
    const val REVIEW = "review"
    const val ERRORS = "errors"
    const val LESSON = "lesson"
    const val STORY = "story"
    const val REVIEW_QUESTIONS = 6

    data class Step(
        val id: String,
        val emoji: String,
        val title: String,
        val sub: String,
        val done: Boolean,
        val dest: Dest?,
    )

    /** Coach du jour selon un cycle de 4 jours (jour mod 4), différent pour les plus jeunes. */
    fun coachOf(day: Long, french: Boolean, young: Boolean = false): String =
        if (young) when ((day % 4).toInt()) {
            0 -> "pb"
            1 -> if (french) "fr" else "calcul"
            2 -> "pb"
            else -> "dictee"
        } else when ((day % 4).toInt()) {
            1 -> if (french) "fr" else "calcul"
            3 -> "dictee"
            else -> "calcul"
        }

    /**
     * Priority order: unstarted school lessons, then unstarted lessons from the second cap6 list,
     * then lessons of the kid's level.
     */
    fun nextLesson(kid: Kid, store: Store, content: Content): Lesson? {
        val studied = store.school(kid).mapNotNull { content.lesson(it) }
        studied.firstOrNull { store.stars(kid, it.id) == 0 }?.let { return it }
        // puis les leçons pas encore faites de la seconde liste de cap6
        store.cap6(kid)?.second?.mapNotNull { content.lesson(it) }
            ?.firstOrNull { store.stars(kid, it.id) == 0 }?.let { return it }
        val mine = content.lessonsFor(store.level(kid))
        // d'abord les leçons pas encore faites ; s'il n'en reste aucune,
        // celle travaillée il y a le plus longtemps.
        val unseen = mine.filter { store.stars(kid, it.id) == 0 }
        if (unseen.isEmpty()) {
            // With no unseen lessons, the oldest lessonAt wins. Null is returned only when the
            // level has no lessons at all.
            if (mine.isEmpty()) return null
            return mine.minBy { store.lessonAt(kid, it.id) }
        }
        // on alterne les matières selon le jour
        val subjects = unseen.map { it.subject }.distinct()
        // subjects is non-empty here because unseen is. With 3 subjects on day 10, index 10 % 3 =
        // 1 picks the second subject.
        val take = subjects[(store.dayNumber() % subjects.size).toInt()]
        return unseen.first { it.subject == take }
    }

    /** Leçons à réviser aujourd'hui : celles de l'école d'abord, puis par jour d'échéance. */
    fun due(kid: Kid, store: Store, content: Content): List<Lesson> {
        val sur = store.school(kid)
        val revision = (content.lessonsFor(store.level(kid)) + content.languagesFor(store.level(kid)))
            .filter { store.reviewDue(kid, it.id) }
        // false sorts before true, so school lessons come first, then earlier due days.
        return revision.sortedWith(compareBy({ it.id !in sur }, { store.dueDay(kid, it.id) }))
    }

    /** Leçons des évaluations actives, sans doublon, triées par jour d'éval puis par date de travail. */
    fun evalLessons(kid: Kid, store: Store, content: Content): List<Pair<Lesson, Eval>> {
        return store.activeEvals(kid)
            .flatMap { ev -> ev.lessons.mapNotNull { id -> content.lesson(id)?.let { it to ev } } }
            .distinctBy { it.first.id }
            .sortedWith(compareBy({ it.second.day }, { store.lessonAt(kid, it.first.id) }))
    }

    /** Libellé du jour d'une éval : aujourd'hui, demain ou dans n jours. */
    fun whenText(store: Store, day: Long): String {
        val d = day - store.dayNumber()
        return when (d) {
            0L -> "aujourd'hui"; 1L -> "demain"; else -> "dans $d jours"
        }
    }

    fun steps(ctx: Context, store: Store, kid: Kid): List<Step> {
        val content = Content.get(ctx)
        val today = store.dayNumber()
        val dueReview = due(kid, store, content)
        // An eval lesson still needs work if it was never started or was last worked before today.
        // lessonAt is scaled by 1000 before dayNumber converts it.
        val evalTodo = evalLessons(kid, store, content).firstOrNull { (l, _) ->
            store.stars(kid, l.id) == 0 || store.dayNumber(store.lessonAt(kid, l.id) * 1000) < today
        }
        // Plan du jour : composé une fois, puis figé.
        var ids = store.missionPlan(kid)
        // COACH, LESSON and STORY are always added, so a composed plan is never empty and is not
        // rebuilt later the same day.
        if (ids.isEmpty()) {
            ids = listOf(
                COACH,
                if (dueReview.isNotEmpty() || evalTodo != null) REVIEW else null,
                if (Redo.todo(ctx, store, kid).isNotEmpty()) ERRORS else null,
                LESSON,
                STORY,
            ).filterNotNull()
            store.setMissionPlan(kid, ids)
        }
        val marked = store.missionMarked(kid)
        val steps = ids.mapNotNull { id ->
            when (id) {
                REVIEW -> {
                    val first = evalTodo?.first ?: dueReview.firstOrNull()
                    // An eval lesson takes the slot ahead of due reviews. A never-started one
                    // opens the lesson sheet rather than the quiz.
                    if (evalTodo != null && store.stars(kid, evalTodo.first.id) == 0) {
                        // leçon d'éval jamais abordée : la fiche d'abord, le quiz ensuite
                        Step(id, "📅", "Pour l'évaluation", evalTodo.first.title, id in marked,
                            Dest.LessonView(kid, evalTodo.first.id))
                    } else Step(id, if (evalTodo != null) "📅" else "🔁",
                        "Pour l'évaluation".takeIf { evalTodo != null } ?: "Révision",
                        (evalTodo?.first ?: first)?.title ?: "Tout est revu",
                        id in marked || first == null,
                        (evalTodo?.first ?: first)?.let { Dest.Quiz(kid, it.id, true) })
                }
                STORY -> {
                    val s = nextStory(kid, store, Stories.all(ctx))
                    Step(id, "📖", "Histoire", s?.title.orEmpty(), id in marked,
                        s?.let { Dest.StoryView(kid, it.id) } ?: Dest.StoriesList(kid))
                }
                LESSON -> {
                    val nl = nextLesson(kid, store, content)
                    val school = nl != null && nl.id in store.school(kid)
                    Step(id, if (school) "🏫" else "📚",
                        if (school) "Leçon de l'école" else "Leçon",
                        nl?.title.orEmpty(), id in marked,
                        nl?.let { Dest.LessonView(kid, it.id) } ?: Dest.Lessons(kid))
                }
                COACH -> {
                    // On maths days this replaces coachOf's day-1 choice of fr or calcul.
                    if (store.hasMaths(kid) && store.dayNumber() % 4 == 1L) {
                        // un jour sur quatre, les maths à son rythme
                        Step(id, "🔢", "Mes maths", "${store.mathMinutes(kid)} min avec les nombres",
                            id in marked || store.mathDone(kid), Dest.Maths(kid))
                    } else when (coachOf(store.dayNumber(),
                        FrenchCoach.topics(kid, store, content, true).isNotEmpty(), kid.young)) {
                        "pb" -> Step(id, "🧩", "Problèmes", "4 problèmes pas à pas",
                            id in marked, Dest.Problems(kid))
                        "fr" -> Step(id, "✏️", "Français", "10 questions mélangées",
                            id in marked, Dest.CoachFr(kid))
                        "dictee" -> Step(id, "🎧", "Dictée", "5 phrases à écrire",
                            id in marked, Dest.Dictation(kid))
                        else -> Step(id, "🎯", "Calcul", "10 questions à ton rythme",
                            id in marked, Dest.Coach(kid))
                    }
                }
                // The plan was fixed earlier, so the error list may be empty by now. n == 0 then
                // counts as done.
                ERRORS -> {
                    val n = Redo.todo(ctx, store, kid).size
                    Step(id, "🩹", "Je reprends mes erreurs",
                        if (n == 0) "Tout est repris" else "$n question${if (n > 1) "s" else ""}",
                        id in marked || n == 0, Dest.Errors(kid))
                }
                else -> null
            }
        }
        return steps
    }

    /**
     * Vidéos à précharger : celles de la prochaine leçon, de la première leçon
     * d'évaluation et des leçons à réviser, sans doublon.
     */
    fun videosToPrefetch(ctx: Context, store: Store, kid: Kid): List<String> {
        val content = Content.get(ctx)
        return (listOfNotNull(nextLesson(kid, store, content)) +
            evalLessons(kid, store, content).take(1).map { it.first } +
            due(kid, store, content))
            .mapNotNull { it.videoId }.distinct()
    }

    /**
     * L'histoire à lire ensuite : une non lue de son niveau (ou sans niveau), sinon une autre non lue,
     * sinon une histoire choisie selon le jour.
     */
    fun nextStory(kid: Kid, store: Store, stories: List<Story>): Story? {
        val level = store.level(kid)
        val pool = stories.filter { it.kind == "lecture" }
        return pool.filter { store.stars(kid, "story-${it.id}") == 0 }.let { left ->
            left.firstOrNull { it.level.isEmpty() || it.level == level } ?: left.firstOrNull()
        } ?: pool.getOrNull((store.dayNumber() % pool.size.coerceAtLeast(1)).toInt())
    }

    /** Marque [step] fait ; la dernière étape coche la mission du jour. */
    fun mark(ctx: Context, store: Store, kid: Kid, step: String) {
        store.markMission(kid, step)
        // Steps are rebuilt, so review and errors that emptied themselves also count toward
        // completion.
        if (steps(ctx, store, kid).all { it.done }) store.completeMission(kid)
    }
}
