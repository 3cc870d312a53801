package fr.solnenor.ecole

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject
import kotlin.random.Random

/**
 * Les « Sons » : des jeux d'écoute lus depuis assets/sons.json, chacun en
 * plusieurs niveaux :
 *  - entendre
 *  - placer
 *  - syllabes
 *  - intrus
 *
 * Chaque partie pioche [ROUNDS] items au hasard dans le pool du niveau. Les
 * audios sont des fichiers prérendus dans assets/sons_audio.
 *
 * Par enfant : [Store.sonsOn].
 */
object Sons {

    class Word(val word: String, val pic: String, val say: String)

    /** Un item du pool. `words` non vide = intrus, avec `wrong` comme phrase
     *  d'erreur ; sinon (`word`, `pic`, `say`) = le mot, avec `why` comme
     *  phrase d'explication. */
    class Item(
        val word: String, val pic: String, val say: String, val why: String,
        val yes: Boolean, val slots: Int, val pos: Int, val n: Int,
        val words: List<Word>, val odd: Int, val wrong: String,
    )

    class Level(val level: Int, val intro: String, val items: List<Item>)
    class Game(val id: String, val emoji: String, val levels: List<Level>)
    class Data(
        val games: List<Game>, val bravo: List<String>,
        val fin: String, val deja: String,
    )

    /** Items par partie, tirés dans le pool. */
    const val ROUNDS = 6

    /** Étoiles par niveau réussi. */
    const val STARS = 2

    /**
     * Volatile so that a Data set by one thread is seen whole by the others.
     */
    @Volatile private var cached: Data? = null

    /** Le dossier des audios dans assets/. */
    const val DIR = "sons_audio"

    val IDS = listOf("entendre", "placer", "syllabes", "intrus")

    fun data(ctx: Context): Data {
        // Fast path without the lock; the lock below only runs while nothing is cached yet.
        cached?.let { return it }
        synchronized(this) {
            // Checked again under the lock so that two first callers parse the file only once.
            cached?.let { return it }
            val json = ctx.assets.open("sons.json").bufferedReader().use { it.readText() }
            val d = parse(json)
            cached = d
            return d
        }
    }

    // Lit sons.json ; un fichier mal formé lève une exception.
    fun parse(s: String): Data {
        val root = JSONObject(s)

        // A missing "words" array gives an empty list, which marks the item as not intrus.
        fun words(a: JSONArray?): List<Word> =
            if (a == null) emptyList()
            else (0 until a.length()).map { i ->
                val w = a.getJSONObject(i)
                Word(w.getString("word"), w.getString("pic"), w.getString("say"))
            }

        val games = root.getJSONArray("games").let { ga ->
            (0 until ga.length()).map { gi ->
                val g = ga.getJSONObject(gi)
                Game(
                    g.getString("id"), g.getString("emoji"),
                    g.getJSONArray("levels").let { la ->
                        (0 until la.length()).map { li ->
                            val l = la.getJSONObject(li)
                            Level(
                                l.getInt("level"), l.getString("intro"),
                                l.getJSONArray("items").let { ia ->
                                    (0 until ia.length()).map { ii ->
                                        val o = ia.getJSONObject(ii)
                                        // Missing keys get defaults: empty strings, yes false, pos
                                        // and n 0, slots 2, odd -1.
                                        Item(
                                            o.optString("word"), o.optString("pic"),
                                            o.optString("say"), o.optString("why"),
                                            o.optBoolean("yes"), o.optInt("slots", 2),
                                            o.optInt("pos"), o.optInt("n"), words(o.optJSONArray("words")),
                                            o.optInt("odd", -1), o.optString("wrong"),
                                        )
                                    }
                                },
                            )
                        }
                    },
                )
            }
        }
        val bravo = root.getJSONArray("bravo").let { ba ->
            (0 until ba.length()).map { ba.getString(it) }
        }
        return Data(
            games, bravo,
            root.getString("fin"), root.getString("deja"),
        )
    }

    /**
     * first throws if no game or level matches, so ids must exist in sons.json.
     */
    fun game(ctx: Context, id: String) = data(ctx).games.first { it.id == id }
    fun level(ctx: Context, id: String, level: Int) = game(ctx, id).levels.first { it.level == level }

    /** L'id d'un niveau : sons-<jeu>-<niveau>. */
    fun gameId(id: String, level: Int) = "sons-$id-$level"

    /**
     * The order follows IDS, not the order of games in the JSON.
     */
    fun enabled(store: Store, kid: Kid): List<String> =
        IDS.filter { store.sonsOn(kid, it) }

    // Tout ce qu'un audio peut dire, dédupliqué.
    fun allTexts(d: Data): Set<String> = buildSet {
        for (g in d.games) for (l in g.levels) {
            add(l.intro)
            // Intrus items speak their words and the wrong sentence; the others speak say and why.
            for (it in l.items) if (it.words.isNotEmpty()) {
                it.words.forEach { w -> add(w.say) }; add(it.wrong)
            } else { add(it.say); add(it.why) }
        }
        addAll(d.bravo); add(d.fin); add(d.deja)
    }

    /** Le tirage d'une partie : [ROUNDS] items du niveau, au hasard. Le
     *  paramètre rend le tirage testable sous graine. */
    fun rounds(l: Level, rnd: Random = Random.Default): List<Item> =
        l.items.shuffled(rnd).take(ROUNDS)
}
