package fr.solnenor.ecole

import kotlin.random.Random

/**
 * Le mini-test mixé du CM2 (cap6).
 *
 * L'application prend les leçons du cap qui portent au moins un générateur connu, puis pose
 * [PER_TOPIC] rounds par leçon : la forme canonique au round 1, une autre forme ensuite.
 */
object Cap6 {

    /** Les leçons du cap, dans l'ordre du verdict. */
    val IDS = listOf(
        "cm2-grands-nombres", "cm2-fractions-sens", "cm2-decimaux-comparer",
        "cm2-addition-decimaux", "cm2-division-posee", "cm2-proportionnalite-problemes",
        "cm2-longueurs", "cm2-accord-sujet-verbe", "cm2-participe-passe",
        "cm2-homophones-revision", "cm2-passe-compose", "cm2-futur"
    )
    /**
     * Round count per lesson; verdict asks for up to two distinct forms, so one round would fail
     * every lesson offering several forms.
     */
    const val PER_TOPIC = 2

    /** Les leçons du cap qui ont au moins un générateur connu, dans l'ordre de [IDS]. */
    fun topics(content: Content): List<FrenchCoach.Topic> {
        return IDS.mapNotNull { id ->
            val l = content.lesson(id) ?: return@mapNotNull null
            // Only activities of type "gen" with a known generator count, duplicates removed; a
            // lesson with none is left out.
            val gens = l.activities
                .mapNotNull { a -> a.gen?.takeIf { a.type == "gen" && Gen.known(it) } }
                .distinct()
                .ifEmpty { return@mapNotNull null }
            FrenchCoach.Topic(l, gens)
        }
    }

    /** Les questions de l'examen : [PER_TOPIC] rounds par leçon. Round 1, énoncé strictement canonique. */
    fun session(content: Content, rnd: Random = Random.Default): List<FrenchCoach.Question> {
        val out = mutableListOf<FrenchCoach.Question>()
        val topics = topics(content)
        val rules = FrenchCoach.rules(topics, rnd)
        for (rep in 0 until PER_TOPIC) {
            for (t in topics) {
                val forms = FrenchCoach.forms(t)
                val canonical = forms.first()
                // Form of this topic's earlier question, so later rounds prefer another form; with
                // a single form the filter falls back to all forms.
                val used = out.firstOrNull { it.topic === t }?.form
                // Jusqu'à 10 essais pour obtenir une question qui n'a pas encore été posée.
                for (i in 0 until 10) {
                    val form = if (rep == 0) canonical
                    else forms.filter { it != used }.ifEmpty { forms }.let { it[rnd.nextInt(it.size)] }
                    // A null question or a repeat triggers another try; after ten failures the
                    // topic gets no question this round.
                    val q = FrenchCoach.question(t, form, rules, rnd) ?: continue
                    // Repeats are checked against the whole exam, by prompt and choices together.
                    if (out.any { it.act.prompt == q.act.prompt && it.act.choices == q.act.choices }) continue
                    out += q
                    break
                }
            }
        }
        return out
    }

    /** Le verdict de l'examen : les leçons acquises (toutes les réponses justes, avec assez
        de formes distinctes), puis celles à retravailler, dans l'ordre de [IDS]. */
    fun verdict(questions: List<FrenchCoach.Question>, answers: List<Boolean>): Pair<List<String>, List<String>> {
        val byLesson = questions.indices.groupBy { questions[it].topic.lesson.id }
        // A missing answer counts as wrong. A lesson offering one form passes with one distinct
        // form; otherwise two are needed.
        val passed = byLesson.filter { (_, idx) ->
            idx.all { answers.getOrElse(it) { false } } &&
                idx.map { questions[it].form }.distinct().size >=
                minOf(2, FrenchCoach.forms(questions[idx.first()].topic).size)
        }.keys
        // Lessons not in IDS are dropped and the order follows IDS.
        val asked = IDS.filter { it in byLesson }
        return asked.filter { it in passed } to asked.filter { it !in passed }
    }
}
