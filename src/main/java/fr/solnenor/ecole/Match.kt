package fr.solnenor.ecole

import android.content.Context
import kotlin.random.Random

// ========================= Le Match ============================

/** Le Match : des questions tirées des activités des leçons déjà réussies, mélangées. */
object Match {
    const val QUESTIONS = 10   // nombre de questions
    const val TILES = 12

    var testQuestions: List<Pair<Lesson, Act>>? = null

    /** Le pool de leçons :
     *  - ≥3 leçons réussies ces 7 derniers jours : celles-là
     *  - sinon ≥3 leçons réussies : celles de la semaine puis les plus récentes, au plus TILES
     *  - sinon : les réussies + les 6 premières leçons du niveau */
    fun pool(store: Store, kid: Kid, ctx: Context): List<Lesson> {
        val content = Content.get(ctx)
        val exploree = content.lessonsFor(store.level(kid)) + content.languagesFor(store.level(kid))
        // now() is divided by 1000, so lessonAt is compared in seconds.
        val lundi = (store.now() / 1000) - 7 * 86400   // les 7 derniers jours
        val vuSemaine = exploree.filter { store.stars(kid, it.id) > 0 && store.lessonAt(kid, it.id) >= lundi }
        val vu = exploree.filter { store.stars(kid, it.id) > 0 }
        return when {
            vuSemaine.size >= 3 -> vuSemaine
            // This week's lessons come first, and distinct drops their second copy.
            vu.size >= 3 -> (vuSemaine + vu.sortedByDescending { store.lessonAt(kid, it.id) })
                .distinct().take(TILES)
            else -> (vu + content.lessonsFor(store.level(kid)).take(6)).distinct()
        }
    }

    fun questions(store: Store, kid: Kid, ctx: Context, rnd: Random = Random): List<Pair<Lesson, Act>> {
        val p = pool(store, kid, ctx)
        // Chaque leçon fournit au plus s activités choice/input sans son (ni say ni visuel "listen") :
        // s = max(3, ceil(QUESTIONS / taille du pool)).
        val s = maxOf(3, (p.size + 9) / p.size.coerceAtLeast(1))
        val tours = p.shuffled(rnd).map { les ->
            val ok = Gen.expand(les.activities, rnd, kid.young)
                .filter { (it.type == "choice" || it.type == "input") && it.say == null &&
                    it.visual?.startsWith("listen") != true }
            les to ok.shuffled(rnd).take(s)
        }.filter { it.second.isNotEmpty() }
        val bandes = mutableListOf<Pair<Lesson, Act>>()
        var r = 0
        while (bandes.size < QUESTIONS && tours.isNotEmpty()) {
            // Tourniquet : la r-ième activité de chaque leçon, jusqu'à QUESTIONS ou épuisement.
            if (tours.none { it.second.size > r }) break
            // For lists of sizes 2, 1 and 4, this gives L1, L2, L3, L1, L3, L3, L3, which is only
            // 7 questions.
            for ((les, ok) in tours) if (bandes.size < QUESTIONS && ok.size > r) bandes += les to ok[r]
            r++
        }
        return bandes
    }
}
