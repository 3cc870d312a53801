package fr.solnenor.ecole

import java.util.concurrent.ConcurrentHashMap
import kotlin.random.Random

/**
 * Le coach de français : entraîne sur les notions des leçons de français.
 *
 * Une notion (leçon portant des générateurs) peut apparaître sous plusieurs
 * FORMES : celles propres à ses générateurs, ou celles dérivées par [Reformule].
 */
object FrenchCoach {

    /** Nombre de questions d'une séance. */
    const val TOTAL = 10

    /** Une notion portant des générateurs (issue d'une leçon de français). */
    class Topic(val lesson: Lesson, val gens: List<String>) {
        val skill: String get() = "fr-${lesson.id}"
    }

    /** Une question prête : la famille [ask] (facultative) s'il y a ≥2 leçons voisines. */
    class Question(val topic: Topic, val act: Act, val ask: Raisonner.Ask? = null) {
        val form: String get() = act.form ?: "direct"
        val clue: String? get() = Raisonner.clueOf(act.prompt, act.explain)
    }

    /** Les notions de français travaillables de cet enfant, à son niveau. */
    fun topics(kid: Kid, store: Store, content: Content, all: Boolean = false): List<Topic> {
        val frLessons = content.lessonsFor(store.level(kid)).filter { it.subject == "francais" }
        fun one(l: Lesson): Topic? {
            val gens = l.activities.mapNotNull { a ->
                if (a.gen == null || a.type != "gen" || !Gen.known(a.gen) || a.gen.startsWith("voc")) null else a.gen
            }.distinct()
            return if (gens.isEmpty()) null else Topic(l, gens)
        }
        val list = frLessons.mapNotNull { one(it) }
        if (all) return list
        val school = store.school(kid)
        val studied = list.filter { store.stars(kid, it.lesson.id) > 0 || it.lesson.id in school }
        // With fewer than three studied lessons, every lesson at the level is offered, so a
        // session never cycles on one or two topics.
        return if (studied.size >= 3) studied else list
    }

    /** Toutes les règles des notions [topics], dédoublonnées, dans leur ordre. */
    fun rules(topics: List<Topic>, rnd: Random): List<String> =
        topics.flatMap { t -> t.gens.mapNotNull { g -> runCatching { Gen.make(g, rnd)?.explain }.getOrNull() } }.distinct()

    // Cache des FORMES par liste de générateurs : elles sont calculées avec
    // une graine fixe (7), donc toujours les mêmes pour une même liste.
    private val formCache = ConcurrentHashMap<String, List<String>>()

    /** Les FORMES ([Raisonner]) praticables pour une notion : celles de ses générateurs. */
    fun forms(t: Topic): List<String> = formCache.getOrPut(t.gens.joinToString()) {
        val rnd = Random(7)
        t.gens.flatMap { g ->
            val sp = Gen.specialForms(g)
            if (sp.isNotEmpty()) sp
            else (1..15).flatMap {
                runCatching { Gen.make(g, rnd) }.getOrNull()?.takeIf { a -> a.scored }?.let { a -> Reformule.forms(a) } ?: emptyList()
            }
        }.distinct()
    }

    /** Une question sur la notion [t] dans la FORME [form] — toujours notée.
     *  Les formes propres au générateur passent par lui ; les autres se
     *  dérivent de la question générique par [Reformule]. Repli sur la première
     *  forme propre, puis sur la phrase directe, toujours notées. */
    fun question(t: Topic, form: String, rules: List<String>, rnd: Random): Question? {
        repeat(10) {
            val g = t.gens[rnd.nextInt(t.gens.size)]
            val sp = Gen.specialForms(g)
            val a = if (sp.isNotEmpty()) {
                // A generator with its own forms only makes those. Any other form yields null and
                // another generator is tried.
                if (form in sp) runCatching { Gen.makeForm(g, form, rnd) }.getOrNull() else null
            } else {
                val g0 = runCatching { Gen.make(g, rnd) }.getOrNull()?.takeIf { it.scored }
                g0?.let { Reformule.apply(it, form, rules, rnd) }
            }
            // The skill is overwritten so results are recorded under the topic's "fr-" skill.
            if (a != null && a.scored) return Question(t, a.copy(notion = t.skill))
        }
        // repli : la première forme propre, sinon la phrase directe
        val g = t.gens[rnd.nextInt(t.gens.size)]
        val sp = Gen.specialForms(g)
        val a = sp.firstOrNull()?.let { runCatching { Gen.makeForm(g, it, rnd) }.getOrNull() }
            ?: runCatching { Gen.make(g, rnd) }.getOrNull()?.copy(form = "direct")
        return a?.takeIf { it.scored }?.let { Question(t, it.copy(notion = t.skill)) }
    }

    /** Une famille « à quelle leçon ça sert ? » prête : les leçons présentées (1 bonne
     *  + 2 voisines à piéger), mélangées, l'indice = la vraie leçon. Null si < 2 voisines. */
    fun askFor(q: Question, topics: List<Topic>, rnd: Random): Raisonner.Ask? {
        if (q.act.prompt.length < 60) return null // pas pour une question courte
        // Decoy lessons share no generator with the question's lesson, and at most two distinct
        // titles are kept.
        val neighbours = topics.filter { it.lesson.id != q.topic.lesson.id && it.gens.none { g -> g in q.topic.gens } }
            .map { it.lesson.title }.distinct().shuffled(rnd).take(2)
        if (neighbours.size < 2) return null
        val items = (neighbours + q.topic.lesson.title).shuffled(rnd)
        return Raisonner.Ask("Qu'est-ce qu'on te demande ? Quelle leçon t'aide à répondre ?", items, items.indexOf(q.topic.lesson.title),
            "Relis la question : que dois-tu trouver dans la phrase ?", "C'est « ${q.topic.lesson.title} ».")
    }

    /** Échantillon d'une leçon de français : sa compétence, son titre et jusqu'à
     *  trois questions de formes pas encore vues (toutes si toutes l'ont été). */
    fun sample(t: Topic, seen: Set<String>, rnd: Random = Random.Default): Raisonner.Sample {
        val rules = rules(listOf(t), rnd)
        val all = forms(t)
        val eligible = (all.filter { it !in seen }).ifEmpty { all }
        val fs = eligible.take(3)
        val skill = t.skill
        // question() can fall back to another form, so such results are dropped to keep each
        // sample line under the form it is labelled with.
        return Raisonner.Sample(skill, t.lesson.title, fs.mapNotNull { f ->
            question(t, f, rules, rnd)?.takeIf { it.form == f }?.let { f to it.act.prompt.replace("\n", " ") }
        })
    }

    /**
     * Une séance d'au plus [TOTAL] questions : pour chaque question, Raisonner
     * choisit la forme de la notion en tenant compte de la précédente.
     * Jamais deux questions identiques.
     */
    fun session(kid: Kid, store: Store, content: Content, rnd: Random = Random.Default): List<Question> {
        val topics = topics(kid, store, content)
        if (topics.isEmpty()) return emptyList()
        // Shuffled before the stable sort, so equal mastery, such as unplayed topics at 0.5, is
        // ordered randomly.
        val weak = topics.shuffled(rnd).sortedBy { t ->
            val ex = store.history(kid, t.skill)
            if (ex.isEmpty()) 0.5f else Coach.mastery(ex)
        }.take(4) // veille les notions les moins maîtrisées
        val out = ArrayList<Question>()
        val seen = HashSet<String>()
        val rules = rules(topics, rnd)
        val college = topics(kid, store, content, all = true) // d'où sont tirées les leçons voisines à discerner
        val lastForm = HashMap<String, String>()
        var tries = 0
        // Every loop, including duplicates and null questions, spends a try, so the session can
        // end below TOTAL.
        while (out.size < TOTAL && tries++ < 120) {
            // deux questions sur trois sur les notions les moins maîtrisées,
            // la troisième sur une notion prise au hasard
            val t = if (out.size % 3 == 2) topics[rnd.nextInt(topics.size)]
                    else weak[out.size % weak.size]
            val q = question(t, Raisonner.next(kid, store, t.skill, forms(t), lastForm[t.skill], rnd), rules, rnd) ?: continue
            // The same prompt with different choices or items counts as a new question.
            val key = q.act.prompt + q.act.choices + q.act.items
            if (seen.add(key)) {
                out.add(Question(t, q.act, askFor(q, college, rnd))); lastForm[t.skill] = q.form
            }
        }
        return out
    }
}
