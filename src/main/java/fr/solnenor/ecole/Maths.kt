/*
 * Defines the first-grade maths program: a fixed list of notions grouped by domain and, for each
 * notion, several question forms that build random multiple-choice questions. Progress read from
 * Store drives the choices: the number of recorded days for a notion gives its phase (0, 1 or 2),
 * isOpen and pick decide which notion to work on, and state and formsLine turn the same data into
 * text for the parent. A question comes from a form allowed at that phase; the form draws its
 * numbers from the caller's Random, builds lures through choices, and shows or hides a picture
 * according to phase. The object holds no mutable state, and one Random is consumed in call order,
 * so the same seed and arguments give the same questions.
 */
package fr.solnenor.ecole

import java.time.LocalDate
import kotlin.random.Random

/** Vrai si la destination reste verrouillée tant que les maths ne sont pas
    faites : tout sauf les maths, l'accueil, l'espace parent et les profils. */
fun lockedUntilMaths(d: Dest): Boolean =
    d !is Dest.Maths && d !is Dest.Home && d != Dest.Parent && d != Dest.Profiles

// MATHÉMATIQUES : les notions de CP, leurs façons de poser la question, le choix de la notion du jour.
object Maths {

    const val PER_ROUND    = 4
    const val ROUND_OK     = 3
    const val REVIEW_Q     = 2
    /**
     * Shown as the denominator after the stored scan score in state(), e.g. « repérage 1/2 ».
     */
    const val SCAN_Q       = 2
    /**
     * Same value as the 5_000 cap that MathClock.tick writes as a literal; changing this constant
     * does not change that cap.
     */
    const val MAX_STEP_MS  = 5_000L
    /**
     * Same value as the 30_000 idle limit that MathClock.tick writes as a literal; changing this
     * constant does not change that limit.
     */
    const val ACTIVE_MS    = 30_000L
    const val REVIEW_SECONDS = 120

    /**
     * Order matters here. Within a domain, each notion opens when the entry before it is acquired,
     * and pick breaks score ties in favour of the earlier entry. Each id must also be a key of
     * FORMS, because forms() returns an empty list for a missing key and chooseForm or question
     * would then fail in random().
     */
    val NOTIONS: List<Notion> = listOf(
        Notion("paquet10",    MathDomain.NOMBRES,    "Le paquet de 10"),
        Notion("dizaines",    MathDomain.NOMBRES,    "Dizaines et unités"),
        Notion("centaines",   MathDomain.NOMBRES,    "Les centaines"),
        Notion("construire",  MathDomain.NOMBRES,    "Construire et décomposer"),
        Notion("comparer",    MathDomain.NOMBRES,    "Comparer et ranger"),
        Notion("droite",      MathDomain.NOMBRES,    "La demi-droite graduée"),
        Notion("ajouter",     MathDomain.CALCUL,     "Ajouter"),
        Notion("enlever",     MathDomain.CALCUL,     "Enlever"),
        Notion("complement10",MathDomain.CALCUL,     "Compléments à 10"),
        Notion("decomposer",  MathDomain.CALCUL,     "Décomposer un nombre"),
        Notion("ecart",       MathDomain.CALCUL,     "Chercher l'écart"),
        Notion("groupes",     MathDomain.MULT,       "Groupes égaux"),
        Notion("doubles",     MathDomain.MULT,       "Doubles et moitiés"),
        Notion("partager",    MathDomain.MULT,       "Partager"),
        Notion("pb-ajout",    MathDomain.PROBLEMES,  "Problèmes : ajouter ou enlever"),
        Notion("pb-compare",  MathDomain.PROBLEMES,  "Problèmes : comparer"),
        Notion("pb-groupes",  MathDomain.PROBLEMES,  "Problèmes : groupes et partages"),
        Notion("monnaie",     MathDomain.GRANDEURS,  "La monnaie"),
    )

    /**
     * Story names. gap and randomComparison take two names from a shuffle, so this list needs at
     * least two distinct entries.
     */
    private val NAMES = listOf("Inès", "Léo", "Jade", "Sami", "Lina", "Tom")
    /**
     * Plural nouns placed after a number in the stories. pb-ajout.recu writes « sont arrivées »,
     * which agrees only with feminine nouns such as these four.
     */
    private val THINGS = listOf("billes", "cartes", "pommes", "images")

    /**
     * Linear search by id; null when no notion has that id.
     */
    fun notion(id: String) = NOTIONS.firstOrNull { it.id == id }
    /**
     * Key under which formResults and formStuck are read for a notion, e.g. « math.dizaines ».
     */
    fun topic(n: Notion) = "math.${n.id}"

    // Ouverte si la notion précédente du même domaine est acquise.
    fun isOpen(store: Store, kid: Kid, n: Notion): Boolean {
        // Domain members keep the order of NOTIONS, so the predecessor is the previous entry of
        // the same domain.
        val scope = NOTIONS.filter { it.domain == n.domain }
        // The first notion of a domain has index 0, so getOrNull(-1) is null and it is open from
        // the start. A notion absent from NOTIONS gets index -1, looks up -2 and is open as well.
        // Example: « dizaines » opens once « paquet10 » is acquired.
        val prev = scope.getOrNull(scope.indexOf(n) - 1) ?: return true
        // Only the immediate predecessor counts; earlier notions of the domain are not checked
        // again.
        return store.mathAcquired(kid, prev.id)
    }

    /**
     * Phase is the number of recorded days capped at 2. No day gives 0 (material shown), one day
     * gives 1 (pickVis switches to the schema), two or more give 2, where limit and pickVis drop
     * the picture and forms restricted to 0..1 are left out.
     */
    fun phase(store: Store, kid: Kid, n: Notion) =
        store.mathDays(kid, n.id).size.coerceAtMost(2)

    /**
     * A notion counts as scanned as soon as any score is stored, even 0; only a null score puts it
     * in this list.
     */
    fun unscanned(store: Store, kid: Kid) =
        NOTIONS.filter { store.mathScan(kid, it.id) == null }

    // La notion ouverte la moins avancée ; si tout est acquis, la moins révisée.
    fun pick(store: Store, kid: Kid): Notion {
        // open is empty only once every notion is acquired. A closed notion has an unacquired
        // predecessor, and following predecessors back always reaches the first notion of the
        // domain, which isOpen reports open.
        val open = NOTIONS.filter { isOpen(store, kid, it) && !store.mathAcquired(kid, it.id) }
        // Lower means less advanced: each recorded day weighs 3 and a missing scan counts as 0.
        // Example: 1 day with scan 2 scores 5, and no day with scan 2 scores 2, so the second
        // notion is picked.
        val score = { n: Notion -> store.mathDays(kid, n.id).size * 3 + (store.mathScan(kid, n.id) ?: 0) }
        // minByOrNull and minBy return the first of equal minima, so ties go to the earlier notion
        // in NOTIONS. The fallback runs only when everything is acquired and takes the notion with
        // the fewest reviews.
        return open.minByOrNull(score) ?: NOTIONS.minBy { store.mathReviews(kid, it.id) }
    }

    /**
     * First due notion in NOTIONS order, or null when the store reports none due.
     */
    fun reviewDue(store: Store, kid: Kid) = NOTIONS.firstOrNull { store.mathReviewDue(kid, it.id) }

    /**
     * Reformats an ISO year-month-day text as day/month/year, with the day and month on two
     * digits. Text that LocalDate.parse rejects is returned unchanged.
     */
    private fun dmy(d: String) = runCatching {
        LocalDate.parse(d).let { String.format("%02d/%02d/%d", it.dayOfMonth, it.monthValue, it.year) }
    }.getOrDefault(d)

    /**
     * Parent-facing status line in French, built from days, successful forms and scan score. The
     * cases are tested in order, so an acquired notion shows its date even when days were
     * recorded.
     */
    fun state(store: Store, kid: Kid, n: Notion): String {
        val days = store.mathDays(kid, n.id)
        // Raw count of successful forms. The text caps the shown number at 2 but picks the plural
        // from the uncapped count.
        val forms = store.mathFormsOk(kid, n.id).size
        val scan = store.mathScan(kid, n.id)
        // Empty when the notion was never scanned; otherwise it is appended after whichever case
        // below is chosen.
        val scanTxt = if (scan == null) "" else " · repérage $scan/$SCAN_Q"
        return when {
            // Requires mathAcquiredOn to be non-null whenever mathAcquired is true; otherwise the
            // !! throws.
            store.mathAcquired(kid, n.id) -> "acquise le ${dmy(store.mathAcquiredOn(kid, n.id)!!)}$scanTxt"
            // Example: 2 days and 3 forms give « en cours, 2 jours sur 3 (dernier : …), 2 façons
            // réussies sur 2 », and 1 form gives « 1 façon réussie ». The date shown is the last
            // element of the days list.
            days.isNotEmpty() -> "en cours, ${days.size} jour${if (days.size > 1) "s" else ""} sur 3 " +
                    "(dernier : ${dmy(days.last())}), ${minOf(forms, 2)} façon${if (forms > 1) "s" else ""} " +
                    "réussie${if (forms > 1) "s" else ""} sur 2$scanTxt"
            else -> "pas vue$scanTxt"
        }
    }

    // Pour le parent : les façons réussies et celle où l'enfant bloque.
    fun formsLine(store: Store, kid: Kid, n: Notion): String? {
        // Keeps the forms whose stored pair has a positive first component; the listing follows
        // the map's order.
        val counts = store.formResults(kid, topic(n)).filter { it.value.first > 0 }
        // Labels come from parentLabel. It uses the fixed text for « avant145 »; otherwise it
        // takes the form label, drops a trailing " ?" and lower-cases the first letter, or returns
        // the raw id when no form matches. So « Combien de dizaines ? » becomes « combien de
        // dizaines » and « 7 + 5 = ? » becomes « 7 + 5 = ».
        val worked = counts.keys.map(::parentLabel)
        val stuck = store.formStuck(kid, topic(n))?.let(::parentLabel)
        // Each part is null when it has nothing to say, so the result can be both parts joined by
        // « · », either one alone, or null.
        return listOf(
            worked.takeIf { it.isNotEmpty() }?.joinToString(", ", "réussit ") { "« $it »" },
            stuck?.let { "bloque sur « $it »" },
        ).filterNotNull().takeIf { it.isNotEmpty() }?.joinToString(" · ")
    }

    // Le libellé de la façon, sans son « ? » final et en minuscule pour tenir entre guillemets.
    private fun parentLabel(id: String): String = when (id) {
        "avant145" -> "une question d'avant la 1.45"
        else -> form(id)?.label?.removeSuffix(" ?")?.replaceFirstChar { it.lowercase() } ?: id
    }

    // ─── LES FAÇONS ───────────────────────────────────────────────────────────────────────────────────

    private fun f(id: String, label: String, phases: IntRange = 0..2, build: (Int, Random) -> MathQ) =
        MathForm(id, label, phases, build)

    /**
     * Maps a notion id to its forms. Form ids carry the notion id as a prefix, and form() returns
     * the first match across all lists, so a repeated id would hide the later form. Each list has
     * at least one form with the default phases 0..2, so chooseForm and question always find a
     * form for phases 0 to 2.
     */
    val FORMS: Map<String, List<MathForm>> = mapOf(

        // ── NOMBRES ───────────────────────────────────────────────────────────────────────────────────

        "paquet10" to listOf(
            f("paquet10.combien_paquets", "Combien de paquets de 10 ?") { phase, r ->
                val n = r.nextInt(13, 50); val p = n / 10; val u = n % 10
                // MathQ arguments in order: prompt, question picture (null from phase 2 through
                // limit), answer, choices, help picture, help text. The count n appears in the
                // prompt only at phase 2, where the picture is gone. choices keeps the given
                // lures, then adds answer+1, answer-1, answer+10 and answer+2, drops values
                // outside 0..1000 or equal to the answer, keeps two distinct values and shuffles
                // the answer in.
                MathQ(
                    if (phase < 2) "Combien de paquets de 10 peux-tu faire avec ces billes ?"
                    else "Avec $n billes, combien de paquets de 10 peux-tu faire ?",
                    Vis.Loose(n).limit(phase), p,
                    choices(p, listOf(u, p + 1), r), Vis.Loose(n),
                    "Un paquet, c'est 10 billes. Il y a ${plural(p, "paquet")}, et $u en plus.")
            },
            f("paquet10.combien_dizaines", "Combien de dizaines ?") { phase, r ->
                val n = r.nextInt(13, 50); val t = n / 10; val u = n % 10
                // Lures are the units digit and one ten too many. Example n=37: t=3, u=7, the
                // candidates 7, 4, 4, 2, 13, 5 give lures 7 and 4 beside the answer 3. With n=33
                // the units lure equals the answer and is dropped, so 4 and 2 are kept.
                MathQ("Dans $n, combien y a-t-il de dizaines ?",
                    Vis.Loose(n).limit(phase), t,
                    choices(t, listOf(u, t + 1), r), Vis.Place(0, t, u),
                    "$n, c'est ${plural(t, "dizaine")} et ${plural(u, "unité")}.")
            },
            f("paquet10.billes_pour", "Combien de billes pour faire 3 paquets de 10 ?") { phase, r ->
                val p = r.nextInt(2, 10)
                // p runs from 2 to 9, so the answer is 20 to 90. Lures are the packet count itself
                // and one packet too many. For any answer from 0 to 999, answer+1 and answer+2 (or
                // answer-1 at 999) pass the filter, so choices returns three values.
                MathQ("Combien de billes faut-il pour faire ${plural(p, "paquet")} de 10 ?",
                    Vis.Groups(List(p) { 10 }, byGroup = true).limit(phase), p * 10,
                    choices(p * 10, listOf(p, p * 10 + 10), r),
                    Vis.Groups(List(p) { 10 }, byGroup = true),
                    "${plural(p, "paquet")} de 10 : on compte de 10 en 10 jusqu'à ${p * 10}.")
            },
            f("paquet10.billes_seules", "Combien de billes restent seules ?") { phase, r ->
                val n = r.nextInt(13, 50); val p = n / 10; val u = n % 10
                // u is 0 for 20, 30 and 40. The answer 0 is still accepted, and the lures then
                // become p and 10.
                MathQ("Avec $n billes, on fait des paquets de 10. Combien de billes restent seules ?",
                    Vis.Loose(n).limit(phase), u,
                    choices(u, listOf(p, 10 - u), r), Vis.Loose(n),
                    "On fait ${plural(p, "paquet")} de 10. Il reste $u.")
            },
        ),

        "dizaines" to listOf(
            f("dizaines.en_tout", "Combien de billes en tout ?", 0..1) { phase, r ->
                val n = r.nextInt(11, 100); val t = n / 10; val u = n % 10
                // Allowed only at phases 0 and 1: the prompt names no number, so the picture that
                // limit removes at phase 2 is the only place the quantity appears. Lure u*10+t
                // swaps the digits and n+10 adds a ten.
                MathQ("Combien de billes en tout ?",
                    Vis.Place(0, t, u).limit(phase), n,
                    choices(n, listOf(u * 10 + t, n + 10), r), Vis.Place(0, t, u),
                    "On compte les barres de 10 en 10, puis les billes une à une.")
            },
            f("dizaines.nombre", "3 dizaines et 4 unités, c'est quel nombre ?") { phase, r ->
                val n = r.nextInt(11, 100); val t = n / 10; val u = n % 10
                // t+u is the lure of adding the digits; for example, 3 tens and 4 units give 7.
                MathQ("${plural(t, "dizaine")} et ${plural(u, "unité")}, c'est quel nombre ?",
                    Vis.Place(0, t, u).limit(phase), n,
                    choices(n, listOf(u * 10 + t, t + u), r), Vis.Place(0, t, u),
                    "${t * 10} avec les dizaines, puis $u de plus.")
            },
            f("dizaines.desordre", "4 unités et 3 dizaines, c'est quel nombre ?") { phase, r ->
                val t = r.nextInt(1, 10); val u = (1..9).filter { it != t }.random(r); val n = t * 10 + u
                // u is drawn from 1..9 without t, so swapping the digits (u*10+t) always gives a
                // number other than n. Example t=3, u=4: « 4 unités et 3 dizaines », answer 34,
                // lures 43 and 7.
                MathQ("${plural(u, "unité")} et ${plural(t, "dizaine")}, c'est quel nombre ?",
                    Vis.Place(0, t, u).limit(phase), n,
                    choices(n, listOf(u * 10 + t, t + u), r), Vis.Place(0, t, u),
                    "Les unités sont dites en premier, mais les dizaines s'écrivent à gauche : ${t * 10} " +
                        "et $u, c'est $n.")
            },
            f("dizaines.chiffre", "Quel est le chiffre des dizaines ?") { phase, r ->
                val n = r.nextInt(11, 100); val t = n / 10; val u = n % 10
                // Lures are the units digit and the whole number; either one drops if it equals
                // the answer.
                MathQ("Dans $n, quel est le chiffre des dizaines ?",
                    Vis.Place(0, t, u).limit(phase), t,
                    choices(t, listOf(u, n), r), Vis.Place(0, t, u),
                    "$n : $t dizaines (les barres) et $u unités (les billes).")
            },
            f("dizaines.unites", "56, c'est 5 dizaines et combien d'unités ?") { phase, r ->
                val n = r.nextInt(11, 100); val t = n / 10; val u = n % 10
                // Example n=56: « 56, c'est 5 dizaines et combien d'unités ? », answer 6, lures 5
                // and 56.
                MathQ("$n, c'est ${plural(t, "dizaine")} et combien d'unités ?",
                    Vis.Place(0, t, u).limit(phase), u,
                    choices(u, listOf(t, n), r), Vis.Place(0, t, u),
                    "$n = ${t * 10} + $u.")
            },
        ),

        "centaines" to listOf(
            f("centaines.en_tout", "Combien en tout ?", 0..1) { phase, r ->
                val (c, t, u) = randomHundredsTensUnits(r); val n = c * 100 + t * 10 + u
                // Limited to phases 0..1 for the same reason as dizaines.en_tout. Example c=2,
                // t=5, u=3: answer 253, lures taken from 235 (tens and units swapped), 353, and 28
                // (c*10+t+u).
                MathQ("Combien en tout ?",
                    Vis.Place(c, t, u).limit(phase), n,
                    choices(n, listOf(c * 100 + u * 10 + t, n + 100, c * 10 + t + u), r), Vis.Place(c, t, u),
                    "Une plaque, c'est 100. On compte les plaques, puis les barres, puis les billes.")
            },
            f("centaines.nombre", "2 centaines, 5 dizaines et 3 unités, c'est quel nombre ?") { phase, r ->
                val (c, t, u) = randomHundredsTensUnits(r); val n = c * 100 + t * 10 + u
                // The prompt lists the places in reading order. plural() writes « 0 dizaine » when
                // t is 0, which randomHundredsTensUnits makes more frequent.
                MathQ("${plural(c, "centaine")}, ${plural(t, "dizaine")} et ${plural(u, "unité")}, c'est quel nombre ?",
                    Vis.Place(c, t, u).limit(phase), n,
                    choices(n, listOf(c * 100 + u * 10 + t, c * 10 + t + u), r), Vis.Place(c, t, u),
                    "${c * 100} avec les centaines, ${t * 10} avec les dizaines, puis $u.")
            },
            f("centaines.chiffre", "Quel est le chiffre des centaines ?") { phase, r ->
                val (c, t, u) = randomHundredsTensUnits(r); val n = c * 100 + t * 10 + u
                // The answer is the hundreds digit, 1 to 9. The lures are the other two digits,
                // each dropped when it equals the answer.
                MathQ("Dans $n, quel est le chiffre des centaines ?",
                    Vis.Place(c, t, u).limit(phase), c,
                    choices(c, listOf(t, u), r), Vis.Place(c, t, u),
                    "$n : $c centaines (les plaques), $t dizaines, $u unités.")
            },
            f("centaines.desordre", "3 unités, 2 centaines et 5 dizaines, c'est quel nombre ?") { phase, r ->
                val (c, t, u) = randomHundredsTensUnits(r); val n = c * 100 + t * 10 + u
                // The places are said units first. The lures read them in the spoken order
                // (u*100+c*10+t) or swap units and tens. Example c=2, t=5, u=3: answer 253, lures
                // 325 and 235.
                MathQ("${plural(u, "unité")}, ${plural(c, "centaine")} et ${plural(t, "dizaine")}, c'est quel nombre ?",
                    Vis.Place(c, t, u).limit(phase), n,
                    choices(n, listOf(u * 100 + c * 10 + t, c * 100 + u * 10 + t), r), Vis.Place(c, t, u),
                    "On range : les centaines à gauche, puis les dizaines, puis les unités : $n.")
            },
        ),

        "construire" to listOf(
            f("construire.centaines_trou", "452 = ? + 50 + 2") { phase, r ->
                val c = r.nextInt(1, 10); val t = r.nextInt(1, 10); val u = r.nextInt(0, 10)
                // Unlike randomHundredsTensUnits, t starts at 1 here, so the tens term in the
                // prompt is never 0.
                val hundreds = c * 100; val tens = t * 10
                // Example c=4, t=5, u=2: « 452 = ? + 50 + 2 », answer 400, lures 4 and 40.
                MathQ("${hundreds + tens + u} = ? + $tens + $u",
                    Vis.Place(c, t, u).limit(phase), hundreds,
                    choices(hundreds, listOf(c, c * 10), r), Vis.Place(c, t, u),
                    "${plural(c, "plaque")} de 100 : $hundreds.")
            },
            f("construire.dizaines_trou", "452 = 400 + ? + 2") { phase, r ->
                val c = r.nextInt(1, 10); val t = r.nextInt(1, 10); val u = r.nextInt(0, 10)
                val hundreds = c * 100; val tens = t * 10
                // Example c=4, t=5, u=2: answer 50, lures 5 and 500.
                MathQ("${hundreds + tens + u} = $hundreds + ? + $u",
                    Vis.Place(c, t, u).limit(phase), tens,
                    choices(tens, listOf(t, t * 100), r), Vis.Place(c, t, u),
                    "${plural(t, "barre")} de 10 : $tens.")
            },
            f("construire.assembler", "400 + 50 + 2 = ?") { phase, r ->
                val c = r.nextInt(1, 10); val t = r.nextInt(1, 10); val u = r.nextInt(0, 10)
                val hundreds = c * 100; val tens = t * 10; val n = hundreds + tens + u
                // Lures are the digit sum c+t+u and the number with units and tens swapped.
                // Example 400 + 50 + 2: answer 452, lures 11 and 425.
                MathQ("$hundreds + $tens + $u = ?",
                    Vis.Place(c, t, u).limit(phase), n,
                    choices(n, listOf(c + t + u, hundreds + u * 10 + t), r), Vis.Place(c, t, u),
                    "$hundreds, puis $tens, puis $u : $n.")
            },
        ),

        "comparer" to listOf(
            f("comparer.plus_grand", "Quel est le plus grand nombre ?") { phase, r ->
                rank(phase, r, "Quel est le plus grand nombre", { it.max() },
                    "On compare les centaines, puis les dizaines, puis les unités.")
            },
            f("comparer.plus_petit", "Quel est le plus petit nombre ?") { phase, r ->
                rank(phase, r, "Quel est le plus petit nombre", { it.min() },
                    "On compare les centaines, puis les dizaines, puis les unités : le plus petit a le moins.")
            },
            f("comparer.au_milieu", "On range du plus petit au plus grand : lequel est au milieu ?") { phase, r ->
                rank(phase, r, "On range les nombres du plus petit au plus grand. Lequel est au milieu",
                    { it.sorted()[1] }, "On cherche le plus petit, puis le plus grand : celui qui reste est au milieu.")
            },
        ),

        "droite" to listOf(
            f("droite.sous_fleche", "Quel nombre est sous la flèche ?", 0..1) { phase, r ->
                val (start, step, k) = line(r); val n = start + step * k
                // Limited to phases 0..1, since the number under the arrow is only in the picture.
                // Lures are one bond too many, and start + k (bonds counted as 1). Example start
                // 30, step 10, k 4: answer 70, lures 80 and 34. With step 1, start + k equals the
                // answer and is dropped.
                MathQ("Quel nombre est sous la flèche ?",
                    Vis.Line(start, step, k).limit(phase), n,
                    choices(n, listOf(start + step * (k + 1), start + k), r),
                    Vis.Line(start, step, k),
                    "On avance de $step en $step depuis $start.")
            },
            f("droite.bonds", "On part de 30, on fait 4 bonds de 10 : où arrive-t-on ?") { phase, r ->
                val (start, step, k) = line(r)
                // Uses the same numbers as droite.sous_fleche, but the start, step and bond count
                // are in the text, so this form also runs at phase 2.
                MathQ("On part de $start et on avance de $step en $step. Où arrive-t-on après " +
                        "${plural(k, "bond")} ?",
                    Vis.Line(start, step, k).limit(phase), start + step * k,
                    choices(start + step * k, listOf(start + k, start + step * (k + 1)), r),
                    Vis.Line(start, step, k), "On avance de $step en $step depuis $start.")
            },
            f("droite.combien_bonds", "De 30 à 70, de 10 en 10, combien de bonds ?") { phase, r ->
                val (start, step, k) = line(r); val end = start + step * k
                // k runs from 1 to 9, so the lure k - 1 can be 0, which choices keeps.
                MathQ("De $start à $end, on avance de $step en $step. Combien de bonds ?",
                    Vis.Line(start, step, k).limit(phase), k,
                    choices(k, listOf(k + 1, k - 1), r),
                    Vis.Line(start, step, k),
                    "On compte les bonds de $start jusqu'à $end.")
            },
            f("droite.suite", "30, 40, 50, ? : quel nombre vient ensuite ?") { phase, r ->
                val (start, step, _) = line(r); val n = start + step * 3
                // Only start and step from line() are used; the bond count is fixed at three.
                // Example start 30, step 10: answer 60, lures 51 and 70.
                MathQ("On compte de $step en $step : $start, ${start + step}, ${start + step * 2}. " +
                        "Quel nombre vient ensuite ?",
                    Vis.Line(start, step, 3).limit(phase), n,
                    choices(n, listOf(start + step * 2 + 1, start + step * 4), r),
                    Vis.Line(start, step, 3),
                    "Chaque bond ajoute $step : ${start + step * 2} + $step = $n.")
            },
        ),

        // ── CALCUL ────────────────────────────────────────────────────────────────────────────────────

        "ajouter" to listOf(
            f("ajouter.en_tout", "Combien en tout ?") { phase, r ->
                val a = r.nextInt(2, 10); val b = r.nextInt(2, 10)
                // a and b run from 2 to 9, so sums are 4 to 18. The lures are off by one in either
                // direction.
                MathQ("Il y a $a billes. On en ajoute $b. Combien y en a-t-il en tout ?",
                    Vis.Groups(listOf(a, b)).limit(phase), a + b,
                    choices(a + b, listOf(a + b - 1, a + b + 1), r), Vis.Groups(listOf(a, b)),
                    "Ajouter, c'est mettre ensemble : on compte tout.")
            },
            f("ajouter.encore", "On en met encore… combien maintenant ?") { phase, r ->
                val a = r.nextInt(2, 10); val b = r.nextInt(2, 10); val name = NAMES[r.nextInt(NAMES.size)]
                // Same numbers as ajouter.en_tout, with a name drawn from NAMES in the story.
                MathQ("$name a $a billes. On lui en donne encore $b. Combien de billes a $name maintenant ?",
                    Vis.Groups(listOf(a, b)).limit(phase), a + b,
                    choices(a + b, listOf(a + b - 1, a + b + 1), r), Vis.Groups(listOf(a, b)),
                    "$a, puis $b de plus : $a + $b.")
            },
            f("ajouter.calcul", "7 + 5 = ?") { phase, r ->
                val a = r.nextInt(2, 10); val b = r.nextInt(2, 10)
                MathQ("$a + $b = ?", Vis.Groups(listOf(a, b)).limit(phase), a + b,
                    choices(a + b, listOf(a + b - 1, a + b + 1), r), Vis.Groups(listOf(a, b)),
                    "$a, puis $b de plus.")
            },
            f("ajouter.trou", "7 + ? = 12") { phase, r ->
                val a = r.nextInt(2, 10); val b = r.nextInt(2, 10)
                // Missing addend: the answer is b, and the lures are the total and b+1.
                MathQ("$a + ? = ${a + b}", Vis.Groups(listOf(a, b)).limit(phase), b,
                    choices(b, listOf(a + b, b + 1), r), Vis.Groups(listOf(a, b)),
                    "De $a pour aller à ${a + b}, il faut $b.")
            },
        ),

        "enlever" to listOf(
            f("enlever.reste", "Combien en reste-t-il ?") { phase, r ->
                val (n, enleve) = sub(r); val reste = n - enleve
                // reste is at least 1 (see sub()). Lures are adding instead of removing, and one
                // too many.
                MathQ("Il y a $n billes. On en enlève $enleve. Combien en reste-t-il ?",
                    Vis.Groups(listOf(n), crossed = enleve).limit(phase), reste,
                    choices(reste, listOf(n + enleve, reste + 1), r),
                    Vis.Groups(listOf(n), crossed = enleve),
                    "Enlever, c'est en retirer : on compte celles qui restent.")
            },
            f("enlever.calcul", "15 - 6 = ?") { phase, r ->
                val (n, enleve) = sub(r); val reste = n - enleve
                MathQ("$n - $enleve = ?", Vis.Groups(listOf(n), crossed = enleve).limit(phase), reste,
                    choices(reste, listOf(n + enleve, reste + 1), r),
                    Vis.Groups(listOf(n), crossed = enleve),
                    "$n billes, $enleve enlevées.")
            },
            f("enlever.trou", "15 - ? = 9") { phase, r ->
                val (n, enleve) = sub(r); val reste = n - enleve
                // The answer is the amount removed; the result reste is offered as a lure.
                MathQ("$n - ? = $reste", Vis.Groups(listOf(n), crossed = enleve).limit(phase), enleve,
                    choices(enleve, listOf(reste, enleve + 1), r),
                    Vis.Groups(listOf(n), crossed = enleve),
                    "De $n, il faut en enlever $enleve pour qu'il en reste $reste.")
            },
            f("enlever.combien_enleve", "Il en reste 9 : combien en a-t-on enlevé ?") { phase, r ->
                val (n, enleve) = sub(r); val reste = n - enleve
                // Lures are what remains and the starting count.
                MathQ("Il y avait $n billes. Il en reste $reste. Combien de billes ont été enlevées ?",
                    Vis.Groups(listOf(n), crossed = enleve).limit(phase), enleve,
                    choices(enleve, listOf(reste, n), r),
                    Vis.Groups(listOf(n), crossed = enleve),
                    "On compte les billes barrées : $enleve.")
            },
        ),

        "complement10" to listOf(
            f("complement10.boite", "Combien en manque-t-il pour remplir la boîte de 10 ?") { phase, r ->
                val n = r.nextInt(1, 10)
                // As in paquet10.combien_paquets, the count is named only at phase 2, where the
                // frame is gone.
                MathQ(
                    if (phase < 2) "Combien de billes manque-t-il pour remplir la boîte de 10 ?"
                    else "La boîte de 10 a $n billes. Combien en manque-t-il pour la remplir ?",
                    Vis.Frame(n).limit(phase), 10 - n,
                    choices(10 - n, listOf(n, 11 - n), r), Vis.Frame(n), "On compte les cases vides.")
            },
            f("complement10.trou", "3 + ? = 10") { phase, r ->
                val n = r.nextInt(1, 10)
                // n runs from 1 to 9. With n = 5 the lure n equals the answer and is dropped, so
                // choices keeps 6 and then 4.
                MathQ("$n + ? = 10", Vis.Frame(n).limit(phase), 10 - n,
                    choices(10 - n, listOf(n, 11 - n), r), Vis.Frame(n),
                    "Il y a $n billes dans la boîte de 10 : on compte les cases vides.")
            },
            f("complement10.aller", "Pour aller de 3 à 10, combien faut-il ajouter ?") { phase, r ->
                val n = r.nextInt(1, 10)
                MathQ("Pour aller de $n à 10, combien faut-il ajouter ?",
                    Vis.Frame(n).limit(phase), 10 - n,
                    choices(10 - n, listOf(n, 11 - n), r), Vis.Frame(n),
                    "$n billes, et les cases vides jusqu'à 10.")
            },
            f("complement10.moins", "10 - 3 = ?") { phase, r ->
                val n = r.nextInt(1, 10)
                // Same numbers as the other complement forms; only the wording is a subtraction.
                MathQ("10 - $n = ?", Vis.Frame(n).limit(phase), 10 - n,
                    choices(10 - n, listOf(n, 11 - n), r), Vis.Frame(n),
                    "On enlève $n billes de 10 : il reste les cases vides.")
            },
        ),

        "decomposer" to listOf(
            f("decomposer.couleurs", "Des rouges et des bleues : combien de bleues ?") { phase, r ->
                val (n, red, blue) = split(r)
                // split gives n from 6 to 18, with both parts at least 1. Lures are the whole and
                // one more.
                MathQ("Il y a $n billes : $red rouges, et les autres bleues. Combien de bleues ?",
                    Vis.Groups(listOf(red, blue)).limit(phase), blue,
                    choices(blue, listOf(n, blue + 1), r), Vis.Groups(listOf(red, blue)),
                    "Les rouges d'un côté, les bleues de l'autre : on compte les bleues.")
            },
            f("decomposer.trou", "12 = 5 + ?") { phase, r ->
                val (n, red, blue) = split(r)
                // Missing right term: the answer is blue, and the lures are n + red (adding) and
                // blue + 1.
                MathQ("$n = $red + ?",
                    Vis.Groups(listOf(red, blue)).limit(phase), blue,
                    choices(blue, listOf(n + red, blue + 1), r), Vis.Groups(listOf(red, blue)),
                    "$n billes, dont $red d'un côté.")
            },
            f("decomposer.trou_gauche", "12 = ? + 7") { phase, r ->
                val (n, red, blue) = split(r)
                // Missing left term: the answer is red, and the lures are n + blue and red + 1.
                MathQ("$n = ? + $blue",
                    Vis.Groups(listOf(red, blue)).limit(phase), red,
                    choices(red, listOf(n + blue, red + 1), r), Vis.Groups(listOf(red, blue)),
                    "$n billes, dont $blue de l'autre côté.")
            },
        ),

        "ecart" to listOf(
            f("ecart.de_plus", "Combien de plus ?") { phase, r ->
                val (a, b, q, p) = gap(r); val diff = b - a
                // gap makes b larger than a by 1 to 7, and q is the name holding b. Lures are the
                // larger count and the sum.
                MathQ("$q a $b billes. $p en a $a. Combien de billes de plus pour $q ?",
                    Vis.Rows(b, a, q, p).limit(phase), diff,
                    choices(diff, listOf(b, a + b), r), Vis.Rows(b, a, q, p),
                    "On met les billes face à face : on compte celles qui n'ont pas de voisine.")
            },
            f("ecart.de_moins", "Combien de moins ?") { phase, r ->
                val (a, b, q, p) = gap(r); val diff = b - a
                // Same difference as ecart.de_plus, asked from the side of p, who has fewer.
                MathQ("$q a $b billes. $p en a $a. Combien de billes de moins pour $p ?",
                    Vis.Rows(b, a, q, p).limit(phase), diff,
                    choices(diff, listOf(a, a + b), r), Vis.Rows(b, a, q, p),
                    "De moins ou de plus, c'est le même écart : les billes sans voisine.")
            },
            f("ecart.qui_combien", "Qui en a le plus, et de combien ?") { phase, r ->
                val (a, b, q, p) = gap(r); val diff = b - a
                // wordsFor returns the indices 0..2 in shuffled order and a map from index to
                // text. Index 0 always holds the right phrase.
                val (order, labels) = wordsFor("$q, $diff de plus",
                    listOf("$p, $diff de plus", "$q, $b de plus"), r)
                // The answer 0 points to the right phrase through names, whatever order the
                // shuffled indices take.
                MathQ("$q a $b billes. $p en a $a. Qui en a le plus, et de combien ?",
                    Vis.Rows(b, a, q, p).limit(phase), 0, order, Vis.Rows(b, a, q, p),
                    "$q en a le plus. Face à face, $diff billes n'ont pas de voisine.",
                    names = labels)
            },
            f("ecart.aller", "De 8 pour aller à 13, combien ?") { phase, r ->
                val (a, b) = gap(r); val diff = b - a
                // gap is destructured on its first two fields only; the row labels are the numbers
                // themselves.
                MathQ("De $a pour aller à $b, combien faut-il ajouter ?",
                    Vis.Rows(b, a, b.toString(), a.toString()).limit(phase), diff,
                    choices(diff, listOf(b, diff + 1), r),
                    Vis.Rows(b, a, b.toString(), a.toString()),
                    "On met $a et $b face à face.")
            },
        ),

        // ── MULTIPLICATION ────────────────────────────────────────────────────────────────────────────

        "groupes" to listOf(
            f("groupes.groupes_de", "3 groupes de 5 : combien en tout ?") { phase, r ->
                val (k, s) = randomGroupSizes(r)
                // k runs from 2 to 5 groups of s, with s in {2, 3, 4, 5, 10}. Example k=3, s=5:
                // answer 15, lures 8 and 20. With k=2, s=2 the lure k+s equals the answer 4 and is
                // dropped.
                MathQ("Il y a $k groupes de $s billes. Combien de billes en tout ?",
                    Vis.Groups(List(k) { s }, byGroup = true).limit(phase), k * s,
                    choices(k * s, listOf(k + s, k * s + s), r),
                    Vis.Groups(List(k) { s }, byGroup = true),
                    "$k fois $s : on compte de $s en $s.")
            },
            f("groupes.fois", "3 × 5 = ?") { phase, r ->
                val (k, s) = randomGroupSizes(r)
                // Same numbers as groupes.groupes_de, written with the × sign.
                MathQ("$k × $s = ?", Vis.Groups(List(k) { s }, byGroup = true).limit(phase), k * s,
                    choices(k * s, listOf(k + s, k * s + s), r),
                    Vis.Groups(List(k) { s }, byGroup = true), "$k groupes de $s.")
            },
            f("groupes.addition", "5 + 5 + 5 = ?") { phase, r ->
                val (k, s) = randomGroupSizes(r)
                // The prompt repeats s k times, e.g. « 5 + 5 + 5 = ? ».
                MathQ("${List(k) { s }.joinToString(" + ")} = ?",
                    Vis.Groups(List(k) { s }, byGroup = true).limit(phase), k * s,
                    choices(k * s, listOf(k + s, k * s + s), r),
                    Vis.Groups(List(k) { s }, byGroup = true),
                    "$k fois $s : c'est aussi $k × $s.")
            },
            f("groupes.combien_groupes", "Avec 15 billes, combien de groupes de 5 ?") { phase, r ->
                val (k, s) = randomGroupSizes(r); val total = k * s
                // Inverse question: the answer is k, and the lures are s and k+1.
                MathQ("On fait des groupes de $s avec $total billes. Combien de groupes ?",
                    Vis.Groups(List(k) { s }, byGroup = true).limit(phase), k,
                    choices(k, listOf(s, k + 1), r), Vis.Groups(List(k) { s }, byGroup = true),
                    "On compte les groupes : $k groupes de $s font $total.")
            },
        ),

        "doubles" to listOf(
            f("doubles.double", "Combien fait le double de 6 ?") { phase, r ->
                val n = r.nextInt(2, 16)
                // n runs from 2 to 15, so the double is 4 to 30. Lures are n+2 and one more than
                // the double.
                MathQ("Combien fait le double de $n ?",
                    Vis.Groups(listOf(n, n)).limit(phase), 2 * n,
                    choices(2 * n, listOf(n + 2, 2 * n + 1), r), Vis.Groups(listOf(n, n)),
                    "Le double, c'est deux fois $n.")
            },
            f("doubles.moitie", "Quelle est la moitié de 12 ?") { phase, r ->
                val n = r.nextInt(2, 16)
                // The prompt shows 2n. The answer is n, and the lures are 2n and n+1. The question
                // picture passes byGroup = true and the help picture does not.
                MathQ("Quelle est la moitié de ${2 * n} ?",
                    Vis.Groups(listOf(n, n), byGroup = true).limit(phase), n,
                    choices(n, listOf(2 * n, n + 1), r), Vis.Groups(listOf(n, n)),
                    "La moitié : deux parts pareilles, on en compte une.")
            },
            f("doubles.deux_fois", "6 + 6 = ?") { phase, r ->
                val n = r.nextInt(2, 16)
                // Same numbers and lures as doubles.double, written as a sum.
                MathQ("$n + $n = ?", Vis.Groups(listOf(n, n)).limit(phase), 2 * n,
                    choices(2 * n, listOf(n + 2, 2 * n + 1), r), Vis.Groups(listOf(n, n)),
                    "$n + $n, c'est le double de $n.")
            },
            f("doubles.double_de", "12 est le double de quel nombre ?") { phase, r ->
                val n = r.nextInt(2, 16)
                // Lures are the double of the shown number (4n) and n+1.
                MathQ("${2 * n} est le double de quel nombre ?",
                    Vis.Groups(listOf(n, n), byGroup = true).limit(phase), n,
                    choices(n, listOf(2 * n * 2, n + 1), r), Vis.Groups(listOf(n, n)),
                    "${2 * n} en deux parts pareilles : $n et $n.")
            },
        ),

        "partager" to listOf(
            f("partager.chacun", "On partage : combien chacun ?") { phase, r ->
                val (children, each) = share(r); val total = children * each
                // share gives 2 to 5 children with 2 to 6 each, so the total runs from 4 to 30.
                MathQ("On partage $total billes entre $children enfants. Chacun en a autant. " +
                        "Combien chacun ?",
                    Vis.Groups(List(children) { each }).limit(phase), each,
                    choices(each, listOf(children, each + 1), r), Vis.Groups(List(children) { each }),
                    "Une bille à chacun, puis encore une, jusqu'au bout : on compte une part.")
            },
            f("partager.trou", "3 × ? = 12") { phase, r ->
                val (parts, each) = share(r); val total = parts * each
                // Same draw as partager.chacun, written as a missing factor.
                MathQ("$parts × ? = $total", Vis.Groups(List(parts) { each }).limit(phase), each,
                    choices(each, listOf(parts, each + 1), r), Vis.Groups(List(parts) { each }),
                    "$parts parts pareilles font $total.")
            },
            f("partager.combien_enfants", "4 billes chacun : combien d'enfants ?") { phase, r ->
                val (children, each) = share(r); val total = children * each
                // The answer is the number of parts. The lures put in the share size or add one.
                MathQ("On a $total billes. On en donne $each à chaque enfant. Combien d'enfants " +
                        "en reçoivent ?",
                    Vis.Groups(List(children) { each }).limit(phase), children,
                    choices(children, listOf(each, children + 1), r), Vis.Groups(List(children) { each }),
                    "On fait des parts de $each : on compte les parts.")
            },
        ),

        // ── PROBLÈMES ─────────────────────────────────────────────────────────────────────────────────

        "pb-ajout" to listOf(
            f("pb-ajout.recoit", "On lui en donne : combien maintenant ?") { phase, r ->
                val (name, thing, n, add) = story(phase, r)
                // The final question sentence is kept in q and reused as the clue.
                val q = "Combien de $thing a $name maintenant ?"
                // pickVis shows the loose groups at phase 0, the model at phase 1 and nothing at
                // phase 2; the model is also the help picture. seek must match the first argument
                // of seekOf exactly, because seekOf always places that argument among the shuffled
                // options. The lure n - add is negative when add > n and is then dropped by
                // choices.
                MathQ("$name a $n $thing. On lui en donne $add. $q",
                    pickVis(phase, Vis.Groups(listOf(n, add)), Vis.Model(n + add, listOf(n, add), -1)),
                    n + add, choices(n + add, listOf(n - add, n + add + 10), r),
                    Vis.Model(n + add, listOf(n, add), -1),
                    "Il y en a plus qu'avant : on cherche tout ensemble. $n + $add.",
                    seek = "Tout ensemble",
                    seekChoices = seekOf("Tout ensemble", listOf("Ce qui reste", "L'écart entre les deux"), r),
                    clue = q)
            },
            f("pb-ajout.perd", "Il en perd : combien en reste-t-il ?") { phase, r ->
                val (name, thing, n, lost) = story(phase, r); val total = n + lost
                // story's last field is read here as the number lost. n is what remains and total
                // is what there was.
                val q = "Combien de $thing reste-t-il à $name ?"
                // Example n=5, lost=3: total 8, answer 5, lures 11 and 6.
                MathQ("$name a $total $thing. $name en perd $lost. $q",
                    pickVis(phase, Vis.Groups(listOf(total), crossed = lost),
                        Vis.Model(total, listOf(lost, n), 1)),
                    n, choices(n, listOf(total + lost, n + 1), r), Vis.Model(total, listOf(lost, n), 1),
                    "Il y en a moins qu'avant : on cherche ce qui reste. $total - $lost.",
                    seek = "Ce qui reste",
                    seekChoices = seekOf("Ce qui reste", listOf("Tout ensemble", "Ce qui a été ajouté"), r),
                    clue = q)
            },
            f("pb-ajout.recu", "Combien en a-t-il reçu ?") { phase, r ->
                val (name, thing, n, add) = story(phase, r)
                // The answer is the added part. The lures are n + add + n and add + 1.
                val q = "Combien de $thing sont arrivées ?"
                MathQ("$name avait $n $thing. $name en reçoit d'autres. Maintenant, " +
                        "$name en a ${n + add}. $q",
                    pickVis(phase, Vis.Groups(listOf(n, add)),
                        Vis.Model(n + add, listOf(n, add), 1)),
                    add, choices(add, listOf(n + add + n, add + 1), r), Vis.Model(n + add, listOf(n, add), 1),
                    "Le tout est ${n + add}, une partie est $n : on cherche ce qui a été ajouté.",
                    seek = "Ce qui a été ajouté",
                    seekChoices = seekOf("Ce qui a été ajouté", listOf("Tout ensemble", "Ce qui reste"), r),
                    clue = q)
            },
            f("pb-ajout.piege_avant", "Il en reste… combien au début ?") { phase, r ->
                val (name, thing, n, given) = story(phase, r)
                // The word « reste » appears, but the question asks for the start: the answer is n
                // + given.
                val q = "Au début, combien de $thing avait $name ?"
                // The lure n - given is the subtraction the wording suggests; it is dropped when
                // negative.
                MathQ("$name a donné $given $thing. Maintenant, il lui en reste $n. $q",
                    pickVis(phase, Vis.Groups(listOf(n, given)),
                        Vis.Model(n + given, listOf(n, given), -1)),
                    n + given, choices(n + given, listOf(n - given, n + given + 1), r),
                    Vis.Model(n + given, listOf(n, given), -1),
                    "Le mot « reste » est là, mais on cherche ce qu'il y avait au début : ce qui reste et " +
                        "ce qui est donné, ensemble. $n + $given.",
                    seek = "Ce qu'il y avait au début",
                    seekChoices = seekOf("Ce qu'il y avait au début", listOf("Ce qui reste", "L'écart entre les deux"), r),
                    clue = q)
            },
        ),

        "pb-compare" to listOf(
            f("pb-compare.de_plus", "Combien de plus ?") { phase, r ->
                val c = randomComparison(phase, r); val many = c.few + c.difference
                // many = few + difference, and secondName is the one with more.
                val q = "Combien de ${c.things} de plus a ${c.secondName} ?"
                // Phase 0 shows the two rows, phase 1 the comparison picture, phase 2 nothing.
                // Example few 4, difference 3: many 7, answer 3, lures 7 and 11.
                MathQ("${c.secondName} a $many ${c.things}. ${c.firstName} en a ${c.few}. $q",
                    pickVis(phase, Vis.Rows(many, c.few, c.secondName, c.firstName),
                        Vis.Compare(many, c.few, c.secondName, c.firstName)),
                    c.difference, choices(c.difference, listOf(many, c.few + many), r),
                    Vis.Compare(many, c.few, c.secondName, c.firstName),
                    "On cherche l'écart entre $many et ${c.few}.",
                    seek = "L'écart entre les deux",
                    seekChoices = seekOf("L'écart entre les deux", listOf("Tout ensemble", "Ce qu'a celui qui en a le plus"), r),
                    clue = q)
            },
            f("pb-compare.en_a_plus", "Il en a 5 de plus : combien en a-t-il ?") { phase, r ->
                val c = randomComparison(phase, r); val many = c.few + c.difference
                val q = "Combien de ${c.things} a ${c.secondName} ?"
                // The answer is many. The lure few - difference is dropped by choices when it is
                // negative.
                MathQ("${c.firstName} a ${c.few} ${c.things}. ${c.secondName} en a ${c.difference} de " +
                        "plus. $q",
                    pickVis(phase, Vis.Rows(many, c.few, c.secondName, c.firstName),
                        Vis.Compare(many, c.few, c.secondName, c.firstName, unknownB = true)),
                    many, choices(many, listOf(c.few - c.difference, c.difference), r),
                    Vis.Compare(many, c.few, c.secondName, c.firstName, unknownB = true),
                    "${c.secondName} en a autant que ${c.firstName}, et ${c.difference} de plus.",
                    seek = "Ce qu'a celui qui en a le plus",
                    seekChoices = seekOf("Ce qu'a celui qui en a le plus",
                        listOf("L'écart entre les deux", "Ce qu'a celui qui en a le moins"), r),
                    clue = q)
            },
            f("pb-compare.piege_de_plus", "C'est 5 de plus que Tom : combien en a Tom ?") { phase, r ->
                val c = randomComparison(phase, r); val many = c.few + c.difference
                val q = "Combien de ${c.things} a ${c.firstName} ?"
                // « de plus » is said of secondName, but the question asks about firstName. The
                // answer is few, and the lures are many + difference and difference.
                MathQ("${c.secondName} a $many ${c.things}. C'est ${c.difference} de plus que " +
                        "${c.firstName}. $q",
                    pickVis(phase, Vis.Rows(many, c.few, c.secondName, c.firstName),
                        Vis.Compare(many, c.few, c.secondName, c.firstName, unknownSmall = true)),
                    c.few, choices(c.few, listOf(many + c.difference, c.difference), r),
                    Vis.Compare(many, c.few, c.secondName, c.firstName, unknownSmall = true),
                    "« De plus » parle de ${c.secondName}. ${c.firstName} en a moins : $many - ${c.difference}.",
                    seek = "Ce qu'a celui qui en a le moins",
                    seekChoices = seekOf("Ce qu'a celui qui en a le moins",
                        listOf("Ce qu'a celui qui en a le plus", "L'écart entre les deux"), r),
                    clue = q)
            },
            f("pb-compare.piege_de_moins", "C'est 5 de moins que Tom : combien en a Tom ?") { phase, r ->
                val c = randomComparison(phase, r); val many = c.few + c.difference
                val q = "Combien de ${c.things} a ${c.secondName} ?"
                // « de moins » is said of firstName, and secondName is asked. The answer is few +
                // difference, with the same lures as pb-compare.en_a_plus.
                MathQ("${c.firstName} a ${c.few} ${c.things}. C'est ${c.difference} de moins que " +
                        "${c.secondName}. $q",
                    pickVis(phase, Vis.Rows(many, c.few, c.secondName, c.firstName),
                        Vis.Compare(many, c.few, c.secondName, c.firstName, unknownB = true)),
                    many, choices(many, listOf(c.few - c.difference, c.difference), r),
                    Vis.Compare(many, c.few, c.secondName, c.firstName, unknownB = true),
                    "« De moins » parle de ${c.firstName}. ${c.secondName} en a plus : ${c.few} + ${c.difference}.",
                    seek = "Ce qu'a celui qui en a le plus",
                    seekChoices = seekOf("Ce qu'a celui qui en a le plus", listOf("Ce qu'a celui qui en a le moins", "L'écart entre les deux"), r),
                    clue = q)
            },
        ),

        "pb-groupes" to listOf(
            f("pb-groupes.en_tout", "Des sacs pareils : combien en tout ?") { phase, r ->
                val (n, each, thing) = bags(phase, r)
                val q = "Combien de $thing en tout ?"
                // bags gives 2 to 5 bags. Each holds 2 to 5 things at phase 0 and 2 to 10 later.
                MathQ("Il y a ${n} sacs. Dans chaque sac, il y a $each $thing. $q",
                    pickVis(phase, Vis.Groups(List(n) { each }, byGroup = true),
                        Vis.Model(n * each, List(n) { each }, -1)),
                    n * each, choices(n * each, listOf(n + each, n * each + each), r),
                    Vis.Model(n * each, List(n) { each }, -1),
                    "$n sacs pareils de $each : $n fois $each.",
                    seek = "Tout ensemble",
                    seekChoices = seekOf("Tout ensemble", listOf("Une part", "Le nombre de parts"), r),
                    clue = q)
            },
            f("pb-groupes.une_part", "Autant dans chaque sac : combien dans un sac ?") { phase, r ->
                val (n, each, thing) = bags(phase, r); val total = n * each
                val q = "Combien de $thing dans un sac ?"
                // The answer is one part. The lures are the bag count n and each + 1.
                MathQ("On range $total $thing dans $n sacs, autant dans chaque sac. $q",
                    pickVis(phase, Vis.Groups(List(n) { each }),
                        Vis.Model(total, List(n) { each }, 0)),
                    each, choices(each, listOf(n, each + 1), r), Vis.Model(total, List(n) { each }, 0),
                    "$total en $n parts pareilles.",
                    seek = "Une part",
                    seekChoices = seekOf("Une part", listOf("Tout ensemble", "Le nombre de parts"), r),
                    clue = q)
            },
            f("pb-groupes.combien_sacs", "5 dans chaque sac : combien de sacs ?") { phase, r ->
                val (n, each, thing) = bags(phase, r); val total = n * each
                val q = "Combien de sacs faut-il ?"
                // The help picture here is the groups picture, not the model used by the other
                // pb-groupes forms.
                MathQ("On a $total $thing. On en met $each dans chaque sac. $q",
                    pickVis(phase, Vis.Groups(List(n) { each }, byGroup = true),
                        Vis.Model(total, List(n) { each }, -1)),
                    n, choices(n, listOf(each, n + 1), r), Vis.Groups(List(n) { each }, byGroup = true),
                    "Des sacs de $each jusqu'à $total : on compte les sacs.",
                    seek = "Le nombre de parts",
                    seekChoices = seekOf("Le nombre de parts", listOf("Une part", "Tout ensemble"), r),
                    clue = q)
            },
            f("pb-groupes.piege_partage", "Après le partage, chacun en a 4 : combien au début ?") { phase, r ->
                val (n, each, thing) = bags(phase, r); val q = "Combien de $thing y avait-il à partager ?"
                // The word « partage » appears, but the total n × each is asked. The lures are one
                // share and n + each.
                MathQ("Après un partage, chacun des $n enfants a $each $thing. $q",
                    pickVis(phase, Vis.Groups(List(n) { each }, byGroup = true),
                        Vis.Model(n * each, List(n) { each }, -1)),
                    n * each, choices(n * each, listOf(each, n + each), r), Vis.Model(n * each, List(n) { each }, -1),
                    "Le mot « partage » est là, mais on cherche tout ce qu'il y avait : $n fois $each.",
                    seek = "Tout ensemble",
                    seekChoices = seekOf("Tout ensemble", listOf("Une part", "Le nombre de parts"), r),
                    clue = q)
            },
        ),

        // ── GRANDEURS ─────────────────────────────────────────────────────────────────────────────────

        "monnaie" to listOf(
            f("monnaie.en_tout", "Combien d'euros en tout ?", 0..1) { phase, r ->
                val (c, t, u) = money(r); val n = c * 100 + t * 10 + u
                // Limited to phases 0..1, as the amount is only in the picture. Example c=1, t=2,
                // u=3: answer 123, lures 132 and 6.
                MathQ("Combien d'euros en tout ?",
                    Vis.Money(c, t, u).limit(phase), n,
                    choices(n, listOf(c * 100 + u * 10 + t, c + t + u), r), Vis.Money(c, t, u),
                    "Un billet de 100, c'est 100 €. Un billet de 10, c'est 10 €. Une pièce, 1 €.")
            },
            f("monnaie.liste", "2 billets de 10 € et 3 pièces de 1 € : combien d'euros ?") { phase, r ->
                val (c, t, u) = money(r); val n = c * 100 + t * 10 + u
                // Zero counts are left out of the sentence. money() makes u at least 5 when c and
                // t are both 0, so the list is never empty.
                val said = listOf(
                    c.takeIf { it > 0 }?.let { "${plural(it, "billet")} de 100 €" },
                    t.takeIf { it > 0 }?.let { "${plural(it, "billet")} de 10 €" },
                    u.takeIf { it > 0 }?.let { "${plural(it, "pièce")} de 1 €" },
                ).filterNotNull().joinToString(", ")
                // Same amount as monnaie.en_tout, but stated in words, so this form also runs at
                // phase 2.
                MathQ("$said : combien d'euros ?",
                    Vis.Money(c, t, u).limit(phase), n,
                    choices(n, listOf(c + t + u, c * 100 + u * 10 + t), r), Vis.Money(c, t, u),
                    "On compte les billets de 100, puis de 10, puis les pièces.")
            },
            f("monnaie.billets10", "Pour payer 40 €, combien de billets de 10 € ?") { phase, r ->
                val n = r.nextInt(1, 10)
                // n runs from 1 to 9 ten-euro notes. The lures are the amount itself and one note
                // too many.
                MathQ("Il faut payer ${n * 10} €. Combien de billets de 10 € ?",
                    Vis.Money(0, n, 0).limit(phase), n,
                    choices(n, listOf(n * 10, n + 1), r), Vis.Money(0, n, 0),
                    "Un billet de 10 €, c'est 10 € : $n billets font ${n * 10} €.")
            },
            f("monnaie.pieces", "Il manque combien de pièces de 1 € ?") { phase, r ->
                val m = r.nextInt(0, 3); val t = r.nextInt(1, 10); val u = r.nextInt(1, 10)
                // m runs from 0 to 2 hundred-euro notes, t from 1 to 9 ten-euro notes, and u from
                // 1 to 9 coins; the coins are the answer.
                val given = m * 100 + t * 10; val total = given + u
                // The hundred-euro part is left out when m is 0. Example m=1, t=3, u=4: « Tu dois
                // payer 134 €. Tu donnes 1 billet de 100 € et 3 billets de 10 €. », answer 4.
                val pay = listOfNotNull(m.takeIf { it > 0 }?.let { plural(it, "billet") + " de 100 €" },
                    "${plural(t, "billet")} de 10 €").joinToString(" et ")
                MathQ("Tu dois payer $total €. Tu donnes $pay. Combien de pièces de 1 € faut-il encore ?",
                    Vis.Money(m, t, u).limit(phase), u,
                    choices(u, listOf(t, u + 1), r), Vis.Money(m, t, u),
                    "$pay font $given €. Pour aller à $total €, il faut $u pièces.")
            },
            f("monnaie.rendre", "Tu paies avec 10 € : combien te rend-on ?") { phase, r ->
                val price = r.nextInt(1, 10)
                // Change from a 10 € note, drawn with the ten-frame picture. price runs from 1 to
                // 9 and the answer is 10 - price.
                MathQ("Le jouet coûte $price €. Tu paies avec un billet de 10 €. " +
                        "Combien d'euros te rend-on ?",
                    Vis.Frame(price).limit(phase), 10 - price,
                    choices(10 - price, listOf(price, 11 - price), r), Vis.Frame(price),
                    "De $price € pour aller à 10 €, il faut ${10 - price} €.")
            },
        ),
    )

    /**
     * Returns every form of the notion when phase is null, otherwise only the forms whose phases
     * contain it. An unknown notion id gives an empty list.
     */
    fun forms(n: Notion, phase: Int? = null) = (FORMS[n.id] ?: emptyList())
        .filter { phase == null || phase in it.phases }
    /**
     * Searches every list in FORMS; null when no form has this id.
     */
    fun form(id: String) = FORMS.values.flatten().firstOrNull { it.id == id }

    // Une façon pas encore utilisée dans la série, de préférence pas encore réussie.
    fun chooseForm(n: Notion, phase: Int, ok: Set<String>, used: Collection<String>, r: Random): MathForm {
        // Throws when the notion has no form for this phase, because random() fails on an empty
        // list. phase() keeps phases within 0..2, where every list has a form.
        val all = forms(n, phase)
        // Forms already used in the series are avoided; if all of them were used, the whole list
        // comes back.
        val pool = all.filter { it.id !in used }.ifEmpty { all }
        // Within that pool, forms not yet succeeded are preferred. Example forms A, B, C with used
        // {A} and ok {B}: the pool is B, C, then only C remains.
        return (pool.filter { it.id !in ok }.ifEmpty { pool }).random(r)
    }

    // Jusqu'à trois autres façons, une par libellé : les pas encore vues d'abord, mélangées.
    fun others(n: Notion, seen: Collection<String>, r: Random): List<MathForm> {
        // One form per label, with phase ignored; distinctBy keeps the first form with each label.
        val pool = forms(n).distinctBy { it.label }
        // Unseen forms are shuffled and put first, seen ones follow in list order, and at most
        // three are returned.
        return (pool.filter { it.id !in seen }.shuffled(r) + pool.filter { it.id in seen }).take(3)
    }

    /**
     * Picks among the forms allowed at this phase with no preference and lets it build the
     * question; make stamps the form id on the result.
     */
    fun question(n: Notion, phase: Int, r: Random): MathQ = forms(n, phase).random(r).make(phase, r)

    // La bonne réponse et deux leurres distincts entre 0 et 1000, dans le désordre.
    fun choices(answer: Int, lures: List<Int>, r: Random): List<Int> =
        (lures + listOf(answer + 1, answer - 1, answer + 10, answer + 2))
            .filter { it in 0..1000 && it != answer }.distinct().take(2)
            .plus(answer).shuffled(r)

    // L'énoncé tel qu'il se dit à voix haute.
    fun spoken(t: String): String =
        t.replace("+ ?", "plus combien")
            .replace("- ?", "moins combien")
            .replace("× ?", "fois combien")
            .replace("= ?", "égale combien")
            .replace("? +", "combien plus")
            .replace(" + ", " plus ")
            .replace(" - ", " moins ")
            .replace(" × ", " fois ")
            .replace(" = ", " égale ")
            .replace("?", " ")
            .replace("  ", " ")
            .trim()

    /**
     * French plural: only counts above 1 take the plural form, so 0 and 1 stay singular, e.g. « 0
     * unité ».
     */
    private fun plural(n: Int, one: String, several: String = one + "s") =
        "$n ${if (n > 1) several else one}"

    // Réponses en mots : les choix sont des indices, le texte de chacun est dans la table.
    private fun wordsFor(right: String, others: List<String>, r: Random): Pair<List<Int>, Map<Int, String>> {
        // The right phrase goes first, so it gets index 0.
        val words = listOf(right) + others
        // Index-to-text map, passed on as MathQ.names.
        val labels = words.withIndex().associate { (i, w) -> i to w }
        // Only the index order is shuffled. The map stays fixed, so the answer stays 0.
        return labels.keys.toList().shuffled(r) to labels
    }

    /**
     * The right string is among the options. It must match the seek passed by the caller
     * exactly, character for character.
     */
    private fun seekOf(right: String, others: List<String>, r: Random): List<String> =
        (listOf(right) + others).shuffled(r)

    /**
     * Hundreds run 1..9 and units 0..9. The tens are 0 on a 1-in-4 draw and 0..9 otherwise, so a
     * zero in the tens comes up with probability 1/4 + 3/4 × 1/10 = 0.325, and n lies between 100
     * and 999.
     */
    private fun randomHundredsTensUnits(r: Random): Triple<Int, Int, Int> =
        Triple(r.nextInt(1, 10), if (r.nextInt(4) == 0) 0 else r.nextInt(0, 10), r.nextInt(0, 10))

    /**
     * Number-line step sizes, each drawn with equal chance.
     */
    private val STEPS = listOf(1, 10, 100)
    private fun line(r: Random): Triple<Int, Int, Int> {
        val step = STEPS[r.nextInt(STEPS.size)]
        // The start keeps the numbers reached below 1000. Step 1 starts at 0..89 and reaches at
        // most 98, step 10 starts at a multiple of 10 up to 890 and reaches at most 980, and step
        // 100 starts at 0 and reaches at most 900.
        val start = when (step) {
            1 -> r.nextInt(0, 90)
            10 -> r.nextInt(0, 90) * 10
            else -> 0
        }
        // The third element is the number of bonds, 1 to 9.
        return Triple(start, step, r.nextInt(1, 10))
    }

    private fun sub(r: Random): Pair<Int, Int> {
        // n runs from 6 to 18, and the part removed runs from 2 to min(10, n) - 1, so at least 1
        // is left: with n = 6 at most 5 is removed, and with n ≥ 10 at most 9.
        val n = r.nextInt(6, 19); return n to r.nextInt(2, minOf(10, n))
    }

    private fun split(r: Random): Triple<Int, Int, Int> {
        val n = r.nextInt(6, 19)
        // The red part runs from 1 to min(10, n) - 1, so the blue part n - part is at least 1.
        val part = r.nextInt(1, minOf(10, n))
        return Triple(n, part, n - part)
    }

    /**
     * q is the name with the larger count b, and p the one with a.
     */
    private data class Gap(val a: Int, val b: Int, val q: String, val p: String)
    private fun gap(r: Random): Gap {
        /**
         * a runs from 4 to 12, and b adds 1 to 7 to it, so the difference is 1 to 7.
         */
        val a = r.nextInt(4, 13)
        /**
         * A shuffled copy, so the two names taken are different entries of NAMES.
         */
        val (first, second) = NAMES.shuffled(r).take(2)
        return Gap(a, r.nextInt(1, 8) + a, second, first)
    }

    /**
     * k runs from 2 to 5 groups, with a group size picked from 2, 3, 4, 5 and 10.
     */
    private fun randomGroupSizes(r: Random): Pair<Int, Int> =
        r.nextInt(2, 6) to listOf(2, 3, 4, 5, 10)[r.nextInt(5)]

    /**
     * 2 to 5 parts of 2 to 6 each.
     */
    private fun share(r: Random): Pair<Int, Int> = r.nextInt(2, 6) to r.nextInt(2, 7)

    // Au moins 5 € quand il n'y a aucun billet.
    private fun money(r: Random): Triple<Int, Int, Int> {
        val c = r.nextInt(0, 3)
        val t = r.nextInt(0, 10)
        // With no note drawn (c + t = 0) the coins start at 5, so the amount is at least 5 €;
        // otherwise the coins run from 0 to 9.
        return Triple(c, t, r.nextInt(if (c + t == 0) 5 else 0, 10))
    }

    /**
     * The last field is read as the amount added, lost or given, depending on the form.
     */
    private data class Story(val name: String, val thing: String, val n: Int, val add: Int)
    private fun story(phase: Int, r: Random): Story {
        /**
         * Phase 0 keeps n within 3..9 and the second amount within 2..9. Later phases allow n up
         * to 40 and the second amount up to 29.
         */
        val ceiling = if (phase == 0) 9 else 40
        return Story(NAMES[r.nextInt(NAMES.size)], THINGS[r.nextInt(THINGS.size)],
            n = r.nextInt(3, ceiling + 1), add = r.nextInt(2, if (phase == 0) 10 else 30))
    }

    private data class Comparison(val firstName: String, val secondName: String, val things: String,
                                  val few: Int, val difference: Int)
    private fun randomComparison(phase: Int, r: Random): Comparison {
        /**
         * Two different names; secondName is the one given more.
         */
        val (firstName, secondName) = NAMES.shuffled(r).take(2)
        /**
         * few runs from 3 to 9 at phase 0 and 3 to 39 later; difference runs from 1 to 7 at phase
         * 0 and 1 to 19 later.
         */
        return Comparison(firstName, secondName, THINGS[r.nextInt(THINGS.size)],
            r.nextInt(3, if (phase == 0) 10 else 40), r.nextInt(1, if (phase == 0) 8 else 20))
    }

    /**
     * 2 to 5 groups of 2 to 5 at phase 0 or 2 to 10 later, with a noun from THINGS.
     */
    private fun bags(phase: Int, r: Random): Triple<Int, Int, String> =
        Triple(r.nextInt(2, 6), r.nextInt(2, if (phase == 0) 6 else 11), THINGS[r.nextInt(THINGS.size)])

    // Trois nombres distincts de la même centaine ; aux phases 0 et 1 on répond A, B ou C.
    private fun rank(phase: Int, r: Random, ask: String, target: (List<Int>) -> Int, help: String): MathQ {
        // hundreds runs from 1 to 8. Each number adds 0..99 or 0..199 on a coin flip, so the three
        // numbers lie between hundreds*100 and hundreds*100 + 199, at most 999, and can reach the
        // next hundred.
        val hundreds = r.nextInt(1, 9)
        // distinct on an unbounded sequence keeps drawing until three different numbers appear.
        val numbers = generateSequence { hundreds * 100 + r.nextInt(0, if (r.nextBoolean()) 100 else 200) }
            .distinct().take(3).toList()
        // target picks the max, the min, or the middle value of the sorted list.
        val value = target(numbers)
        if (phase < 2) {
            // At phases 0 and 1 the choices are the indices 0, 1, 2, named A, B, C in generation
            // order. The answer is the index of the target value, and the numbers reach the screen
            // only through Vis.Many.
            return MathQ("$ask : A, B ou C ?", Vis.Many(numbers), numbers.indexOf(value), listOf(0, 1, 2),
                Vis.Many(numbers, true), help, names = mapOf(0 to "A", 1 to "B", 2 to "C"))
        }
        // At phase 2 there is no picture: the numbers themselves are shuffled as choices and the
        // answer is the value.
        return MathQ("$ask ?", null, value, numbers.shuffled(r), Vis.Many(numbers, true), help)
    }

    // Le matériel n'est montré qu'aux phases 0 et 1.
    private fun Vis.limit(phase: Int): Vis? = if (phase >= 2) null else this

    // Phase 0 : le matériel ; phase 1 : le schéma ; ensuite, rien.
    private fun pickVis(phase: Int, concrete: Vis, image: Vis): Vis? = when (phase) {
        // Phase 0 shows the concrete picture and phase 1 the schema; any other phase gets no
        // picture.
        0 -> concrete
        1 -> image
        else -> null
    }
}
