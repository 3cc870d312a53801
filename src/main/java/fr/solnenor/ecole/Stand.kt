/*
 * Runs a market-stand mini-game in which each calendar day one simulated sales day can be played
 * and saved per kid, and summarises past weeks for the kid and the parents. The `Stand` object
 * holds the rules and is pure apart from reading `Store`: weekly mode parity, weather and client
 * counts seeded from the day number, the `Day` record and its JSON, weekly totals, the preference
 * prompt and the math questions. `StandScreen` reads `store.version` to recompose, then shows
 * either `StandChoice` or `StandToday`. In `StandToday`, `simulate` produces a `Day` that lives
 * only in local state until a question is answered and "Fin de la journée" passes `Day.json()`
 * plus an "ok" flag to `saveStandDay`. `weeks`, `DayResult`, `WeekBars` and `StandParentLines` all
 * read the saved log back through the short JSON keys.
 */
package fr.solnenor.ecole

import java.util.Random
import kotlin.math.min
import kotlin.math.roundToInt
import org.json.JSONException
import org.json.JSONObject
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.abs
import kotlin.math.max

/**
 * Le stand de Lino. Une semaine sur deux en mode SALARIÉ
 * (prix et stock du boss), une en mode À SON COMPTE (prix et stock libres).
 */
object Stand {

    /**
     * `key` is the value written under "m" by `Day.json` and compared by `DayResult`, so changing
     * it breaks reading of days already saved.
     */
    enum class Mode(val key: String, val label: String) {
        SALARIED("sal", "Salarié"),
        OWN("self", "À mon compte")
    }

    /**
     * `base` is the client count before the product, price and noise factors in `clients` are
     * applied.
     */
    enum class Weather(val emoji: String, val label: String, val base: Int) {
        SUN("☀️", "Grand soleil", 14),
        CLOUDS("⛅", "Nuageux", 10),
        RAIN("🌧️", "Pluie", 6)
    }

    /**
     * `sun` and `rain` multiply the weather base on sunny and rainy days; cloudy days always use
     * 1.0 for every product.
     */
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
    /**
     * These are the chip choices offered in own mode; `priceFactor` has explicit branches only for
     * these three prices.
     */
    val PRICES = listOf(2, 3, 4)
    val STOCKS = listOf(6, 10, 14)
    /**
     * In salaried mode `simulate` replaces whatever price and stock the player chose with these
     * values.
     */
    const val BOSS_PRICE = 3
    const val BOSS_STOCK = 10
    /**
     * Used by `starsFor`: 44 coins give 44 / 15 = 2 stars.
     */
    const val COINS_PER_STAR = 15
    const val MAX_STARS = 5
    const val UNIT_COST = 1 // chaque unité de stock coûte 1 pièce de marchandise

    /**
     * Returns null for a null or unknown id, which `StandScreen` treats as no product chosen yet.
     */
    fun product(id: String?) = PRODUCTS.find { it.id == id }

    /**
     * `floorMod` keeps the alternation correct for negative indexes: week -1 gives 1 and so own
     * mode, where `%` would give -1 and fall into the else branch only by accident.
     */
    fun mode(week: Long): Mode =
        if (Math.floorMod(week, 2L) == 0L) Mode.SALARIED else Mode.OWN

    /**
     * Seeding `java.util.Random` with the day makes the weather a pure function of the day number,
     * so every recomposition and every kid see the same weather that day. Draws 0–3 give sun, 4–6
     * clouds and 7–9 rain, a 4/3/3 split of the ten values.
     */
    fun weather(day: Long): Weather {
        val n = Random(day * 7919 + 17).nextInt(10)
        return if (n < 4) Weather.SUN else if (n < 7) Weather.CLOUDS else Weather.RAIN
    }

    /**
     * A lower price brings more clients. Any price outside 2..4 falls to the else branch and gets
     * 0.7, the same as 4.
     */
    private fun priceFactor(price: Int) = when (price) {
        2 -> 1.3
        3 -> 1.0
        4 -> 0.7
        else -> 0.7
    }

    /** Clients du jour : déterministes pour un produit/prix/jour donnés. */
    fun clients(p: Product, w: Weather, price: Int, day: Long): Int {
        // The seed mixes the day and the product id's hash, so products differ on the same day but
        // a given product on a given day always draws the same noise. Price is not in the seed, so
        // changing only the price scales the same draw.
        val rnd = Random(day * 31 + p.id.hashCode())
        val wf = when (w) {
            Weather.SUN -> p.sun
            Weather.CLOUDS -> 1.0
            Weather.RAIN -> p.rain
        }
        // Noise lies in [0.85, 1.15).
        val noise = 0.85 + rnd.nextDouble() * 0.3
        // Example: sun (base 14), glaces (1.5), price 2 (1.3), noise 1.0 gives 14 × 1.5 × 1.3 =
        // 27.3, which rounds to 27 clients.
        return (w.base * wf * priceFactor(price) * noise).roundToInt().coerceAtLeast(0)
    }

    /**
     * One simulated day; the derived figures are getters, so they always follow `price`, `stock`
     * and `sold`.
     */
    data class Day(
        val mode: Mode,
        val weather: Weather,
        val price: Int,
        val stock: Int,
        val clients: Int,
        val sold: Int
    ) {
        val revenue get() = sold * price
        /**
         * The whole stock is paid for, sold or not. With price 4, stock 14 and 9 sold: revenue 36,
         * cost 14, profit 22.
         */
        val cost get() = stock * UNIT_COST
        val profit get() = revenue - cost
        /**
         * `coins` is what is saved and summed per week. In salaried mode it is always `WAGE`, even
         * when the day's profit is negative.
         */
        val coins get() = if (mode == Mode.SALARIED) WAGE else profit

        /**
         * Keys: "m" mode key, "me" weather name, "p" price, "s" stock, "cl" clients, "v" sold, "c"
         * coins. No week or day field is written here, though `weeks` and `StandParentLines` read
         * "w" and "d".
         */
        @Throws(JSONException::class)
        fun json(): JSONObject = JSONObject()
            .put("m", mode.key).put("me", weather.name).put("p", price)
            .put("s", stock).put("cl", clients).put("v", sold).put("c", coins)
    }

    /**
     * The defaults equal the boss values; in salaried mode both arguments are ignored. Only up to
     * the stock can be sold: 27 clients with 10 in stock gives 10 sold.
     */
    fun simulate(p: Product, mode: Mode, day: Long, price: Int = 3, stock: Int = 10): Day {
        val pr = if (mode == Mode.SALARIED) BOSS_PRICE else price
        val st = if (mode == Mode.SALARIED) BOSS_STOCK else stock
        val w = weather(day)
        val c = clients(p, w, pr, day)
        return Day(mode, w, pr, st, c, min(c, st))
    }

    /**
     * Integer division floors the result: 29 coins give 1 star, 75 or more give the cap of 5, and
     * zero or negative coins give 0.
     */
    fun starsFor(coins: Int): Int =
        if (coins <= 0) 0 else min(MAX_STARS, coins / COINS_PER_STAR)

    /**
     * `days` is the number of saved log entries for that week.
     */
    data class Week(val week: Long, val mode: Mode, val coins: Int, val days: Int)

    /** Les [last] dernières semaines, sans les semaines vides du début (la semaine courante reste toujours). */
    fun weeks(store: Store, kid: Kid, last: Int = 6): List<Week> {
        // Builds one `Week` for every index from `current - last + 1` to `current`, including
        // empty ones, then trims the leading empty weeks. With current 20 and last 6 the range is
        // 15..20. If only weeks 18 and 20 have entries, the result is 18, 19, 20; the empty week
        // 19 stays because `dropWhile` stops at 18. With no entries at all the result is just week
        // 20.
        val current = store.weekIndex()
        val log = store.standLog(kid)
        // Entries without "w" are grouped under week 0 because of the `optLong` default.
        val byWeek = log.groupBy { it.optLong("w") }
        val all = (current - last + 1..current).map { w ->
            val days = byWeek[w].orEmpty()
            Week(w, mode(w), days.sumOf { it.optInt("c") }, days.size)
        }
        return all.dropWhile { it.days == 0 && it.week != current }
    }

    /** Doit-on demander ses goûts ? Seulement après avoir vendu dans les deux modes
     *  (semaines passées), et sans réponse cette semaine ni la précédente. */
    fun askPreference(store: Store, kid: Kid): Boolean {
        val current = store.weekIndex()
        // Only weeks before the current one count as played.
        val played = store.standLog(kid).map { it.optLong("w") }.filter { it < current }.toSet()
        // Because modes alternate by parity, this requires at least one even and one odd past week
        // with a saved day.
        if (!Mode.values().all { m -> played.any { mode(it) == m } }) return false
        // With no saved answer the card is shown. Otherwise it is hidden if the last list element
        // was saved this week or last week, and shown again from two weeks later.
        val last = store.standPrefs(kid).lastOrNull() ?: return true
        return last.optLong("w") < current - 1
    }

    /**
     * The first element of each pair is the key passed to `addStandPref`; `StandParentLines` maps
     * it back to the label.
     */
    val PREFS = listOf("sal" to "Salarié", "self" to "À mon compte", "both" to "Je ne sais pas encore")

    // ---------- Questions ----------

    data class Q(val text: String, val options: List<String>, val answer: Int, val explain: String)

    /** Trois réponses au plus, mélangées ; renvoie aussi l'index de la bonne. */
    private fun questionOpts(day: Day, correct: Int, first: Int, second: Int): Pair<List<String>, Int> {
        // `linkedSetOf` keeps insertion order and drops duplicates. A distractor equal to the
        // answer or to the other distractor is skipped, and the next candidate fills the gap.
        // Example: correct 6 with first 6 and second 9 gives {6, 9, 8}.
        val set = linkedSetOf(correct)
        // This always ends with exactly three values, because `correct + 2` and `correct - 2`
        // differ from `correct` and from each other.
        for (d in listOf(first, second, correct + 2, correct - 2, correct + 5)) if (set.size < 3) set.add(d)
        // The shuffle seed depends only on the answer and the day's clients, so the option order
        // is stable across recompositions.
        val ordered = set.toList().shuffled(Random(correct * 131L + day.clients))
        return ordered.map { "$it pièces" } to ordered.indexOf(correct)
    }

    /** Question de maths liée au résultat du stand. */
    fun question(hard: Boolean, p: Product, d: Day, daysWorked: Int): Q {
        // There are four variants, one for each combination of mode and level; the salaried ones
        // return early.
        if (d.mode == Mode.SALARIED) {
            return if (!hard) {
                // The day count is clamped to 1..5. With n = 3: 14 + 14 + 14 = 42, and the
                // candidate options are 42, 56 and 38.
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
                // The harder salaried question asks about the boss's profit, computed with boss
                // price and stock, while the explanation reminds the player that the pay stays
                // fixed.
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
        // The easy own-mode question asks for revenue. With 6 sold at 3 pieces the candidates are
        // 18, 21 and 15.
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
            // Profit can be negative here, since the whole stock is paid for; the explanation then
            // adds a sentence about the loss.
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

    /**
     * Shown only at the hard level; the easy fact is written inline in `StandToday`.
     */
    val FACTS_HARD = listOf(
        "Fin 2024, en France, 27 145 000 personnes avaient un emploi salarié " +
            "et 3 598 000 un emploi non salarié, à leur compte. (Insee)",
        "Ce que gagnent les personnes à leur compte change beaucoup d'un " +
            "métier à l'autre : en 2022, de 1 910 € par mois en moyenne dans " +
            "les services aux particuliers à 5 770 € dans la santé. (Insee, " +
            "hors micro-entrepreneurs)"
    )
}

// Écran du stand du marché : choix du produit, journée du jour, bilan des semaines.
@Composable
fun StandScreen(kid: Kid, back: () -> Unit) {
    val store = LocalStore.current
    // Lecture de la version pour recomposer quand le store change.
    store.version.intValue
    // Keyed on `Unit`, `standSettle` runs once each time the screen enters composition, not on
    // every recomposition.
    LaunchedEffect(Unit) { store.standSettle(kid) }
    // A null product sends the screen to the product choice.
    val product = Stand.product(store.standProduct(kid))
    // Set by the "Changer" button in `StandToday` and cleared once a product is picked.
    var choosing by remember { mutableStateOf(false) }
    Screen("Mon stand", kid, back, {
        StarCount(store.freeStars(kid), Modifier.padding(end = 8.dp))
    }) { pad ->
        Column(
            Modifier
                .padding(pad)
                .padding(horizontal = 20.dp)
                .fillMaxSize()
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(14.dp)
        ) {
            // The choice appears when there is no product, or when a change was asked and nothing
            // has been saved today. Once a day is saved, `choosing` is ignored and `StandToday` is
            // shown.
            if (product == null || (choosing && store.standDay(kid) == null)) {
                StandChoice(kid) { choosing = false }
            } else {
                StandToday(kid, product) { choosing = true }
            }
            Spacer(Modifier.height(28.dp))
        }
    }
}

@Composable
private fun StandChoice(kid: Kid, onPicked: () -> Unit) {
    val store = LocalStore.current
    Text("Choisis ton stand", color = Pal.ink, fontSize = 26.sp, fontWeight = FontWeight.Black)
    Text(
        "Chaque stand marche plus ou moins selon le temps qu'il fait. Tu pourras changer un autre jour, avant d'ouvrir.",
        color = Pal.soft, fontSize = 16.sp
    )
    // Six products in rows of three give two rows. Each cell uses `weight(1f)`, so a shorter last
    // row would get wider cells.
    for (row in Stand.PRODUCTS.chunked(3)) {
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            for (product in row) {
                Column(
                    Modifier
                        .weight(1f)
                        .clip(RoundedCornerShape(20.dp))
                        .background(if (store.standProduct(kid) == product.id) Pal.tip else Color.White)
                        .bouncy {
                            // The product is stored at once; `onPicked` then clears `choosing` in
                            // the parent.
                            store.setStandProduct(kid, product.id)
                            onPicked()
                        }
                        .padding(14.dp)
                        .testTag("stand-pick-${product.id}"),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Text(product.emoji, fontSize = 44.sp)
                    Text(product.name, fontSize = 17.sp, fontWeight = FontWeight.ExtraBold, textAlign = TextAlign.Center)
                }
            }
        }
    }
}

@Composable
private fun StandToday(kid: Kid, product: Stand.Product, onChange: () -> Unit) {
    val store = LocalStore.current
    // The level picks the question variant and the facts shown at the bottom.
    val hard = Port.hard(store, kid)
    // The day number seeds the weather and the clients, so the same product and choices replay to
    // the same result on the same day.
    val dayNumber = store.dayNumber()
    val mode = Stand.mode(store.weekIndex())
    val weather = Stand.weather(dayNumber)
    val done = store.standDay(kid)
    // Price and stock start at the middle chips (3 and 10) and last only while this composable
    // stays in composition.
    var price by remember { mutableIntStateOf(3) }
    var stock by remember { mutableIntStateOf(10) }
    // Holds a simulated but unsaved day. Nothing reaches the store until the end button, so
    // leaving the screen before then discards it.
    var day by remember { mutableStateOf<Stand.Day?>(null) }
    // Index de la réponse choisie, -1 tant que rien n'est choisi.
    var picked by remember { mutableIntStateOf(-1) }

    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(
            "${product.emoji} ${product.name}",
            Modifier.weight(1f).testTag("stand-name"),
            color = Pal.ink, fontSize = 26.sp, fontWeight = FontWeight.Black
        )
        // Shows the decoration equipped in the stand slot, if there is one.
        Shop.equipped(store, LocalContext.current, kid, Slot.STAND)?.let {
            ItemImage(it, 64f, Modifier.testTag("stand-decor"))
        }
        // The change button is hidden once a day is simulated or saved, so the product cannot
        // change partway through a day.
        if (done == null && day == null) {
            TextButton(onChange, Modifier.testTag("stand-change")) { Text("Changer") }
        }
    }

    val modeText = if (mode == Stand.Mode.SALARIED)
        "Cette semaine, tu es salarié : tu travailles au stand de Lino. Il choisit le prix et le stock, et il te paie 14 pièces par jour, qu'il y ait beaucoup de clients ou peu."
    else
        "Cette semaine, tu es à ton compte : le stand est à toi. Tu choisis ton prix et ton stock. Tu gardes ce que tu gagnes, et tu paies ta marchandise même si elle ne se vend pas."
    Column(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(20.dp))
            .background(Color.White)
            .padding(16.dp)
    ) {
        Text(
            "Cette semaine : " + mode.label.lowercase(),
            Modifier.testTag("stand-mode"),
            color = kidColor(kid), fontSize = 20.sp, fontWeight = FontWeight.Black
        )
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(modeText, Modifier.weight(1f), color = Pal.ink, fontSize = 16.sp)
            // The key includes the week index, so it changes each week along with the mode text.
            ConsigneButton(kid, modeText, "stand-${store.weekIndex()}")
        }
        Text(
            "La semaine prochaine, ce sera l'autre façon de travailler.",
            color = Pal.soft, fontSize = 14.sp
        )
    }

    Text(
        "Météo du jour : ${weather.emoji} ${weather.label}",
        Modifier.testTag("stand-weather"),
        fontSize = 20.sp, fontWeight = FontWeight.ExtraBold
    )

    // Local copy so the delegated `day` can be smart-cast below.
    val current = day
    // Three states are checked in order: a saved day shows the result, an unsaved simulated day
    // shows the question, and otherwise the setup for the week's mode is shown.
    if (done != null) {
        DayResult(kid, product, done)
    } else if (current != null) {
        // Keyed on the simulated day, so the question is built once per simulation. The
        // days-worked count is this week's saved entries plus today: two saved days give 3.
        val q = remember(current) {
            Stand.question(
                hard, product, current,
                store.standLog(kid).count { it.optLong("w") == store.weekIndex() } + 1
            )
        }
        Column(
            Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(20.dp))
                .background(Pal.tip)
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            // The plural "s" is added only when the count is above 1, so 0 and 1 stay singular.
            Text(
                "${current.clients} client${if (current.clients > 1) "s" else ""} sont passés. ${current.sold} " +
                        "${if (current.sold > 1) product.units else product.unit} vendu${if (current.sold > 1) "s" else ""}.",
                fontSize = 18.sp, fontWeight = FontWeight.Bold
            )
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    q.text,
                    Modifier.weight(1f).testTag("stand-question"),
                    fontSize = 20.sp, fontWeight = FontWeight.Black
                )
                ConsigneButton(kid, q.text, "standq-$dayNumber")
            }
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                // Before any answer every option is white. After one is picked, the right answer
                // turns green and a wrong pick turns red.
                q.options.forEachIndexed { i, option ->
                    val bg = if (picked >= 0) {
                        if (i == q.answer) Pal.goodBg else if (i == picked) Pal.badBg else Color.White
                    } else Color.White
                    Text(
                        option,
                        Modifier
                            .weight(1f)
                            .clip(RoundedCornerShape(16.dp))
                            .background(bg)
                            .bouncy {
                                // Only the first tap counts; later taps neither change the answer
                                // nor replay a sound.
                                if (picked < 0) {
                                    picked = i
                                    if (i == q.answer) Sfx.good() else Sfx.bad()
                                }
                            }
                            .padding(14.dp)
                            .testTag("stand-opt-$i"),
                        fontSize = 18.sp, fontWeight = FontWeight.ExtraBold, textAlign = TextAlign.Center
                    )
                }
            }
            if (picked >= 0) {
                Text(
                    (if (picked == q.answer) "C'est juste ! " else "Pas tout à fait. ") + q.explain,
                    Modifier.testTag("stand-explain"),
                    color = Pal.ink, fontSize = 16.sp
                )
                BigButton("Fin de la journée", Modifier.fillMaxWidth().testTag("stand-end")) {
                    // Saves the day's JSON with whether the answer was right, then resets local
                    // state so the display depends again on what `standDay` returns.
                    store.saveStandDay(kid, current.json().put("ok", picked == q.answer))
                    day = null
                    picked = -1
                }
            }
        }
    } else if (mode == Stand.Mode.SALARIED) {
        Text(
            "Lino vend à 3 pièces et prépare 10 ${product.units}. Toi, tu sers les clients.",
            color = Pal.soft, fontSize = 16.sp
        )
        BigButton("Je travaille aujourd'hui", Modifier.fillMaxWidth().testTag("stand-open")) {
            // No price or stock is passed, so the boss values apply.
            day = Stand.simulate(product, mode, dayNumber)
        }
    } else {
        Text("Ton prix", fontSize = 18.sp, fontWeight = FontWeight.Black)
        ChipRow(Stand.PRICES, price, { "$it pièces" }, "stand-price") { price = it }
        // The id set decides whether the feminine "e" is added after "préparé" and "vendu".
        Text(
            "Ton stock : chaque ${product.unit} préparé" +
                    (if (setOf("crepes", "plantes", "glaces").contains(product.id)) "e" else "") +
                    " te coûte 1 pièce, vendu" +
                    (if (setOf("crepes", "plantes", "glaces").contains(product.id)) "e" else "") +
                    " ou pas",
            fontSize = 18.sp, fontWeight = FontWeight.Black
        )
        // Each chip shows the stock size and the cost of buying it, one piece per unit.
        ChipRow(Stand.STOCKS, stock, { "$it ${product.units} · −$it" }, "stand-stock") { stock = it }
        Text(
            "Un prix bas attire plus de clients, un prix haut en attire moins. Le temps qu'il fait compte aussi.",
            color = Pal.soft, fontSize = 15.sp
        )
        BigButton("J'ouvre mon stand", Modifier.fillMaxWidth().testTag("stand-open")) {
            // Passes the chips the player selected.
            day = Stand.simulate(product, mode, dayNumber, price, stock)
        }
    }

    val weeks = Stand.weeks(store, kid)
    // The last week is always the current one, because `weeks` never trims it.
    weeks.lastOrNull()?.let { week ->
        val stars = Stand.starsFor(week.coins)
        Text(
            "Cette semaine : ${week.coins} pièces en ${week.days} jour${if (week.days > 1) "s" else ""}. " +
                    "Lundi, elles deviennent ★ $stars (1 étoile pour 15 pièces, 5 au plus).",
            Modifier.testTag("stand-week"),
            fontSize = 16.sp, fontWeight = FontWeight.Bold
        )
    }
    // The bars appear only once at least one listed week has a saved day.
    if (weeks.count { it.days > 0 } >= 1) {
        WeekBars(weeks)
    }
    if (Stand.askPreference(store, kid)) {
        PreferenceCard(kid)
    }

    Column(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(18.dp))
            .background(Color.White)
            .padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp)
    ) {
        Text("Le savais-tu ?", fontSize = 18.sp, fontWeight = FontWeight.Black)
        // At the easy level a one-element list with the easy fact is built inline.
        for (fact in if (hard) Stand.FACTS_HARD else listOf(
            "En France, sur 10 personnes qui travaillent, environ 9 sont salariées et environ 1 travaille à son compte. (Insee, fin 2024)"
        )) {
            Text(fact, Modifier.testTag("stand-fact"), color = Pal.ink, fontSize = 15.sp)
        }
    }
}

// Rangée de pastilles : une valeur par pastille, celle choisie en violet.
@Composable
private fun ChipRow(
    values: List<Int>,
    selected: Int,
    label: (Int) -> String,
    tag: String,
    onPick: (Int) -> Unit
) {
    Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        for (value in values) {
            // Selection is by value, so a `selected` value not in `values` highlights no chip.
            val on = value == selected
            Text(
                label(value),
                Modifier
                    .weight(1f)
                    .clip(RoundedCornerShape(50))
                    .background(if (on) Brand.violet else Color.White)
                    .bouncy { onPick(value) }
                    .padding(horizontal = 10.dp, vertical = 12.dp)
                    .testTag("$tag-$value"),
                color = if (on) Color.White else Pal.ink,
                fontSize = 17.sp, fontWeight = FontWeight.ExtraBold, textAlign = TextAlign.Center
            )
        }
    }
}

@Composable
private fun DayResult(kid: Kid, product: Stand.Product, result: JSONObject) {
    // Reads a saved day back from its JSON; the mode is compared through its key.
    val salaried = result.optString("m") == Stand.Mode.SALARIED.key
    // A missing "c" reads as 0.
    val coins = result.optInt("c")
    Column(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(20.dp))
            .background(Pal.goodBg)
            .padding(16.dp)
            .testTag("stand-result")
    ) {
        Text("Journée finie ✓", color = Pal.good, fontSize = 20.sp, fontWeight = FontWeight.Black)
        Text(
            "${result.optInt("cl")} clients, ${result.optInt("v")} ${product.units} vendus à " +
                    "${result.optInt("p")} pièces, ${result.optInt("s")} préparés.",
            fontSize = 16.sp
        )
        // Salaried days show the pay; own-mode days show a profit when coins are zero or more,
        // otherwise the loss as a positive number.
        Text(
            when {
                salaried -> "Ta paie : $coins pièces, comme chaque jour."
                coins >= 0 -> "Ton bénéfice : $coins pièces."
                else -> "Ta perte : ${-coins} pièces. Tu as payé plus de marchandise que tu n'en as vendu."
            },
            Modifier.testTag("stand-coins"),
            fontSize = 18.sp, fontWeight = FontWeight.ExtraBold
        )
        Text(
            "Reviens demain pour une nouvelle journée de marché.",
            color = Pal.soft, fontSize = 15.sp
        )
    }
}

// Histogramme des pièces gagnées par semaine, coloré selon la façon de travailler.
@Composable
private fun WeekBars(weeks: List<Stand.Week>) {
    // The scale is the largest absolute weekly total, at least 1, so a loss can set the scale even
    // though its bar is drawn flat. For totals 42, -10 and 70, top is 70 and 42 gives a 60 dp bar.
    val top = (weeks.maxOfOrNull { abs(it.coins) } ?: 1).coerceAtLeast(1)
    Column(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(18.dp))
            .background(Color.White)
            .padding(14.dp)
            .testTag("stand-bars")
    ) {
        Text("Mes semaines au marché", fontSize = 18.sp, fontWeight = FontWeight.Black)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The legend uses the same two mode colours as the bars.
            for ((mode, color) in listOf(Stand.Mode.SALARIED to Brand.blue, Stand.Mode.OWN to Pal.bad)) {
                Box(
                    Modifier
                        .size(14.dp)
                        .clip(RoundedCornerShape(4.dp))
                        .background(color)
                )
                Text(mode.label, color = Pal.soft, fontSize = 14.sp)
            }
        }
        Row(
            Modifier
                .fillMaxWidth()
                .height(175.dp)
                .padding(top = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Bottom
        ) {
            weeks.forEachIndexed { i, week ->
                Column(
                    Modifier.weight(1f).fillMaxHeight(),
                    verticalArrangement = Arrangement.Bottom,
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Text(
                        week.coins.toString(),
                        color = if (week.coins < 0) Pal.bad else Pal.ink,
                        fontSize = 14.sp, fontWeight = FontWeight.Bold
                    )
                    // Height is `max(0, coins) × 100 / top` dp, floored at 2 dp, so zero and
                    // negative weeks show a thin bar.
                    Box(
                        Modifier
                            .fillMaxWidth()
                            .height((max(0, week.coins) * 100f / top).dp.coerceAtLeast(2.dp))
                            .clip(RoundedCornerShape(6.dp))
                            .background(if (week.mode == Stand.Mode.SALARIED) Brand.blue else Pal.bad)
                            .testTag("stand-bar-$i")
                    )
                    // The numbers are positions in the list starting at 1, not week indexes; the
                    // last bar is labelled as this week.
                    Text(
                        if (i == weeks.lastIndex) "cette sem." else "sem. ${i + 1}",
                        color = Pal.soft, fontSize = 12.sp
                    )
                }
            }
        }
        Text(
            "En bleu, les semaines salarié. En orange, les semaines à ton compte.",
            color = Pal.soft, fontSize = 13.sp
        )
    }
}

@Composable
private fun PreferenceCard(kid: Kid) {
    val store = LocalStore.current
    // `choice` stays null until a chip is tapped, and saving is enabled only then, which keeps
    // `choice!!` non-null.
    var choice by remember { mutableStateOf<String?>(null) }
    var why by remember { mutableStateOf("") }
    Column(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(20.dp))
            .background(Pal.tip)
            .padding(16.dp)
            .testTag("stand-pref"),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                "Tu as essayé les deux façons de travailler. Laquelle préfères-tu, et pourquoi ?",
                Modifier.weight(1f),
                fontSize = 19.sp, fontWeight = FontWeight.Black
            )
            ConsigneButton(
                kid,
                "Tu as essayé les deux façons de travailler. Laquelle préfères-tu, et pourquoi ?",
                "standpref-${store.weekIndex()}"
            )
        }
        Text(
            "Il n'y a pas de bonne réponse. Tes parents verront ton idée.",
            color = Pal.soft, fontSize = 14.sp
        )
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            for ((key, label) in Stand.PREFS) {
                val on = choice == key
                Text(
                    label,
                    Modifier
                        .weight(1f)
                        .clip(RoundedCornerShape(16.dp))
                        .background(if (on) kidColor(kid) else Color.White)
                        .bouncy { choice = key }
                        .padding(12.dp)
                        .testTag("stand-pref-$key"),
                    color = if (on) Color.White else Pal.ink,
                    fontSize = 16.sp, fontWeight = FontWeight.ExtraBold, textAlign = TextAlign.Center
                )
            }
        }
        OutlinedTextField(
            why,
            { why = it.take(500) },
            Modifier.fillMaxWidth().testTag("stand-pref-why"),
            placeholder = { Text("Pourquoi ?") },
            maxLines = 4
        )
        BigButton(
            "Je garde ma réponse",
            Modifier.fillMaxWidth().testTag("stand-pref-save"),
            enabled = choice != null
        ) {
            // Local state is not reset; the card stays on screen only while `askPreference`
            // returns true.
            store.addStandPref(kid, choice!!, why)
        }
    }
}

// Lignes du stand sur la carte des parents : les 7 derniers jours et les préférences récentes.
@Composable
fun StandParentLines(store: Store, kid: Kid) {
    // Today minus 6 gives a seven-day window that includes today; entries without "d" read as 0
    // and are left out.
    val since = store.dayNumber() - 6
    val recent = store.standLog(kid).filter { it.optLong("d") >= since }
    val product = Stand.product(store.standProduct(kid))
    // The prefix is empty when no product has been chosen.
    val of = product?.let { "${it.emoji} ${it.name}, " } ?: ""
    Text(
        "Stand du marché (7 jours) : $of${recent.size} journée${if (recent.size > 1) "s" else ""}, " +
                "${recent.sumOf { it.optInt("c") }} pièces",
        Modifier.testTag("stand-parent-${kid.id}"),
        fontSize = 16.sp, fontWeight = FontWeight.Bold
    )
    // Takes the last three entries of the list and shows them in reverse order.
    for (pref in store.standPrefs(kid).takeLast(3).reversed()) {
        // An unknown key falls back to the raw key text.
        val label = Stand.PREFS.firstOrNull { it.first == pref.optString("c") }?.second ?: pref.optString("c")
        // The reason is quoted only when it is not blank.
        val why = pref.optString("a").takeIf { it.isNotBlank() }?.let { " · « $it »" } ?: ""
        Text("Préfère : $label$why", color = Pal.ink, fontSize = 15.sp)
    }
}
