package fr.solnenor.ecole

import java.util.Random
import kotlin.math.min
import kotlin.math.roundToInt
import org.json.JSONException
import org.json.JSONObject

/**
 * Le stand de Lino. Une semaine sur deux en mode SALARIÉ
 * (prix et stock du boss), une en mode À SON COMPTE (prix et stock libres).
 */
object Stand {

    enum class Mode(val key: String, val label: String) {
        SALARIED("sal", "Salarié"),
        OWN("self", "À mon compte")
    }

    enum class Weather(val emoji: String, val label: String, val base: Int) {
        SUN("☀️", "Grand soleil", 14),
        CLOUDS("⛅", "Nuageux", 10),
        RAIN("🌧️", "Pluie", 6)
    }

    data class Product(
        val id: String,
        val emoji: String,
        val name: String,
        val unit: String,
        val units: String,
        val sun: Double,
        val rain: Double
    )

    /** Les six produits du stand. */
    val PRODUCTS = listOf(
        Product("jus", "🧃", "Jus de fruits", "jus", "jus", 1.3, 0.7),
        Product("bracelets", "📿", "Bracelets", "bracelet", "bracelets", 1.0, 1.0),
        Product("dessins", "🖼️", "Dessins", "dessin", "dessins", 1.0, 1.1),
        Product("crepes", "🥞", "Crêpes", "crêpe", "crêpes", 0.9, 1.3),
        Product("plantes", "🪴", "Plantes", "plante", "plantes", 1.1, 0.9),
        Product("glaces", "🍦", "Glaces", "glace", "glaces", 1.5, 0.5),
    )

    const val WAGE = 14 // pièces de paie fixe par jour en mode salarié
    val PRICES = listOf(2, 3, 4)
    val STOCKS = listOf(6, 10, 14)
    const val BOSS_PRICE = 3
    const val BOSS_STOCK = 10
    const val COINS_PER_STAR = 15
    const val MAX_STARS = 5
    const val UNIT_COST = 1 // chaque unité de stock coûte 1 pièce de marchandise

    fun product(id: String?) = PRODUCTS.find { it.id == id }

    /**
     * floorMod keeps weeks before zero alternating too. Even weeks are salaried.
     */
    fun mode(week: Long): Mode =
        if (Math.floorMod(week, 2L) == 0L) Mode.SALARIED else Mode.OWN

    fun weather(day: Long): Weather {
        // Seeding with the day makes the weather the same for everyone on a given day. Out of 10
        // draws, 4 give sun, 3 clouds and 3 rain.
        val n = Random(day * 7919 + 17).nextInt(10)
        return if (n < 4) Weather.SUN else if (n < 7) Weather.CLOUDS else Weather.RAIN
    }

    /**
     * Any price outside 2 to 4 gets the same factor as 4.
     */
    private fun priceFactor(price: Int) = when (price) {
        2 -> 1.3
        3 -> 1.0
        4 -> 0.7
        else -> 0.7
    }

    /** Clients du jour : déterministes pour un produit/prix/jour donnés. */
    fun clients(p: Product, w: Weather, price: Int, day: Long): Int {
        // The seed uses only the day and the product, not the price, so changing the price
        // rescales the same noise draw.
        val rnd = Random(day * 31 + p.id.hashCode())
        val wf = when (w) {
            Weather.SUN -> p.sun
            Weather.CLOUDS -> 1.0
            Weather.RAIN -> p.rain
        }
        // The noise stays in the range 0.85 to 1.15.
        val noise = 0.85 + rnd.nextDouble() * 0.3
        // For example, ice cream in sun at price 2 with noise 1.0 gives 14 × 1.5 × 1.3 = 27.3,
        // rounded to 27 clients.
        return (w.base * wf * priceFactor(price) * noise).roundToInt().coerceAtLeast(0)
    }

    data class Day(
        val mode: Mode,
        val weather: Weather,
        val price: Int,
        val stock: Int,
        val clients: Int,
        val sold: Int
    ) {
        val revenue get() = sold * price
        val cost get() = stock * UNIT_COST
        val profit get() = revenue - cost
        /**
         * A salaried day always pays the wage whatever the sales. On one's own account the profit
         * can be negative, for example stock 14 with 5 sold at 2 gives 10 − 14 = −4.
         */
        val coins get() = if (mode == Mode.SALARIED) WAGE else profit

        @Throws(JSONException::class)
        fun json(): JSONObject = JSONObject()
            .put("m", mode.key).put("me", weather.name).put("p", price)
            .put("s", stock).put("cl", clients).put("v", sold).put("c", coins)
    }

    fun simulate(p: Product, mode: Mode, day: Long, price: Int = 3, stock: Int = 10): Day {
        // In salaried mode the price and stock arguments are ignored in favour of the boss's
        // values.
        val pr = if (mode == Mode.SALARIED) BOSS_PRICE else price
        val st = if (mode == Mode.SALARIED) BOSS_STOCK else stock
        val w = weather(day)
        val c = clients(p, w, pr, day)
        // Sales are capped by the stock, so clients beyond it buy nothing.
        return Day(mode, w, pr, st, c, min(c, st))
    }

    fun starsFor(coins: Int): Int =
        if (coins <= 0) 0 else min(MAX_STARS, coins / COINS_PER_STAR)

    data class Week(val week: Long, val mode: Mode, val coins: Int, val days: Int)

    /** Les [last] dernières semaines, sans les semaines vides du début (la semaine courante reste toujours). */
    fun weeks(store: Store, kid: Kid, last: Int = 6): List<Week> {
        val current = store.weekIndex()
        val log = store.standLog(kid)
        val byWeek = log.groupBy { it.optLong("w") }
        val all = (current - last + 1..current).map { w ->
            val days = byWeek[w].orEmpty()
            Week(w, mode(w), days.sumOf { it.optInt("c") }, days.size)
        }
        // Only leading empty weeks are dropped. Empty weeks after the first active one stay.
        return all.dropWhile { it.days == 0 && it.week != current }
    }

    /** Doit-on demander ses goûts ? Seulement après avoir vendu dans les deux modes
     *  (semaines passées), et sans réponse cette semaine ni la précédente. */
    fun askPreference(store: Store, kid: Kid): Boolean {
        val current = store.weekIndex()
        // The current week never counts towards having tried a mode.
        val played = store.standLog(kid).map { it.optLong("w") }.filter { it < current }.toSet()
        // At least one past week of each parity must have been played.
        if (!Mode.values().all { m -> played.any { mode(it) == m } }) return false
        val last = store.standPrefs(kid).lastOrNull() ?: return true
        // The last stored answer is treated as the latest. An answer from this week or the
        // previous one stops the question.
        return last.optLong("w") < current - 1
    }

    val PREFS = listOf("sal" to "Salarié", "self" to "À mon compte", "both" to "Je ne sais pas encore")

    // ---------- Questions ----------

    data class Q(val text: String, val options: List<String>, val answer: Int, val explain: String)

    /** Trois réponses au plus, mélangées ; renvoie aussi l'index de la bonne. */
    private fun questionOpts(day: Day, correct: Int, first: Int, second: Int): Pair<List<String>, Int> {
        val set = linkedSetOf(correct)
        // Candidates are tried in order and duplicates are skipped. Since correct ± 2 always
        // differ from correct and from each other, the set always ends with three values.
        for (d in listOf(first, second, correct + 2, correct - 2, correct + 5)) if (set.size < 3) set.add(d)
        // The seed depends on the answer and the clients, so the same day shows the same order
        // each time.
        val ordered = set.toList().shuffled(Random(correct * 131L + day.clients))
        return ordered.map { "$it pièces" } to ordered.indexOf(correct)
    }

    /** Question de maths liée au résultat du stand. */
    fun question(hard: Boolean, p: Product, d: Day, daysWorked: Int): Q {
        if (d.mode == Mode.SALARIED) {
            return if (!hard) {
                // The number of days shown is kept between 1 and 5.
                val n = daysWorked.coerceIn(1, 5)
                val total = n * WAGE
                val (opts, ans) = questionOpts(d, total, total + WAGE, total - 4)
                Q(
                    "Lino te paie $WAGE pièces par jour. Tu as travaillé $n jour${if (n > 1) "s" else ""} " +
                        "cette semaine. Combien as-tu gagné en tout ?",
                    opts, ans,
                    if (n == 1) "Un jour, c'est $WAGE pièces."
                    else "${List(n) { WAGE }.joinToString(" + ")} = $total pièces."
                )
            } else {
                val ben = d.profit
                val (opts, ans) = questionOpts(d, ben, d.revenue, d.cost + d.revenue)
                Q(
                    "Le stand de Lino a vendu ${d.sold} ${p.units} à ${d.price} pièces et payé " +
                        "${d.cost} pièces de marchandise. Quel est le bénéfice de Lino ?",
                    opts, ans,
                    "${d.sold} × ${d.price} = ${d.revenue} pièces de vente, moins ${d.cost} pièces de " +
                        "marchandise : ${d.revenue} − ${d.cost} = $ben. Ta paie, elle, reste $WAGE pièces."
                )
            }
        }
        return if (!hard) {
            val rev = d.revenue
            val (opts, ans) = questionOpts(d, rev, rev + d.price, rev - d.price)
            Q(
                "Tu as vendu ${d.sold} ${if (d.sold > 1) p.units else p.unit} à ${d.price} pièces. " +
                    "Combien de pièces as-tu reçues ?",
                opts, ans,
                if (d.sold == 0) "Aucune vente : 0 pièce."
                else "On compte de ${d.price} en ${d.price}, ${d.sold} fois : " +
                    "${d.sold} × ${d.price} = $rev pièces."
            )
        } else {
            val ben = d.profit
            val (opts, ans) = questionOpts(d, ben, d.revenue, d.revenue + d.cost)
            Q(
                "Tu as reçu ${d.revenue} pièces de vente et payé ${d.cost} pièces de marchandise. " +
                    "Quel est ton bénéfice ?",
                opts, ans,
                "Bénéfice = vente − marchandise : ${d.revenue} − ${d.cost} = $ben pièces." +
                    if (ben < 0) " C'est une perte : tu as payé plus que tu n'as vendu." else ""
            )
        }
    }

    /** Petits faits vrais sur le travail, selon le niveau. */
    const val FACT_EASY =
        "En France, sur 10 personnes qui travaillent, environ 9 sont salariées " +
            "et environ 1 travaille à son compte. (Insee, fin 2024)"

    val FACTS_HARD = listOf(
        "Fin 2024, en France, 27 145 000 personnes avaient un emploi salarié " +
            "et 3 598 000 un emploi non salarié, à leur compte. (Insee)",
        "Ce que gagnent les personnes à leur compte change beaucoup d'un " +
            "métier à l'autre : en 2022, de 1 910 € par mois en moyenne dans " +
            "les services aux particuliers à 5 770 € dans la santé. (Insee, " +
            "hors micro-entrepreneurs)"
    )
}
