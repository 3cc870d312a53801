/*
 * Tracks a child's progress through the block-game courses and builds the quiz shown during a run.
 * Progress and daily payouts live in Store: finish raises the highest finished course and pays
 * stars only while today's count of distinct paid courses stays under the cap. questions draws
 * choice activities from the child's lessons and interleaves them by lesson, unless testQuestions
 * overrides it.
 */
package fr.solnenor.ecole

import android.content.Context
import kotlin.random.Random

/**
 * Les courses du jeu de blocs : progression, récompenses du jour et questions posées pendant la course.
 */
object Blocs {
    const val ID = "blocs"
    const val OLD_COURSES = 5
    /**
     * Derived from NAMES, so appending a name adds a course; with the list below that is 50.
     */
    val COURSES: Int get() = NAMES.size

    /** Noms des courses, dans l'ordre. */
    val NAMES = listOf(
        "Les premiers sauts",
        "Le bac des nuages",
        "L'ascenseur des falaises",
        "Le pont des glaces",
        "La grande traversée",
        "Le sentier des dunes",
        "Les marches de pierre",
        "La rivière aux bacs",
        "La tour des ascenseurs",
        "Le lac gelé",
        "La forêt suspendue",
        "Les îles du ciel",
        "Le grand canyon",
        "La montagne de glace",
        "Le chemin des champions",
        "Le pont des pirates",
        "Les marches du volcan",
        "La baie des radeaux",
        "Le jardin perché",
        "Les rochers glissants",
        "Le sentier des chèvres",
        "La cascade gelée",
        "Les planches du port",
        "Le labyrinthe des îlots",
        "La tour du phare",
        "Le désert des mirages",
        "Les escaliers du temple",
        "La passerelle des singes",
        "Le glacier bleu",
        "La mine aux wagonnets",
        "Le fil du funambule",
        "Les îlots en zigzag",
        "La grotte aux cristaux",
        "Le marais des nénuphars",
        "Le col des aigles",
        "La route des arcs-en-ciel",
        "Les terrasses fleuries",
        "Le grand escalier",
        "La forteresse de sable",
        "Le pic enneigé",
        "Le pont de cordes",
        "La crête des vents",
        "Le chemin des étoiles",
        "Le dédale de pierre",
        "Les îles flottantes",
        "La montagne des géants",
        "Le canyon du dragon",
        "La tempête de neige",
        "Le sommet du ciel",
        "Le parcours des légendes",
    )

    const val STARS = 3
    /** Nombre de courses différentes récompensées par jour ; au-delà, une nouvelle course ne rapporte rien. */
    const val PAID_PER_DAY = 5

    fun done(store: Store, kid: Kid): Int = store.blocsDone(kid)
    /**
     * Course n is playable when it exists and is at most one past the highest finished; with done
     * = 3, courses 1 to 4 are open.
     */
    fun isOpen(store: Store, kid: Kid, n: Int): Boolean = n in 1..COURSES && n <= done(store, kid) + 1

    fun finish(store: Store, kid: Kid, n: Int): Int {
        if (n > done(store, kid)) store.setBlocsDone(kid, n)
        // A course already counted as done today skips the cap check; otherwise, if five distinct
        // courses already count today, a new one returns 0 without calling earnGame.
        if (!store.gameDoneToday(kid, "blocs-$n")) {
            val paidToday = (1..COURSES).count { store.gameDoneToday(kid, "blocs-$it") }
            if (paidToday >= PAID_PER_DAY) return 0
        }
        return store.earnGame(kid, "blocs-$n", STARS, icons = true)
    }

    data class Question(
        val prompt: String,
        val choices: List<String>,
        val answer: Int,
        val explain: String,
        val lessonId: String,
        val lessonTitle: String,
    )

    /**
     * When set, questions returns this list unchanged and skips generation.
     */
    var testQuestions: List<Question>? = null

    var drawGl = true

    var lastGame: BlocsGame? = null

    /** Jusqu'à trois questions à choix par leçon, entrelacées leçon par leçon. */
    fun questions(store: Store, kid: Kid, ctx: Context, rnd: Random = Random.Default): List<Question> {
        testQuestions?.let { return it }
        // Lessons in anglais or portugais are dropped; only if nothing remains does it fall back
        // to every lesson of the child's level, unfiltered.
        val pool = Match.pool(store, kid, ctx).filter { it.subject != "anglais" && it.subject != "portugais" }.ifEmpty {
            Content.get(ctx).lessonsFor(store.level(kid))
        }
        val sets = pool.shuffled(rnd).map { lesson ->
            Gen.expand(lesson.activities, rnd, kid.young)
                .filter {
                    // Keeps choice activities with 2 to 4 choices, a valid answer index, no say or
                    // visual value and a prompt of at most 180 characters.
                    it.type == "choice" && it.choices.size in 2..4 && it.answer in it.choices.indices &&
                        it.say == null && it.visual == null && it.prompt.length <= 180
                }
                .shuffled(rnd).take(3).map { activity ->
                    val answer = activity.choices[activity.answer]
                    // A blank or missing explanation is replaced by a sentence quoting the right
                    // choice.
                    Question(activity.prompt, activity.choices, activity.answer,
                        activity.explain?.takeIf { it.isNotBlank() } ?: "La bonne réponse est « $answer ».",
                        lesson.id, lesson.title)
                }
        }.filter { it.isNotEmpty() }
        // Round-robin by lesson: lessons with 3, 1 and 2 questions give A1, B1, C1, A2, C2, A3.
        return buildList {
            for (round in 0 until 3) {
                for (set in sets) if (set.size > round) add(set[round])
            }
        }
    }

    /**
     * Runs the full generation with a fixed seed just to test for emptiness.
     */
    fun hasQuestions(store: Store, kid: Kid, ctx: Context): Boolean =
        questions(store, kid, ctx, Random(1)).isNotEmpty()
}
