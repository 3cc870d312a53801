/*
 * Builds randomized school questions as Act values. The makers map links each exercise id to a
 * lambda that draws from the Random it is given. The private word and fact lists supply the
 * content, and the helpers choice, number, text and sort fill in a blank Act. expand walks a
 * lesson's act list: it reshuffles multiple-choice acts through mixed, and replaces each "gen" act
 * with new questions from make, rejecting any already seen in that lesson. It places bilan acts
 * after all the others. makeForm and conjForm turn one generated question into a variant (multiple
 * choice, true/false, tense recognition, correction) by reading its prompt and answers back. Each
 * random draw in this object goes through the passed Random.
 */
package fr.solnenor.ecole

import java.text.Normalizer
import kotlin.random.Random

/**
 * Moteur de génération de questions.
 * Chaque exercice (clé "theme_chapitre") est associé à un générateur qui
 * fabrique une nouvelle question aléatoire à chaque appel.
 */
object Gen {

    // ---------------------------------------------------------------------------------------
    // Listes de mots communes (prénoms, objets…) — utilisées par les problèmes et phrases.
    // ---------------------------------------------------------------------------------------
    private val NAMES = listOf("Léa", "Tom", "Inès", "Sam", "Jade", "Noé", "Lina", "Hugo", "Mila", "Adam", "Zoé", "Nino")
    /**
     * Must hold the exact spellings used in NAMES, because pron and pronCap test membership by
     * string equality; any name not listed here gets the masculine pronoun.
     */
    private val FEM_NAMES = setOf("Léa", "Inès", "Jade", "Lina", "Mila", "Zoé")

    /** Un objet comptable, avec son pluriel. */
    private class Thing(val sg: String, val many: String)
    /**
     * The plural is stored explicitly rather than built by adding "s", which matters for entries
     * such as "carte de foot" → "cartes de foot". The problem generators insert `many` into their
     * sentences.
     */
    private val THINGS = listOf(
        Thing("feutre", "feutres"), Thing("crayon", "crayons"),
        Thing("autocollant", "autocollants"), Thing("bille", "billes"),
        Thing("image", "images"), Thing("perle", "perles"),
        Thing("carte de foot", "cartes de foot"), Thing("livre", "livres"),
        Thing("coquillage", "coquillages"), Thing("timbre", "timbres"),
        Thing("pomme", "pommes"), Thing("ballon", "ballons")
    )

    /**
     * Gender comes only from FEM_NAMES, so a name missing from that set, or spelled with different
     * accents, is treated as masculine.
     */
    private fun pron(who: String) = if (who in FEM_NAMES) "elle" else "il"
    private fun pronCap(who: String) = if (who in FEM_NAMES) "Elle" else "Il"

    /** Heure au format « 7 h », « 7 h 05 », « 7 h 30 ». */
    fun fmtTime(h: Int, m: Int) = when { m == 0 -> "$h h"; m < 10 -> "$h h 0$m"; else -> "$h h $m" }
    /** Fraction en lettres : numérateur en mots et nom du dénominateur, au pluriel si n > 1. */
    fun fracWords(n: Int, d: Int): String {
        // The denominator name comes from FRAC_NAMES, falling back to "<d>e" for unlisted
        // denominators such as 7 → "7e". A numerator of 1 becomes "un"; others come from Words.of.
        // The plural "s" is added only for n > 1 when the name does not already end in s. So
        // fracWords(1, 2) = "un demi", fracWords(3, 4) ends in "quarts", and fracWords(2, 3) ends
        // in "tiers" with no extra s.
        val name = FRAC_NAMES[d] ?: "${d}e"; val num = if (n == 1) "un" else Words.of(n); val pl = if (n > 1 && !name.endsWith("s")) "s" else ""
        return "$num $name$pl"
    }

    // ---------------------------------------------------------------------------------------
    // Explications pédagogiques.
    // ---------------------------------------------------------------------------------------
    /** Pose verticale d'une addition, justifiée par l'algorithme enseigné : unités, dizaines, centaines... */
    fun explainAdd(a: Int, b: Int): String {
        // Adds column by column with a carry. A two-digit sum of units (at most 18) gives a carry
        // of exactly 1. Example 478 + 256: units 8 + 6 = 14, write 4 and carry 1; tens 7 + 5 + 1 =
        // 13, write 3 and carry 1; hundreds 4 + 2 + 1 = 7; result 734.
        val u1 = a % 10; val u2 = b % 10; val us = u1 + u2; val r1 = us/10
        val t1 = (a/10)%10; val t2 = (b/10)%10; val ts = t1 + t2 + r1; val r2 = ts/10
        // Everything above the tens counts as "hundreds", so a thousands digit would be folded in
        // here. add_col keeps a ≤ 699 and b ≤ 299, which caps hs at 9.
        val h1 = a/100; val h2 = b/100; val hs = h1 + h2 + r2
        return "Unités : $u1 + $u2 = $us" + (if (r1>0) ", j'écris ${us%10} et je retiens 1" else "") +
            ". Dizaines : $t1 + $t2" + (if (r1>0) " + 1" else "") + " = $ts" + (if (r2>0) ", j'écris ${ts%10} et je retiens 1" else "") +
            ". Centaines : $h1 + $h2" + (if (r2>0) " + 1" else "") + " = $hs. " +
            "Résultat : ${a + b}."
    }

    /** Explication soustraire pas a pas (avec ou sans emprunt) */
    fun explainSub(a: Int, b: Int): String {
        // Subtracts column by column, assuming a ≥ b. A borrow lowers the next column's top digit
        // by one before that column is compared. Example 534 − 172: units 4 − 2 = 2; tens 3 < 7,
        // so borrow, 13 − 7 = 6; hundreds 5 − 1 = 4, and 4 − 1 = 3; result 362.
        val sb = StringBuilder()
        val unites1 = a % 10
        val unites2 = b % 10
        val borrowU = unites1 < unites2
        sb.append("Unités : ")
        sb.append(if (borrowU) "$unites1 < $unites2, j'emprunte une dizaine : ${unites1 + 10} − $unites2 = ${unites1 + 10 - unites2}"
                  else "$unites1 − $unites2 = ${unites1 - unites2}")
        sb.append(". ")
        // Only one level of borrowing is modeled. If the top tens digit were 0 and a borrow
        // happened, this value would become −1, which is why sub_col never draws a top number with
        // a 0 in the tens.
        val dizaines1 = (a / 10 % 10) - (if (borrowU) 1 else 0)
        val dizaines2 = b / 10 % 10
        val borrowD = dizaines1 < dizaines2
        sb.append("Dizaines : ")
        sb.append(if (borrowD) "$dizaines1 < $dizaines2, j'emprunte une centaine : ${dizaines1 + 10} − $dizaines2 = ${dizaines1 + 10 - dizaines2}"
                  else "$dizaines1 − $dizaines2 = ${dizaines1 - dizaines2}")
        sb.append(". ")
        // Takes everything above the tens, so a four-digit top number would show its thousands
        // merged into this column. sub_col keeps a ≤ 999.
        val centaines1 = (a / 100) - (if (borrowD) 1 else 0)
        val centaines2 = b / 100
        sb.append("Centaines : $centaines1 − $centaines2 = ${centaines1 - centaines2}. ")
        // The final line always states the true difference a − b, independently of the per-column
        // text.
        sb.append("Résultat : ${a - b}.")
        return sb.toString()
    }

    // ---------------------------------------------------------------------------------------
    // ORTHOGRAPHE ET VOCABULAIRE : homophones, m/n, c/ç, g/ge/gu, synonymes, contraires, familles.
    // ---------------------------------------------------------------------------------------
    private val HOMO = listOf(
        Homo("Léa ___ un vélo rouge.", "a", listOf("a", "à"), "On peut dire « avait » : c'est le verbe avoir, a sans accent."),
        Homo("Je vais ___ l'école.", "à", listOf("a", "à"), "On ne peut pas dire « avait » : c'est à avec un accent."),
        Homo("Tom ___ faim.", "a", listOf("a", "à"), "Tom avait faim : verbe avoir."),
        Homo("Le gâteau ___ la fraise est délicieux.", "à", listOf("a", "à"), "On ne peut pas dire « avait » : à."),
        Homo("Le chat ___ le chien jouent.", "et", listOf("et", "est"), "On peut dire « et puis » : et."),
        Homo("Ma sœur ___ malade.", "est", listOf("et", "est"), "On peut dire « était » : c'est le verbe être."),
        Homo("Le ciel ___ bleu.", "est", listOf("et", "est"), "Le ciel était bleu : est."),
        Homo("J'aime le foot ___ le dessin.", "et", listOf("et", "est"), "On peut dire « et puis » : et."),
        Homo("Mes amis ___ en retard.", "sont", listOf("son", "sont"), "On peut dire « étaient » : sont."),
        Homo("Hugo range ___ cartable.", "son", listOf("son", "sont"), "On peut dire « mon cartable » : son."),
        Homo("Les feutres ___ dans la trousse.", "sont", listOf("son", "sont"), "Les feutres étaient… : sont."),
        Homo("Zoé promène ___ chien.", "son", listOf("son", "sont"), "On peut dire « mon chien » : son."),
        Homo("Les enfants ___ gagné le match.", "ont", listOf("on", "ont"), "On peut dire « avaient » : ont."),
        Homo("___ va au parc cet après-midi.", "On", listOf("On", "Ont"), "On peut dire « il va » : on."),
        Homo("Mes parents ___ une voiture grise.", "ont", listOf("on", "ont"), "Mes parents avaient… : ont."),
        Homo("Le samedi, ___ fait des crêpes.", "on", listOf("on", "ont"), "On peut dire « il fait » : on.")
    )

    /**
     * Each pair holds a word with "_" where the nasal letter goes, plus the letter that fills it.
     * fr_mbp offers only "m" and "n", so every answer here must be one of those two.
     */
    private val MBP = listOf(
        "la la_pe" to "m", "une ja_be" to "m", "un ta_bour" to "m", "un po_pier" to "m",
        "une cha_bre" to "m", "l'o_bre" to "m", "un ti_bre" to "m", "du ja_bon" to "m",
        "to_ber" to "m", "co_pter" to "m", "un cha_pion" to "m", "une co_pote" to "m",
        "un pa_talon" to "n", "une mo_tagne" to "n", "un e_fant" to "n", "une de_t" to "n",
        "le ve_tre" to "n", "cha_ter" to "n", "une ta_te" to "n", "un o_cle" to "n",
        "la vi_gtaine" to "n", "un co_te" to "n"
    )

    /**
     * Same shape as MBP. The answer must be "c" or "ç", the only two options fr_cc shows.
     */
    private val CEDILLE = listOf(
        "un gar_on" to "ç", "une le_on" to "ç", "un gla_on" to "ç", "un ma_on" to "ç",
        "re_u" to "ç", "fran_ais" to "ç", "la fa_ade" to "ç", "nous lan_ons" to "ç",
        "une _erise" to "c", "un _itron" to "c", "le _iel" to "c", "mer_i" to "c",
        "une _einture" to "c", "le _inéma" to "c", "une pou_e" to "c", "une gla_e" to "c"
    )

    /**
     * Answers must be exactly "g", "ge" or "gu" to match fr_g's fixed option list. The blank
     * stands for the whole group, e.g. "un pi_on" is filled with "ge".
     */
    private val GGU = listOf(
        "un pi_on" to "ge", "nous man_ons" to "ge", "un plon_on" to "ge", "une oran_ade" to "ge",
        "une _itare" to "gu", "une ba_e" to "gu", "une _êpe" to "gu", "une _irlande" to "gu",
        "une ba_ette" to "gu", "un _âteau" to "g", "une _irafe" to "g", "un _orille" to "g",
        "un dra_on" to "g", "une bou_ie" to "g", "un _arçon" to "g"
    )

    /**
     * Pairs of (word, synonym). fr_syn also uses the second element of every other pair as
     * distractors, so each second value serves both as an answer and as a wrong option elsewhere.
     */
    private val SYN = listOf(
        "content" to "joyeux", "rapide" to "vite", "commencer" to "débuter",
        "maison" to "habitation", "gentil" to "aimable", "peur" to "frayeur",
        "grand" to "immense", "regarder" to "observer", "beau" to "joli",
        "parler" to "discuter", "voiture" to "automobile", "triste" to "malheureux",
        "finir" to "terminer", "petit" to "minuscule"
    )

    /**
     * Pairs of (word, opposite). As with SYN, the second elements of the other pairs become
     * fr_contraire's wrong options.
     */
    private val CONTRAIRES = listOf(
        "grand" to "petit", "chaud" to "froid", "jour" to "nuit", "monter" to "descendre",
        "ouvrir" to "fermer", "gagner" to "perdre", "facile" to "difficile", "propre" to "sale",
        "rapide" to "lent", "entrer" to "sortir", "lourd" to "léger", "dedans" to "dehors",
        "allumer" to "éteindre", "heureux" to "malheureux", "possible" to "impossible",
        "plein" to "vide"
    )

    /**
     * Each Triple is (reference word, exactly three related words, one look-alike intruder).
     * fr_famille shows the three related words plus the intruder, and the intruder is the answer.
     */
    private val FAMILLES = listOf(
        // mot de référence, familiers, l'intrus
        Triple("dent", listOf("dentiste", "dentifrice", "dentier"), "danse"),
        Triple("terre", listOf("terrain", "enterrer", "terrier"), "tête"),
        Triple("fleur", listOf("fleuriste", "fleurir", "fleuri"), "flûte"),
        Triple("jardin", listOf("jardinier", "jardiner", "jardinage"), "jaune"),
        Triple("chant", listOf("chanter", "chanteur", "chanson"), "champ"),
        Triple("dessin", listOf("dessiner", "dessinateur", "dessinatrice"), "dessert"),
        Triple("froid", listOf("refroidir", "froideur", "froidement"), "front"),
        Triple("neige", listOf("neiger", "enneigé", "bonhomme de neige"), "nez"),
        Triple("jour", listOf("journée", "journal", "bonjour"), "jouet"),
        Triple("long", listOf("longueur", "allonger", "longuement"), "loup"),
        Triple("lait", listOf("laitier", "laitage", "allaiter"), "laine"),
        Triple("coiffer", listOf("coiffeur", "coiffure", "décoiffer"), "coffre")
    )

    // ---------------------------------------------------------------------------------------
    // QUESTIONNER LE MONDE : jours, mois et listes à trier.
    // ---------------------------------------------------------------------------------------
    private val JOURS = listOf("lundi", "mardi", "mercredi", "jeudi", "vendredi", "samedi", "dimanche")
    /**
     * A month's index is its number minus one. qlm_mois relies on this for the ordinal answer (idx
     * + 1) and for indexing its day-count table.
     */
    private val MOIS = listOf("janvier", "février", "mars", "avril", "mai", "juin", "juillet",
        "août", "septembre", "octobre", "novembre", "décembre")

    /**
     * true means oviparous. qlm_ovi maps true to bin 0 ("ovipare") and false to bin 1
     * ("vivipare").
     */
    private val ANIMAUX = listOf(
        "poule" to true, "serpent" to true, "tortue" to true, "grenouille" to true,
        "crocodile" to true, "papillon" to true, "escargot" to true, "canard" to true,
        "chat" to false, "chien" to false, "vache" to false, "dauphin" to false,
        "baleine" to false, "cheval" to false, "lapin" to false, "éléphant" to false
    )
    /**
     * true maps to bin 0 ("conducteur") and false to bin 1 ("isolant") in qlm_conduct.
     */
    private val CONDUCT = listOf(
        "une clé en métal" to true, "un clou" to true, "une pièce de monnaie" to true,
        "du papier d'aluminium" to true, "une fourchette en métal" to true,
        "une règle en plastique" to false, "un crayon en bois" to false, "un verre" to false,
        "une gomme" to false, "une feuille de papier" to false, "un bouchon de liège" to false
    )
    /**
     * The Int is used directly as the bin index in qlm_eau's ("solide", "liquide", "gaz") list: 0
     * solid, 1 liquid, 2 gas. There is a single gas entry, so a draw of 5 out of these 9 can leave
     * the gas bin empty.
     */
    private val ETATS = listOf(
        "un glaçon" to 0, "la neige" to 0, "la grêle" to 0, "la glace d'une patinoire" to 0,
        "l'eau du robinet" to 1, "la pluie" to 1, "l'eau de la mer" to 1, "l'eau d'une rivière" to 1,
        "la vapeur d'eau dans l'air" to 2
    )
    /**
     * true maps to bin 0 ("animal") and false to bin 1 ("végétal") in qlm_aliments.
     */
    private val ALIMENTS = listOf(
        "le lait" to true, "un œuf" to true, "le fromage" to true, "le poisson" to true,
        "le jambon" to true, "le beurre" to true, "le yaourt" to true,
        "une pomme" to false, "une carotte" to false, "le pain" to false, "le riz" to false,
        "les haricots" to false, "l'huile d'olive" to false, "les lentilles" to false
    )
    /**
     * true maps to bin 0 ("vivant") and false to bin 1 ("non vivant") in qlm_vivant.
     */
    private val VIVANT = listOf(
        "un arbre" to true, "un chat" to true, "une fleur" to true, "un champignon" to true,
        "une fourmi" to true, "un poisson" to true, "toi" to true,
        "une pierre" to false, "un nuage" to false, "une voiture" to false,
        "un robot" to false, "l'eau" to false, "un ballon" to false
    )

    // ---------------------------------------------------------------------------------------
    // TABLE DES GÉNÉRATEURS — une entrée par clé "theme_chapitre".
    // Chaque générateur ressemble à un mini-programme qui fabrique une question.
    // ---------------------------------------------------------------------------------------
    val makers: Map<String, (Random) -> Act> = mapOf(

        // ======================== 1. NOMBRES ET CALCUL ========================
        "num_words" to { r ->
            val n = r.r(100, 999)
            // A coin flip picks the direction: the written form to digits (numeric input), or the
            // digits to the written form (multiple choice).
            if (r.nextBoolean()) {
                number("Écris en chiffres : ${Words.of(n)}", n, "${Words.of(n)} = $n")
            } else {
                // The wrong answers are n ± 10, n + 100, and a rotation of the digits. For
                // example, 472 rotates to 72 × 10 + 4 = 724. Values outside 100..999 or equal to n
                // are dropped, so fewer than three may reach choice. For example, 111 rotates to
                // itself and is removed.
                val distractors = listOf(n + 10, n - 10, n + 100, (n % 100) * 10 + n / 100)
                    .filter { it in 100..999 && it != n }
                choice("Comment s'écrit $n en lettres ?", Words.of(n),
                    distractors.map { Words.of(it) }.take(3), null, r)
            }
        },
        "num_cdu" to { r ->
            val n = r.r(101, 999)
            // n starts at 101, so c is always between 1 and 9. d and u may be 0.
            val c = n / 100; val d = (n / 10) % 10; val u = n % 10
            // Five variants are equally likely. Variant 3 ignores n and works on its own count of
            // tens, dd.
            when (r.nextInt(5)) {
                3 -> {
                    val dd = r.r(11, 49)
                    number("$dd dizaines, c'est combien d'unités ?", dd * 10, "$dd dizaines = $dd × 10 = ${dd * 10}.")
                }
                4 -> number("Décompose : $n = ${c * 100} + ? + $u", d * 10, "$d dizaines = ${d * 10}.")
                // The distractors may repeat each other or the answer. For 505, d = 0 and the
                // candidates are "5", "5" and "1"; choice drops duplicates and the answer, leaving
                // two wrong options.
                0 -> choice("Dans $n, quel est le chiffre des dizaines ?", d.toString(),
                    listOf(c.toString(), u.toString(), ((d + 1) % 10).toString()),
                    "$n = $c centaines, $d dizaines, $u unités.", r)
                // c % 9 + 1 never equals c when c is in 1..9: values 1..8 map to c + 1, and 9 maps
                // to 1.
                1 -> choice("Dans $n, quel est le chiffre des centaines ?", c.toString(),
                    listOf(d.toString(), u.toString(), (c % 9 + 1).toString()),
                    "$n = $c centaines, $d dizaines, $u unités.", r)
                else -> {
                    // Each part uses the plural only when the count exceeds 1, so 0 and 1 stay
                    // singular ("0 dizaine"). Shuffling the parts forces the child to reorder them
                    // by place value.
                    val parts = listOf(
                        "$c centaine${if (c > 1) "s" else ""}",
                        "$d dizaine${if (d > 1) "s" else ""}",
                        "$u unité${if (u > 1) "s" else ""}"
                    ).shuffled(r)
                    // The fourth argument is number's `example`, so the hint about ordering is
                    // passed as the example text, not as the explanation.
                    number("${parts.joinToString(", ")}. Quel nombre ?", n,
                        "${c * 100} + ${d * 10} + $u = $n",
                        "Attention à l'ordre : les centaines d'abord.")
                }
            }
        },
        "num_compare" to { r ->
            val a = r.r(100, 999)
            // b is a near neighbour, a digit rotation of a, or an unrelated number, then clamped
            // into 100..999. Example: a = 347 rotates to 473. Clamping or rotation can land on a
            // itself, e.g. a = 999 plus 10 clamps to 999, or 111 rotates to 111.
            val b = when (r.nextInt(3)) {
                0 -> a + r.pick(-10, 10, -1, 1, 9, -9)
                1 -> a % 100 * 10 + a / 100
                else -> r.r(100, 999)
            }.coerceIn(100, 999)
            // "=" is chosen only when b equals a, which can only come from the clamping or
            // rotation cases described above.
            val sign = if (a < b) "<" else if (a > b) ">" else "="
            // The right sign is always one of the three listed, so keepOrder leaves "<", ">", "="
            // in that fixed order on every question.
            choice("Choisis le bon signe : $a … $b", sign, listOf("<", ">", "="),
                "On compare d'abord les centaines, puis les dizaines, puis les unités.", r, keepOrder = true)
        },
        "num_biggest" to { r ->
            val c = r.r(1, 8)
            // All four values lie within 200 of c × 100, so they share or straddle a hundred and
            // must be compared by their lower digits. distinct() can leave fewer than four values.
            // With c ≤ 8, the maximum is 999.
            val nums = List(4) { c * 100 + r.r(0, 199) }.distinct()
            if (r.nextBoolean())
                // The full list, answer included, is passed as the wrong answers. choice removes
                // the answer from them and adds it back once.
                choice("Quel est le plus grand nombre ?", nums.max().toString(), nums.map { it.toString() }, null, r)
            else
                choice("Quel est le plus petit nombre ?", nums.min().toString(), nums.map { it.toString() }, null, r)
        },
        "num_neighbors" to { r ->
            val n = r.r(100, 990)
            // Six variants. Variant 2 always crosses a hundred boundary, e.g. 399 → 400. Variant 4
            // draws m ≥ 110 so the result stays at or above 100.
            when (r.nextInt(6)) {
                0 -> number("Quel nombre vient juste après $n ?", n + 1)
                1 -> number("Quel nombre vient juste avant $n ?", n - 1)
                2 -> { val c = r.r(1, 9) * 100; number("Quel nombre vient juste après ${c - 1} ?", c, "Après ${c - 1}, on change de centaine : $c.") }
                3 -> number("Ajoute 10 : $n + 10 = ?", n + 10, "Seul le chiffre des dizaines change (ou la centaine s'il y a un échange).")
                4 -> { val m = r.r(110, 990); number("Retire 10 : $m − 10 = ?", m - 10) }
                else -> { val m = r.r(100, 899); number("Ajoute 100 : $m + 100 = ?", m + 100, "Seul le chiffre des centaines change.") }
            }
        },
        "num_line" to { r ->
            val step = r.pick(1, 2, 5, 10, 25, 100)
            // Each step gets its own start range so all five terms stay in a 0..1000 band. With
            // step 5 the start is 100..900 and the last term is at most 920. With step 25 the
            // start is 0..500, and with step 100 it is 100..500. Steps 1 and 2 take any start in
            // 100..990.
            val start = when (step) {
                5 -> r.r(20, 180) * 5
                10 -> r.r(10, 85) * 10
                25 -> r.r(0, 20) * 25
                100 -> r.r(1, 5) * 100
                else -> r.r(100, 990)
            }
            val seq = List(5) { start + it * step }
            // The hidden index is 1..4, so the first term is always shown. Example: step 25, start
            // 150, hole 1 gives "150 ; ? ; 200 ; 225 ; 250" with answer 175.
            val hole = r.r(1, 4)
            val row = seq.mapIndexed { i, v -> if (i == hole) "?" else v.toString() }
            number("Les nombres vont de $step en $step. Trouve le nombre caché : ${row.joinToString(" ; ")}", seq[hole], "On ajoute $step à chaque fois.")
        },
        "add_mental" to { r ->
            when (r.nextInt(5)) {
                // Five variants: single digits, round tens, adding 9, adding hundreds, and
                // complements to 10.
                0 -> { val a = r.r(2, 9); val b = r.r(2, 9); number("$a + $b = ?", a + b) }
                1 -> { val a = 10 * r.r(1, 6); val b = 10 * r.r(1, 3); number("$a + $b = ?", a + b, "${a / 10} dizaines + ${b / 10} dizaines = ${(a + b) / 10} dizaines.") }
                2 -> { val n = r.r(21, 89); number("$n + 9 = ?", n + 9, "Ajouter 9, c'est ajouter 10 puis retirer 1 : ${n} + 10 = ${n + 10}, puis ${n + 9}.") }
                // b is drawn from 1 up to 9 − a/100, so the sum never exceeds 900. With a = 800,
                // the only choice is b = 1.
                3 -> { val a = r.r(1, 8) * 100; val b = r.r(1, 9 - a / 100); number("$a + ${b * 100} = ?", a + b * 100, "${a / 100} centaine${if (a > 100) "s" else ""} + $b centaine${if (b > 1) "s" else ""}.") }
                else -> { val a = r.r(1, 9); number("Complète : $a + ? = 10", 10 - a, "$a et ${10 - a} font 10.") }
            }
        },
        "sub_mental" to { r ->
            when (r.nextInt(4)) {
                // b runs from a − 9 to 9, so the subtraction always crosses the ten and the result
                // is 1..9. Example: a = 14 allows b in 5..9.
                0 -> { val a = r.r(11, 18); val b = r.r(a - 9, 9); number("$a − $b = ?", a - b, "Compte à partir de $b jusqu'à $a : ${a - b}.") }
                // b < a, so the difference of the two round tens is always positive.
                1 -> { val a = r.r(5, 9); val b = r.r(1, a - 1); val x = a * 10; val y = b * 10; number("$x − $y = ?", x - y) }
                2 -> { val n = r.r(31, 99); number("$n − 9 = ?", n - 9, "Retirer 9, c'est retirer 10 puis ajouter 1.") }
                else -> { val a = r.r(3, 9); val b = r.r(1, a - 1); number("${a * 100} − ${b * 100} = ?", (a - b) * 100) }
            }
        },
        "add_col" to { r ->
            val a = r.r(100, 699); val b = r.r(20, 299)
            // With a ≤ 699 and b ≤ 299 the sum is at most 998, which fits the three columns
            // explainAdd describes. The fourth argument is the example text.
            number("Pose et calcule : $a + $b", a + b, explainAdd(a, b), "Unités sous les unités, dizaines sous les dizaines.")
        },
        "sub_col" to { r ->
            // Le chiffre des dizaines du nombre du haut n'est jamais 0.
            var a: Int
            // Rejection sampling discards any top number whose tens digit is 0, which keeps
            // explainSub's single-borrow text valid. Most values in 200..999 pass, so the loop
            // ends quickly.
            do { a = r.r(200, 999) } while ((a / 10) % 10 == 0)
            // a ≥ 200 guarantees a − 50 ≥ 150, so the range is never empty. The difference is
            // always at least 50.
            val b = r.r(20, a - 50)
            number("Pose et calcule : $a − $b", a - b, explainSub(a, b), "Le plus grand nombre en haut. Vérifie avec une addition.")
        },

        // ======================== 2. CALCUL (tables) ========================
        "mult_table" to { r ->
            val t = r.pick(2, 3, 4, 5, 10); val i = r.r(1, 10)
            // Both operand orders are asked with the same product, so the child meets
            // commutativity.
            if (r.nextBoolean()) number("$i × $t = ?", i * t, "Table de $t : $i fois $t = ${i * t}.")
            else number("$t × $i = ?", i * t, "$t × $i = $i × $t = ${i * t}.")
        },
        "mult_sens" to { r ->
            val n = r.r(2, 5); val k = r.r(2, 9)
            val sum = List(n) { k }.joinToString(" + ")
            // The distractors are k × k, n + k and (n + 1) × k. When n = k (e.g. "3 + 3 + 3"), "k
            // × k" has the same text as the answer and choice drops it.
            choice("$sum, c'est la même chose que…", "$n × $k", listOf("${k} × ${k}", "$n + $k", "${n + 1} × $k"),
                "On ajoute $n fois le nombre $k : $n × $k = ${n * k}.", r)
        },
        "mult_10" to { r ->
            val i = r.r(2, 60)
            // i goes up to 60, so answers reach 600.
            number("$i × 10 = ?", i * 10, "Multiplier par 10 : chaque unité devient une dizaine. On écrit un 0 à droite : ${i * 10}.")
        },
        "double_half" to { r ->
            when (r.nextInt(4)) {
                // Variant 1 doubles multiples of 5, so the answer is always a multiple of 10.
                // Variant 2 builds an even number from x, so the half is always a whole number.
                0 -> { val x = r.r(2, 15); number("Quel est le double de $x ?", x * 2, "Le double, c'est $x + $x = ${x * 2}.") }
                1 -> { val x = r.r(2, 10); number("Quel est le double de ${x * 5} ?", x * 10, "${x * 5} + ${x * 5} = ${x * 10}.") }
                2 -> { val x = r.r(2, 15); number("Quelle est la moitié de ${x * 2} ?", x, "La moitié de ${x * 2}, c'est $x, car $x + $x = ${x * 2}.") }
                else -> {
                    val n = r.pick(20, 40, 60, 80, 100, 50, 30)
                    // Every value in the pick list is even, so n / 2 is exact.
                    number("Quelle est la moitié de $n ?", n / 2, "${n / 2} + ${n / 2} = $n.")
                }
            }
        },
        "parity" to { r ->
            val n = r.r(10, 999)
            // Both labels are always shown, in the fixed order "pair", "impair".
            choice("$n est-il pair ou impair ?", if (n % 2 == 0) "pair" else "impair", listOf("pair", "impair"),
                "On regarde le chiffre des unités : ${n % 10}. Pair si c'est 0, 2, 4, 6 ou 8.", r, keepOrder = true)
        },

        // ======================== 3. PROBLÈMES ========================
        "pb_add" to { r ->
            val name = r.pick(NAMES); val t = r.pick(THINGS)
            // The result a + b is between 23 and 99, so it stays below 100.
            val a = r.r(12, 68); val b = r.r(11, 31)
            if (r.nextBoolean())
                // The pronoun in "a-t-il/elle" follows pron, so the subject's gender matches the
                // name.
                number("$name a $a ${t.many}. On lui en donne $b. Combien de ${t.many} a-t-${pron(name)} maintenant ?",
                    a + b, "Il y en a de plus en plus : je calcule $a + $b = ${a + b}.")
            else
                number("Dans une boîte, il y a $a ${t.many} rouges et $b ${t.many} bleus. Combien de ${t.many} en tout ?",
                    a + b, "Je cherche le tout : $a + $b = ${a + b}.")
        },
        "pb_sub" to { r ->
            val name = r.pick(NAMES); val t = r.pick(THINGS)
            // b is at most a − 12, so at least 12 items remain and the answer is positive.
            val a = r.r(35, 95); val b = r.r(11, a - 12)
            when (r.nextInt(3)) {
                1 -> number("Il y a $a ${t.many} en tout. $b sont rangés dans la boîte. Combien ne sont pas rangés ?",
                    a - b, "Je cherche une partie : $a − $b = ${a - b}.")
                2 -> {
                    // The second person is drawn from the names other than `name`, so the
                    // comparison never pits someone against themselves.
                    val x = r.pick(NAMES.filter { it != name })
                    number("$name a $a ${t.many}. $x en a $b. Combien $name en a-t-${pron(name)} de plus que $x ?",
                        a - b, "Pour trouver l'écart : $a − $b = ${a - b}.")
                }
                else -> number("$name a $a ${t.many}. ${pronCap(name)} en donne $b à un ami. Combien lui en reste-t-il ?",
                    a - b, "Il en reste moins : $a − $b = ${a - b}.")
            }
        },
        "pb_mult" to { r ->
            val g = r.r(2, 6); val per = r.pick(2, 3, 4, 5, 10); val t = r.pick(THINGS)
            // The explanation also spells the product as a repeated sum, e.g. 3 boxes of 4 become
            // "4 + 4 + 4".
            number("Il y a $g boîtes. Dans chaque boîte, il y a $per ${t.many}. Combien de ${t.many} en tout ?",
                g * per, "$g fois $per : $g × $per = ${g * per} (ou ${List(g) { per }.joinToString(" + ")}).")
        },
        "pb_div" to { r ->
            val per = r.pick(2, 3, 4, 5); val g = r.r(2, 8); val t = r.pick(THINGS)
            // The total is built as per × g, so the division is always exact. per is either the
            // number of children or the packet size, depending on the variant.
            if (r.nextBoolean())
                number("On partage ${per * g} ${t.many} entre $per enfants. Chacun en a autant. Combien en a chaque enfant ?",
                    g, "On fait des parts égales : $per × $g = ${per * g}, donc chacun en a $g.")
            else
                number("On range ${per * g} ${t.many} par paquets de $per. Combien de paquets ?",
                    g, "Combien de fois $per dans ${per * g} ? $g × $per = ${per * g}.")
        },
        "pb_two" to { r ->
            val name = r.pick(NAMES); val t = r.pick(THINGS)
            // c is at most a + b − 10, so the final count is at least 10, and c ≥ 5 means
            // something is always lost.
            val a = r.r(20, 50); val b = r.r(10, 25)
            val c = r.r(5, a + b - 10)
            number("$name a $a ${t.many}. ${pronCap(name)} en gagne $b, puis en perd $c. Combien en a-t-${pron(name)} à la fin ?",
                a + b - c, "Étape 1 : $a + $b = ${a + b}. Étape 2 : ${a + b} − $c = ${a + b - c}.")
        },

        // ======================== 4. LA MONNAIE ========================
        "money" to { r ->
            when (r.nextInt(4)) {
                // Four money variants: euros to cents, euros plus cents, counting notes and coins,
                // and giving change.
                0 -> { val e = r.r(1, 9); number("$e € = combien de centimes ?", e * 100, "1 € = 100 c, donc $e € = ${e * 100} c.") }
                1 -> { val e = r.r(1, 5); val c = 10 * r.r(1, 9); number("$e € et $c c, c'est combien de centimes ?", e * 100 + c, "$e € = ${e * 100} c, plus $c c = ${e * 100 + c} c.") }
                2 -> {
                    // u can be 0, which is written in the singular ("0 pièce") because the plural
                    // needs u > 1.
                    val t = r.r(1, 4); val d = r.r(1, 4); val u = r.r(0, 3)
                    number("Tu as $t billet${if (t > 1) "s" else ""} de 10 €, $d pièce${if (d > 1) "s" else ""} de 2 € et $u pièce${if (u > 1) "s" else ""} de 1 €. Combien d'euros ?",
                        t * 10 + d * 2 + u, "${t * 10} + ${d * 2} + $u = ${t * 10 + d * 2 + u} €.")
                }
                else -> {
                    // A note of 10 € is used below 10 €, otherwise 20 €, so the change is always
                    // positive: 1..7 € for prices 3..9 and 2..10 € for prices 10..18.
                    val price = r.r(3, 18); val paid = if (price < 10) 10 else 20
                    number("Un livre coûte $price €. Tu paies avec un billet de $paid €. Combien te rend-on ?",
                        paid - price, "$paid − $price = ${paid - price} €.")
                }
            }
        },

        // ======================== 5. L'HEURE ET LE TEMPS ========================
        "clock" to { r ->
            val h = r.r(1, 12)
            // 0 appears twice in the list, so full hours are twice as likely as any other minute
            // value.
            val m = r.pick(0, 0, 30, 15, 45, 5, 10, 20, 25, 35, 40, 50, 55)
            val correct = fmtTime(h, m)
            // The distractors are: the hands read swapped (a full hour reads as 12), one hour
            // later, the minutes shifted by 30, and one hour earlier. Example h = 3, m = 20 gives
            // "4 h 15", "4 h 20", "3 h 50", "2 h 20".
            val distractors = listOf(
                fmtTime(m / 5 % 12 + (if (m == 0) 12 else 0), h * 5 % 60),
                fmtTime((h % 12) + 1, m),
                fmtTime(h, (m + 30) % 60),
                fmtTime((h + 10) % 12 + 1, m)
            )
            // The visual string encodes the time as "clock:h:m" for display, separate from the
            // text options.
            choice("Quelle heure indique l'horloge ?", correct, distractors,
                "La petite aiguille montre les heures, la grande montre les minutes.", r,
                visual = "clock:$h:$m")
        },
        "time_units" to { r ->
            when (r.nextInt(6)) {
                // Variants 1–3 and the default are fixed fact questions; only variants 4 and 5
                // draw numbers.
                1 -> choice("1 jour, c'est…", "24 heures", listOf("12 heures", "60 heures", "7 heures"), null, r)
                2 -> choice("1 semaine, c'est…", "7 jours", listOf("10 jours", "5 jours", "30 jours"), null, r)
                3 -> choice("1 année, c'est…", "12 mois", listOf("10 mois", "52 mois", "7 mois"), null, r)
                4 -> {
                    val start = r.r(8, 16); val dur = r.r(1, 4)
                    number("Le film commence à $start h et finit à ${start + dur} h. Combien d'heures dure-t-il ?",
                        dur, "${start + dur} − $start = $dur.")
                }
                5 -> {
                    // The question asks for the minutes, so the expected answer is `add` itself
                    // (15 or 30), not a full time.
                    val h = r.r(1, 9)
                    val add = r.pick(15, 30)
                    number("Il est $h h. Dans $add minutes, il sera $h h combien ?", add, "$h h + $add min = $h h $add.")
                }
                else -> choice("1 heure, c'est…", "60 minutes", listOf("100 minutes", "30 minutes", "24 minutes"), null, r)
            }
        },

        // ======================== 6. GRANDEURS ET MESURES ========================
        "length" to { r ->
            when (r.nextInt(5)) {
                // Each variant multiplies by a fixed factor: cm→mm by 10, km→m by 1000, m→cm by
                // 100.
                1 -> { val cm = r.r(1, 9); number("$cm cm = combien de mm ?", cm * 10, "1 cm = 10 mm.") }
                2 -> { val km = r.r(1, 5); number("$km km = combien de m ?", km * 1000, "1 km = 1 000 m.") }
                3 -> {
                    val m = r.r(1, 3); val cm = 10 * r.r(1, 9)
                    number("$m m $cm cm = combien de cm ?", m * 100 + cm, "$m m = ${m * 100} cm, plus $cm cm.")
                }
                4 -> {
                    // Each pair links an object to the unit the question expects. That unit must
                    // be one of the four options offered below.
                    val item = r.pick(listOf(
                        "la longueur d'un crayon" to "cm",
                        "la hauteur d'une porte" to "m",
                        "la distance entre deux villes" to "km",
                        "l'épaisseur d'une pièce de 1 €" to "mm",
                        "la longueur d'un terrain de foot" to "m",
                        "la largeur d'un cahier" to "cm"))
                    // keepOrder shows the units from smallest to largest, whichever item was
                    // drawn.
                    choice("Quelle unité pour mesurer ${item.first} ?", item.second, listOf("mm", "cm", "m", "km"),
                        null, r, keepOrder = true)
                }
                else -> { val m = r.r(1, 9); number("$m m = combien de cm ?", m * 100, "1 m = 100 cm.") }
            }
        },

        // ======================== 7. FRACTIONS ========================
        "fraction" to { r ->
            val d = r.pick(2, 3, 4, 5, 6, 8, 10)
            // n runs from 1 to d − 1, so the fraction is proper and never zero.
            val n = r.r(1, d - 1)
            val otherDs = listOf(2, 3, 4, 5, 6, 8, 10).filter { it != d }
            // wrongD is drawn from the same denominators minus d, so it always differs from the
            // real one.
            val wrongD = otherDs[r.nextInt(otherDs.size)]
            if (r.nextBoolean()) {
                // The distractors are the complement, the wrong denominator, and the inverse. For
                // 1/2 the complement is "1/2" again and choice drops it. The visual encodes n and
                // d for drawing the disc.
                choice("Quelle fraction du disque est coloriée ?", "$n/$d",
                    listOf("${d - n}/$d", "$n/$wrongD", "$d/$n"),
                    "Le disque est coupé en $d parts égales, $n ${if (n > 1) "sont coloriées" else "est coloriée"} : $n/$d.",
                    r, visual = "frac:$n:$d")
            } else {
                // Example: n = 3, d = 4, wrongD = 8 gives fracWords(3, 8), fracWords(1, 4) and
                // fracWords(1, 4). choice removes the repeat. When n = 1, the third option reads
                // two parts of max(wrongD, 3) instead.
                choice("Comment se lit $n/$d ?", fracWords(n, d),
                    listOf(fracWords(n, wrongD), fracWords(d - n, d), if (n > 1) fracWords(1, d) else fracWords(2, maxOf(wrongD, 3))),
                    "Le nombre du bas dit en combien de parts égales on coupe, celui du haut combien on en prend.", r)
            }
        },

        // ======================== 8. GÉOMÉTRIE ========================
        "geo_shapes" to { r ->
            val shape = r.pick(listOf(
                Triple("un carré", 4, 4), Triple("un rectangle", 4, 4), Triple("un triangle", 3, 3),
                Triple("un pentagone", 5, 5), Triple("un hexagone", 6, 6)))
            // For every listed shape the side and vertex counts are equal, so both questions share
            // one answer value.
            if (r.nextBoolean())
                number("Combien de côtés a ${shape.first} ?", shape.second)
            else
                number("Combien de sommets a ${shape.first} ?", shape.third,
                    "Un sommet, c'est un coin où deux côtés se rejoignent.")
        },
        "geo_solids" to { r ->
            when (r.nextInt(5)) {
                // Solid questions use fixed facts; only the variant index is random.
                1 -> number("Combien de sommets a un cube ?", 8, "4 en haut et 4 en bas.")
                2 -> number("Combien d'arêtes a un cube ?", 12, "4 en haut, 4 en bas et 4 debout.")
                3 -> choice("Les faces d'un pavé droit sont…", "des rectangles", listOf("des triangles", "des cercles", "des losanges"),
                    "Un pavé droit a 6 faces rectangulaires (parfois 2 sont carrées).", r)
                4 -> choice("Quel solide peut rouler dans tous les sens ?", "la boule",
                    listOf("le cube", "le pavé droit", "la pyramide"),
                    "La boule n'a pas de face plate.", r)
                else -> number("Combien de faces a un cube ?", 6, "Un cube a 6 faces, toutes des carrés.")
            }
        },

        "sym_letters" to { r ->
            // Symétrie verticale des lettres en majuscules d'imprimerie.
            val sym = "AHIMOTUVWXY"
            // The coin flip picks the set before the letter, so "oui" and "non" are equally likely
            // even though the sets differ in size.
            val asym = "BCDEFGJKLNPQRSZ"
            val l = if (r.nextBoolean()) sym[r.nextInt(sym.length)] else asym[r.nextInt(asym.length)]
            // The answer comes from membership in `sym`, so this string alone decides the expected
            // answer for every letter.
            val has = l in sym
            // The visual "letter:<l>" lets the display show the letter. keepOrder keeps "oui"
            // before "non".
            choice("La lettre $l (en majuscule d'imprimerie) a-t-elle un axe de symétrie vertical ?",
                if (has) "oui" else "non", listOf("oui", "non"),
                "Plie-la dans ta tête le long d'un trait vertical : les deux moitiés ${if (has) "se superposent exactement" else "ne se superposent pas"}.",
                r, visual = "letter:$l", keepOrder = true)
        },

        // ======================== 9. FRANÇAIS — VOCABULAIRE ========================
        "fr_alpha" to { r ->
            val sameStart = r.nextBoolean()
            // Either a trio sharing its opening letters, or three words from ALPHA, which all
            // start with different letters.
            val words = if (sameStart) r.pick(ALPHA_SAME) else ALPHA.shuffled(r).take(3)
            // Words are compared after strip(), i.e. lowercased with accents removed, so "école"
            // sorts as "ecole" among the e-words.
            val sorted = words.sortedWith(compareBy { strip(it).padEnd(10, '{') })
            // `words` contains the answer. choice filters it out of the wrong options and re-adds
            // it once.
            choice("Quel mot vient en premier dans le dictionnaire ?", sorted.first(), words,
                if (sameStart) "Même première lettre : on regarde la deuxième, puis la troisième." else "On regarde la première lettre.", r)
        },

        "fr_punct" to { r ->
            val (sentence, mark) = r.pick(PUNCT)
            // The three marks always appear in the order ".", "?", "!". The explanation is chosen
            // from the expected mark.
            choice("Quel signe faut-il à la fin ? « $sentence … »", mark, listOf(".", "?", "!"),
                when (mark) {
                    "?" -> "C'est une question."
                    "!" -> "On exprime un ordre fort, une surprise ou une émotion."
                    else -> "C'est une phrase qui dit, qui raconte."
                }, r, keepOrder = true)
        },

        // ======================== 10. GRAMMAIRE ========================
        "fr_negative" to { r ->
            // A = verbe conjugué affirmatif, B = le même verbe au négatif.
            val (a, b) = r.pick(NEGATIVE)
            // Both the negative sentence with and without its final period are listed as accepted
            // answers.
            text("Écris la phrase à la forme négative : $a",
                listOf(b, b.trimEnd('.')),
                "On encadre le verbe avec ne… pas (n'… pas devant une voyelle).",
                "Exemple : Tom court. → Tom ne court pas.")
        },
        "fr_nature" to { r ->
            val (phrase, mot, nature) = r.pick(NATURE)
            // Any nature other than nom, verbe or adjectif gets the determiner hint; NATURE uses
            // only these four values.
            val sugg = when (nature) {
                "nom" -> "On peut mettre le, la, un ou une devant."
                "verbe" -> "Il change avec le temps : hier, aujourd'hui, demain."
                "adjectif" -> "Il dit comment est le nom."
                else -> "Il est devant le nom et l'annonce."
            }
            // The four natures always appear in the same order, and the answer is always one of
            // them.
            choice("Dans la phrase « $phrase », quelle est la nature du mot « $mot » ?", nature,
                listOf("nom", "verbe", "adjectif", "déterminant"), sugg, r, keepOrder = true)
        },
        "fr_genre" to { r ->
            val (mot, fem) = r.pick(GENRE)
            // Both determiners are listed, so keepOrder always shows "un" then "une".
            val fr = listOf("un", "une")
            choice("Quel déterminant va avec « $mot » ?", if (fem) "une" else "un", fr,
                "On dit ${if (!fem) "un" else "une"} $mot : ce nom est ${if (fem) "féminin" else "masculin"}.",
                r, keepOrder = true)
        },
        "fr_pluriel" to { r ->
            val (nom, plur) = r.pick(PLURIEL)
            // The accepted answers are the plural with its article and the bare plural word.
            val plural = "des $plur"
            val simple = plur
            val sugg = when {
                // An unchanged plural (e.g. "nez") gets the invariable-noun hint. Otherwise the
                // hint depends on whether the plural ends in x.
                nom == plur -> "Ce nom finit déjà par s, x ou z : il ne change pas, des $plur."
                plur.endsWith("x") -> "Attention, ce nom prend un x au pluriel : des $plur."
                else -> "Au pluriel, on ajoute un s : des $plur."
            }
            text("Écris au pluriel : un $nom", listOf(plural, simple), sugg, "Exemple : un chat → des chats")
        },
        "fr_feminin" to { r ->
            val (mot, fem) = r.pick(FEMININ)
            // Accepted answers: the feminin with "une" or without any article.
            text("Écris au féminin : un $mot",
                listOf("une $fem", fem),
                "un $mot → une $fem", "Exemple : un ami → une amie")
        },
        "fr_accord" to { r ->
            // mot, est_féminin, (m_sg, f_sg, m_pl, f_pl)
            val (nom, fem, adjs) = r.pick(ACCORD)
            // The number is drawn separately from the noun, so a feminine noun can appear in the
            // plural too.
            val plural = r.nextBoolean()
            val sujet = if (plural) "des" else if (fem) "une" else "un"
            // The plural noun comes from pluralOf, which looks the word up in PLURIEL and
            // otherwise adds "s".
            val nn = if (plural) pluralOf(nom) else nom
            // Index into the (m sg, f sg, m pl, f pl) list: plural adds 2, feminine adds 1.
            // "maison" in the plural gives 2 + 1 = 3, i.e. "grandes".
            val idx = (if (plural) 2 else 0) + (if (fem) 1 else 0)
            // All four forms are passed as options. Identical forms such as "rapide"/"rapide"
            // collapse through choice's distinct().
            choice("Complète : $sujet $nn …", adjs[idx], adjs,
                "« $nn » est ${if (fem) "féminin" else "masculin"} ${if (plural) "pluriel" else "singulier"} : l'adjectif s'accorde (${adjs[idx]}).", r)
        },
        "fr_sujet" to { r ->
            val sentence = r.pick(SENTENCES)
            // The options are the sentence's chunks, one of which must equal `subject` for the
            // answer to appear among them.
            choice("Quel est le sujet du verbe « ${sentence.verb} » ? « ${sentence.text} »", sentence.subject, sentence.chunks,
                "Qui est-ce qui ${sentence.verb} ? C'est « ${sentence.subject} ».", r)
        },
        "fr_verbe" to { r ->
            val sentence = r.pick(SENTENCES)
            // Les autres mots de la phrase, sans doublon, servent de mauvaises réponses.
            val others = sentence.words
                .distinctBy { it.lowercase() }
                .filter { it.lowercase() != sentence.verb }
            // `others` holds the sentence's other words with case-insensitive duplicates and the
            // verb removed; choice keeps at most three of them.
            choice("Quel est le verbe ? « ${sentence.text} »", sentence.verb, others,
                "Change le temps (hier, demain) : c'est le mot qui change. Son infinitif : ${sentence.inf}.", r)
        },
        "fr_infinitif" to { r ->
            val verbs = Conj.ER + Conj.IRR.filter { it != "être" || r.nextBoolean() }
            val verb = r.pick(verbs)
            val pronoun = r.pick(Conj.PRONOUNS)
            // The person is derived from the pronoun, and the present form becomes the displayed
            // form.
            val present = Conj.present(verb, Conj.person(pronoun))
            // The wrong options include the displayed conjugated form itself, plus the futur and
            // imparfait forms obtained with person argument 2.
            val wrongs = listOf(present, Conj.futur(verb, 2), Conj.imparfait(verb, 2))
            choice("Quel est l'infinitif de « ${Conj.withPronoun(pronoun, present)} » ?", verb, wrongs,
                "L'infinitif, c'est le nom du verbe : on dit « il faut $verb ».", r)
        },
        "fr_pronom" to { r ->
            val (group, pronoun) = r.pick(PRONOUN)
            // The four pronouns are always shown in the same order.
            choice("Par quel pronom remplacer « $group » ?", pronoun, listOf("il", "elle", "ils", "elles"),
                "« $group » → $pronoun.", r, keepOrder = true)
        },

        // ======================== 11. CONJUGAISON ========================
        "fr_conj_present" to { r ->
            conjQ(r, "present", Conj.ER + Conj.IRR) },
        "fr_conj_present_er" to { r ->
            conjQ(r, "present", Conj.ER) },
        "fr_conj_present_ea" to { r ->
            conjQ(r, "present", listOf("être", "avoir")) },
        "fr_conj_present_irr" to { r ->
            conjQ(r, "present", Conj.IRR.drop(2)) },
        "fr_conj_futur_er" to { r ->
            conjQ(r, "futur", Conj.ER) },
        "fr_conj_futur_ea" to { r ->
            conjQ(r, "futur", listOf("être", "avoir")) },
        "fr_conj_futur_irr" to { r ->
            conjQ(r, "futur", Conj.IRR.drop(2)) },
        "fr_conj_imparfait_er" to { r ->
            conjQ(r, "imparfait", Conj.ER) },
        "fr_conj_imparfait_all" to { r ->
            conjQ(r, "imparfait", Conj.IRR) },
        "fr_conj_pc_er" to { r ->
            conjQ(r, "pc", Conj.ER.filter { it !in Conj.ER_ETRE }) },
        "fr_conj_pc_all" to { r ->
            conjQ(r, "pc", Conj.IRR + Conj.ER_ETRE) },
        "fr_tense" to { r ->
            val verb = r.pick(Conj.ER.filter { it !in Conj.ER_ETRE })
            // "on" is excluded from the pronoun pool here.
            val pronoun = r.pick(Conj.PRONOUNS.filter { it != "on" })
            // The tense code is drawn first. The matching label is the answer, and all four labels
            // are the options.
            val code = r.pick(listOf("present", "futur", "imparfait", "pc"))
            val tenses = mapOf("present" to "au présent", "futur" to "au futur",
                "imparfait" to "à l'imparfait", "pc" to "au passé composé")
            // Conj.tense returns a list of forms; only the first is displayed.
            val forms = Conj.tense(verb, code, pronoun)
            val q = "« ${Conj.withPronoun(pronoun, forms.first())} » : à quel temps est ce verbe ?"
            // code is always one of the four map keys, so the lookup cannot be null.
            val ans = tenses[code]!!
            choice(q, ans, tenses.values.toList(), null, r, keepOrder = true)
        },

        // ======================== 12. ORTHOGRAPHE ET VOCABULAIRE ========================
        "fr_homo" to { r ->
            val (sentence, answer, options, explain) = r.pick(HOMO)
            // Each HOMO entry carries its own two options, and the answer is always one of them.
            choice("Complète : $sentence", answer, options, explain, r, keepOrder = true)
        },
        "fr_mbp" to { r ->
            val (word, letter) = r.pick(MBP)
            // The explanation is chosen from the expected letter, not from the word.
            choice("m ou n ? $word", letter, listOf("m", "n"),
                if (letter == "m") "Devant m, b, p, on écrit m." else "Devant les autres lettres, on écrit n.",
                r, keepOrder = true)
        },
        "fr_cc" to { r ->
            val (word, letter) = r.pick(CEDILLE)
            // Same pattern as fr_mbp, with the cedilla rule as the explanation.
            choice("c ou ç ? $word", letter, listOf("c", "ç"),
                if (letter == "ç") "Devant a, o, u, il faut une cédille pour faire le son [s]."
                else "Devant e et i, le c fait déjà [s] ; devant a, o, u, il fait [k].",
                r, keepOrder = true)
        },
        "fr_g" to { r ->
            val (word, letters) = r.pick(GGU)
            // Each group has its own hint. "g" alone falls to the default text.
            choice("g, ge ou gu ? $word", letters, listOf("g", "ge", "gu"),
                when (letters) {
                    "ge" -> "Pour faire [j] devant a, o, u, on ajoute un e : ge."
                    "gu" -> "Pour faire [g] devant e, i, y, on ajoute un u : gu."
                    else -> "Ici, g suffit."
                }, r, keepOrder = true)
        },
        "fr_syn" to { r ->
            val (mot, syn) = r.pick(SYN)
            // The distractors are three other synonyms from SYN, shuffled, excluding the answer's
            // own text.
            choice("Quel mot veut dire presque la même chose que « $mot » ?",
                syn, SYN.map { it.second }.filter { it != syn }.shuffled(r).take(3),
                "« $mot » et « $syn » sont des synonymes.", r)
        },

        "fr_contraire" to { r ->
            val (mot, anto) = r.pick(CONTRAIRES)
            // Same as fr_syn, drawing distractors from the opposites of the other CONTRAIRES
            // pairs.
            choice("Quel est le contraire de « $mot » ?",
                anto, CONTRAIRES.map { it.second }.filter { it != anto }.shuffled(r).take(3),
                "« $mot » et « $anto » sont des contraires.", r)
        },

        "fr_famille" to { r ->
            val (ref, fam, intrus) = r.pick(FAMILLES)
            // All three family members plus the intruder are passed in. choice removes the
            // intruder from the wrong answers and shuffles it back in.
            choice("Quel mot n'est pas de la famille de « $ref » ?", intrus,
                (fam.shuffled(r).take(3) + intrus),
                "Les mots d'une famille ont un morceau commun et un sens proche. « $intrus » n'a rien à voir.", r)
        },

        // ======================== 13. QUESTIONNER LE MONDE ========================
        "qlm_jours" to { r ->
            val idx = r.nextInt(7)
            // (idx + 1) % 7 and (idx + 6) % 7 wrap the week, so the day after "dimanche" is
            // "lundi" and the day before "lundi" is "dimanche". The four random days may include
            // the answer, which choice deduplicates.
            if (r.nextBoolean())
                choice("Quel jour vient après ${JOURS[idx]} ?", JOURS[(idx + 1) % 7],
                    JOURS.shuffled(r).take(4), "Lundi, mardi, mercredi, jeudi, vendredi, samedi, dimanche.", r)
            else
                choice("Quel jour vient avant ${JOURS[idx]} ?", JOURS[(idx + 6) % 7],
                    JOURS.shuffled(r).take(4), "Lundi, mardi, mercredi, jeudi, vendredi, samedi, dimanche.", r)
        },

        "qlm_mois" to { r ->
            val idx = r.nextInt(12)
            when (r.nextInt(3)) {
                // The ordinal answer is idx + 1, since MOIS is in calendar order.
                1 -> number("${MOIS[idx].replaceFirstChar { it.uppercase() }} est le combientième mois de l'année ?", idx + 1, "Janvier est le 1er, décembre le 12e.")
                0 -> choice("Quel mois vient après ${MOIS[idx]} ?", MOIS[(idx + 1) % 12],
                    MOIS.shuffled(r).take(4), null, r)
                else -> {
                    // The table is for a non-leap year. February (idx 1) is handled as a
                    // multiple-choice question instead.
                    val jours = listOf(31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31)[idx]
                    // For February the expected answer is the text "28 ou 29", covering leap
                    // years.
                    val aClair = if (idx == 1) choice("Combien de jours en février ?", "28 ou 29",
                        listOf("30", "31", "28 ou 29"), "Février a 28 jours, et 29 les années bissextiles.", r)
                    else number("Combien de jours a le mois de ${MOIS[idx]} ?", jours,
                        "Astuce des poings : les bosses ont 31 jours, les creux 30 (sauf février).")
                    aClair
                }
            }
        },

        "qlm_ovi" to { r ->
            val picked = ANIMAUX.shuffled(r).take(5)
            // Five items are drawn without repeats. The Boolean becomes a bin index, 0 for the
            // first label and 1 for the second.
            sort("Range chaque animal.", listOf("ovipare", "vivipare"),
                picked.map { it.first to (if (it.second) 0 else 1) },
                "Ovipare : naît d'un œuf pondu. Vivipare : naît du ventre de sa mère.")
        },
        "qlm_conduct" to { r ->
            val picked = CONDUCT.shuffled(r).take(5)
            // Same mapping: true goes to "conducteur" (0), false to "isolant" (1).
            sort("Le courant passe-t-il à travers ?", listOf("conducteur", "isolant"),
                picked.map { it.first to (if (it.second) 0 else 1) },
                "Les métaux laissent passer le courant. Le bois, le plastique, le verre, le papier ne le laissent pas passer.")
        },
        "qlm_eau" to { r ->
            val picked = ETATS.shuffled(r).take(5)
            // ETATS already stores bin indexes, so the pairs are passed through without mapping.
            sort("Dans quel état est l'eau ?", listOf("solide", "liquide", "gaz"),
                picked, "Glace et neige : solide. Eau qui coule, pluie : liquide. Vapeur d'eau : gaz (on ne la voit pas).")
        },
        "qlm_aliments" to { r ->
            val picked = ALIMENTS.shuffled(r).take(5)
            // true goes to "animal" (0), false to "végétal" (1).
            sort("D'où vient cet aliment ?", listOf("animal", "végétal"),
                picked.map { it.first to (if (it.second) 0 else 1) },
                "Origine animale : viande, poisson, œuf, lait et ce qu'on fait avec. Origine végétale : ce qui vient des plantes.")
        },
        "qlm_vivant" to { r ->
            val picked = VIVANT.shuffled(r).take(5)
            // true goes to "vivant" (0), false to "non vivant" (1).
            sort("Vivant ou non vivant ?", listOf("vivant", "non vivant"),
                picked.map { it.first to (if (it.second) 0 else 1) },
                "Un être vivant naît, se nourrit, grandit, se reproduit et meurt.")
        }
    )

    // ---------------------------------------------------------------------------------------
    // Listes de mots pour le français
    // ---------------------------------------------------------------------------------------
    private val ALPHA = listOf("abeille", "ballon", "cerise", "dragon", "école", "fusée", "girafe",
        "hibou", "igloo", "jardin", "koala", "lune", "maison", "nuage", "orange", "pirate",
        "quille", "renard", "soleil", "tortue", "usine", "vélo", "wagon", "yaourt", "zèbre")
    /**
     * Each trio shares its first letter or letters, so the dictionary order depends on later
     * letters.
     */
    private val ALPHA_SAME = listOf(
        listOf("balle", "banane", "bateau"), listOf("chat", "chien", "cheval"),
        listOf("pomme", "poire", "poule"), listOf("table", "tasse", "tapis"),
        listOf("lapin", "lampe", "lait"), listOf("mouton", "moto", "montagne"),
        listOf("fleur", "flûte", "flamme"), listOf("tomate", "tortue", "toit"),
        listOf("sable", "salade", "sapin"), listOf("meuble", "meunier", "mouette")
    )
    /**
     * Sentences are stored without final punctuation. The second element is the mark that fr_punct
     * expects, always one of ".", "?", "!".
     */
    private val PUNCT = listOf(
        "Où as-tu rangé ton cartable" to "?", "Quel beau dessin" to "!", "Le chat dort sur le lit" to ".",
        "Est-ce que tu viens jouer" to "?", "Attention, la casserole est chaude" to "!",
        "Nous partons à la mer cet été" to ".", "Comment s'appelle ton chien" to "?",
        "Bravo, quel but magnifique" to "!", "Il pleut depuis ce matin" to ".",
        "Pourquoi le ciel est-il bleu" to "?", "Ma sœur aime les crêpes" to ".",
        "Quelle surprise" to "!"
    )

    // phrase affirmative → phrase négative
    private val NEGATIVE = listOf(
        "Léa chante." to "Léa ne chante pas.",
        "Le chien aboie." to "Le chien n'aboie pas.",
        "Je range ma chambre." to "Je ne range pas ma chambre.",
        "Tu dessines." to "Tu ne dessines pas.",
        "Nous jouons au foot." to "Nous ne jouons pas au foot.",
        "Il aime la soupe." to "Il n'aime pas la soupe.",
        "Les oiseaux volent." to "Les oiseaux ne volent pas.",
        "Elle écoute la radio." to "Elle n'écoute pas la radio.",
        "Tom court vite." to "Tom ne court pas vite.",
        "Vous regardez la télé." to "Vous ne regardez pas la télé."
    )

    // phrase, mot, nature du mot
    private val NATURE = listOf(
        Triple("La maison est jolie.", "maison", "nom"),
        Triple("Le chien aboie.", "chien", "nom"),
        Triple("Mon école est grande.", "école", "nom"),
        Triple("Tom lance le ballon.", "ballon", "nom"),
        Triple("Cette fleur sent bon.", "fleur", "nom"),
        Triple("Léa ouvre son cahier.", "cahier", "nom"),
        Triple("Léa a une tache sur la joue.", "joue", "nom"),
        Triple("Nous aimons chanter.", "chanter", "verbe"),
        Triple("Le lapin mange une carotte.", "mange", "verbe"),
        Triple("Nous courons vite.", "courons", "verbe"),
        Triple("Léa aime dessiner.", "dessiner", "verbe"),
        Triple("Tom joue au foot.", "joue", "verbe"),
        Triple("Il faut finir le dessin.", "finir", "verbe"),
        Triple("Le petit chat dort.", "petit", "adjectif"),
        Triple("J'ai un ballon rouge.", "rouge", "adjectif"),
        Triple("Quel joli dessin !", "joli", "adjectif"),
        Triple("Ma sœur est grande.", "grande", "adjectif"),
        Triple("Ce chien est gentil.", "gentil", "adjectif"),
        Triple("Le train est rapide.", "rapide", "adjectif"),
        Triple("Tom regarde le ciel.", "le", "déterminant"),
        Triple("Il mange une pomme.", "une", "déterminant"),
        Triple("Je vois des oiseaux.", "des", "déterminant"),
        Triple("Voici mon vélo.", "mon", "déterminant"),
        Triple("Regarde ces étoiles.", "ces", "déterminant"),
        Triple("Léa range sa chambre.", "sa", "déterminant")
    )

    // nom → féminin ?
    private val GENRE = listOf(
        "table" to true, "chaise" to true, "fleur" to true, "voiture" to true, "pomme" to true,
        "maison" to true, "lune" to true, "école" to true, "trousse" to true, "fourmi" to true,
        "ballon" to false, "crayon" to false, "arbre" to false, "livre" to false,
        "soleil" to false, "vélo" to false, "cahier" to false, "nuage" to false,
        "jardin" to false, "oiseau" to false
    )

    // singulier → pluriel
    private val PLURIEL = listOf(
        "chat" to "chats", "ballon" to "ballons", "crayon" to "crayons", "livre" to "livres",
        "arbre" to "arbres", "jardin" to "jardins", "bateau" to "bateaux", "oiseau" to "oiseaux",
        "gâteau" to "gâteaux", "cheveu" to "cheveux",
        "jeu" to "jeux", "feu" to "feux", "cheval" to "chevaux", "journal" to "journaux",
        "animal" to "animaux", "travail" to "travaux", "corail" to "coraux",
        "bijou" to "bijoux", "caillou" to "cailloux", "genou" to "genoux", "hibou" to "hiboux",
        "chou" to "choux", "clou" to "clous", "trou" to "trous", "nez" to "nez", "bras" to "bras",
        "prix" to "prix", "festival" to "festivals", "rail" to "rails"
    )

    // masculin → féminin
    private val FEMININ = listOf(
        "ami" to "amie", "cousin" to "cousine", "voisin" to "voisine", "marchand" to "marchande",
        "client" to "cliente", "boulanger" to "boulangère", "fermier" to "fermière",
        "écolier" to "écolière", "lecteur" to "lectrice", "acteur" to "actrice",
        "chanteur" to "chanteuse", "danseur" to "danseuse", "coiffeur" to "coiffeuse",
        "lion" to "lionne", "chat" to "chatte", "chien" to "chienne", "musicien" to "musicienne",
        "élève" to "élève", "enfant" to "enfant"
    )

    /**
     * "tiers" already ends in s, so fracWords adds no plural s to it. Denominators missing here,
     * such as 7, use the "<d>e" fallback.
     */
    private val FRAC_NAMES = mapOf(2 to "demi", 3 to "tiers", 4 to "quart", 5 to "cinquième",
        6 to "sixième", 8 to "huitième", 10 to "dixième")

    // Phrases : texte, sujet, verbe, infinitif, groupes de mots.
    private val SENTENCES = listOf(
        Sentence("Le chat dort sur le canapé.", "Le chat", "dort", "dormir", listOf("Le chat", "dort", "sur le canapé")),
        Sentence("Naëlle dessine un grand arbre.", "Naëlle", "dessine", "dessiner", listOf("Naëlle", "dessine", "un grand arbre")),
        Sentence("Les joueurs courent vers le but.", "Les joueurs", "courent", "courir", listOf("Les joueurs", "courent", "vers le but")),
        Sentence("Ma petite sœur mange une pomme.", "Ma petite sœur", "mange", "manger", listOf("Ma petite sœur", "mange", "une pomme")),
        Sentence("Le soir, papa lit une histoire.", "papa", "lit", "lire", listOf("Le soir", "papa", "une histoire")),
        Sentence("Nous jouons dans la cour.", "Nous", "jouons", "jouer", listOf("Nous", "jouons", "dans la cour")),
        Sentence("Dans la forêt, les oiseaux chantent.", "les oiseaux", "chantent", "chanter", listOf("Dans la forêt", "les oiseaux", "chantent")),
        Sentence("Le maître écrit la date au tableau.", "Le maître", "écrit", "écrire", listOf("Le maître", "la date", "au tableau")),
        Sentence("Tu ranges tes feutres.", "Tu", "ranges", "ranger", listOf("Tu", "ranges", "tes feutres")),
        Sentence("Le vent souffle très fort.", "Le vent", "souffle", "souffler", listOf("Le vent", "souffle", "très fort")),
        Sentence("Mes cousins arrivent demain.", "Mes cousins", "arrivent", "arriver", listOf("Mes cousins", "arrivent", "demain")),
        Sentence("Le gardien attrape le ballon.", "Le gardien", "attrape", "attraper", listOf("Le gardien", "attrape", "le ballon")),
        Sentence("Chaque matin, Lina prend le bus.", "Lina", "prend", "prendre", listOf("Chaque matin", "Lina", "le bus")),
        Sentence("Les élèves écoutent la maîtresse.", "Les élèves", "écoutent", "écouter", listOf("Les élèves", "écoutent", "la maîtresse"))
    )

    // groupe nominal → pronom
    private val PRONOUN = listOf(
        "Léa" to "elle", "Tom" to "il", "le chien" to "il", "la maîtresse" to "elle",
        "Léa et Inès" to "elles", "Tom et Hugo" to "ils", "les enfants" to "ils",
        "les fleurs" to "elles", "Zoé et Sam" to "ils", "mes cousines" to "elles",
        "le ballon" to "il", "la lune" to "elle"
    )

    // nom, féminin ?, adjectifs (m sg, f sg, m pl, f pl)
    private val ACCORD = listOf(
        Triple("fleur", true, listOf("bleu", "bleue", "bleus", "bleues")),
        Triple("ballon", false, listOf("rond", "ronde", "ronds", "rondes")),
        Triple("robe", true, listOf("vert", "verte", "verts", "vertes")),
        Triple("chien", false, listOf("noir", "noire", "noirs", "noires")),
        Triple("maison", true, listOf("grand", "grande", "grands", "grandes")),
        Triple("cahier", false, listOf("petit", "petite", "petits", "petites")),
        Triple("pomme", true, listOf("mûr", "mûre", "mûrs", "mûres")),
        Triple("chat", false, listOf("gris", "grise", "gris", "grises")),
        Triple("histoire", true, listOf("joyeux", "joyeuse", "joyeux", "joyeuses")),
        Triple("jeu", false, listOf("amusant", "amusante", "amusants", "amusantes")),
        Triple("voiture", true, listOf("rapide", "rapide", "rapides", "rapides")),
        Triple("oiseau", false, listOf("joli", "jolie", "jolis", "jolies"))
    )

    // ======================== TEMPS DE CONJUGAISON ========================
    private val TENSE_AT = mapOf(
        "present" to "au présent", "futur" to "au futur", "imparfait" to "à l'imparfait",
        "pc" to "au passé composé", "ps" to "au passé simple", "pqp" to "au plus-que-parfait"
    )
    /**
     * The key order sets the order of the options in conjForm when all six tenses are offered.
     */
    private val TENSE_NAME = mapOf(
        "present" to "présent", "futur" to "futur", "imparfait" to "imparfait",
        "pc" to "passé composé", "ps" to "passé simple", "pqp" to "plus-que-parfait"
    )

    /** Découpe une consigne « Conjugue « verbe » temps avec « pronom ». » en ses trois parties. */
    private val CONJ_PROMPT = Regex("Conjugue « (.+) » (.+) avec « (.+) »\\.")

    // Mot repère pour chaque temps.
    private val MARK = mapOf(
        "present" to "En ce moment", "futur" to "Demain",
        "imparfait" to "Hier", "pc" to "Hier", "ps" to "Hier", "pqp" to "Hier"
    )

    /**
     * An explicit irregular plural wins; any other noun gets a plain "s".
     */
    private fun pluralOf(n: String) = PLURIEL.firstOrNull { it.first == n }?.second ?: "${n}s"

    /**
     * Recomputed on every access as the union of this object's and Gen2's generator ids. Ids
     * handled only through Vocab do not appear here.
     */
    val IDS: Set<String> get() = makers.keys + Gen2.makers.keys

    /** Vrai si cet id sait produire un exercice. */
    fun known(id: String): Boolean = id in makers || id in Gen2.makers || Vocab.valid(id)

    /**
     * Expand a lesson act list: non-'gen' acts go through [mixed], each 'gen' act is replaced
     * with up to `count` newly generated acts of its generator; bilan acts come last.
     */
    fun expand(acts: List<Act>, rnd: Random = Random.Default, young: Boolean = false): List<Act> {
        // Lesson questions and bilan questions are collected separately so the bilan ones can be
        // appended last.
        val izi = mutableListOf<Act>(); val bil = mutableListOf<Act>()
        // The signature joins prompt, visual, sorted choices and items. Sorting the choices makes
        // two questions that differ only by option order count as duplicates. Fixed acts are
        // registered first, so generated questions never repeat them.
        val seen = acts.filter { it.type != "gen" }.mapTo(HashSet()) { it.prompt + it.visual + it.choices.sorted() + it.items }
        for (a in acts) {
            // For young learners, acts flagged `older` are dropped entirely.
            if (young && a.older) continue
            val target = if (a.bilan) bil else izi
            // Fixed acts are only reshuffled by mixed. Each "gen" act is expanded `count` times.
            if (a.type != "gen") target += mixed(a, rnd); else {
                repeat(a.count) {
                    var picked: Act? = null
                    // Each slot gets up to 12 tries. If every try repeats an earlier signature,
                    // the slot stays empty and the lesson has fewer questions.
                    for (attempt in 0 until 12) {
                        // An exception or a null result (e.g. an unknown or null gen id, which
                        // becomes "") stops the tries for this slot instead of propagating.
                        val g = runCatching { make(a.gen ?: "", rnd) }.getOrNull() ?: break // evite un crash sur un gen inconnu
                        // HashSet.add returns false for a signature already present, so only a new
                        // question is kept.
                        if (seen.add(g.prompt + g.visual + g.choices.sorted() + g.items)) { picked = g; break }  // dedupe-per-lesson
                    }
                    // A bilan slot marks its question as bilan. The lesson act's notion overrides
                    // the generator's only when it is non-null.
                    picked?.let { g -> target += (if (a.bilan) g.copy(bilan = true) else g).copy(notion = a.notion ?: g.notion) }
                }
            }
        }
        // Order: every non-bilan act in input order, then every bilan act in input order.
        return izi + bil
    }

    /** choice anti-memorisation: mélange l'ordre des propositions (bonne réponse suivie partout) */
    fun mixed(a: Act, rnd: Random): Act {
        // Only non-fixed choice acts with a valid answer index are reshuffled; anything else comes
        // back unchanged.
        if (a.type != "choice" || a.fixed || a.answer !in a.choices.indices) return a
        val right = a.choices[a.answer]
        val sh = a.choices.shuffled(rnd)
        // The answer index is found again by the answer text. With duplicate option texts, indexOf
        // would point at the first copy.
        return a.copy(choices = sh, answer = sh.indexOf(right))
    }

    /**
     * Ids starting with "voc" go to Vocab. Other ids use this object's makers first, then Gen2's,
     * and return null when neither has the id.
     */
    fun make(id: String, rnd: Random): Act? = when {
        id.startsWith("voc") -> Vocab.make(id, rnd)
        else -> (makers[id] ?: Gen2.makers[id])?.invoke(rnd)
    }

    // ---- helpers ----
    private fun base(type: String, prompt: String) =
        Act(type, prompt, null, emptyList(), -1, emptyList(), false, emptyList(), emptyList(), null, 0, null, false)

    /**
     * Builds a multiple-choice Act whose answer index is wherever `right` ends up in the final
     * options.
     */
    fun choice(prompt: String, right: String, wrong: List<String>, explain: String? = null, rnd: Random, example: String? = null, visual: String? = null, keepOrder: Boolean = false, say: String? = null): Act {
        // keepOrder=true : garde l'ordre de `wrong` (sans doublons), `right` ajoutée à la fin si absente.
        // Sinon : 3 distracteurs tirés au hasard, mélangés avec la bonne réponse.
        val others = wrong.filter { it != right }.distinct().shuffled(rnd).take(3)
        // keepOrder keeps the caller's order, with duplicates removed and `right` appended at the
        // end if absent. Example: wrong = ["<", ">", "="] with right = "<" stays unchanged.
        // Otherwise `right` plus up to three shuffled distinct distractors are shuffled together.
        val opts = if (keepOrder) (if (right in wrong) wrong.distinct() else (wrong + right).distinct())
                   else (listOf(right) + others).shuffled(rnd)
        // answer is an index into opts. Because `right` is always inserted, it is never −1.
        return base("choice", prompt).copy(choices = opts, answer = opts.indexOf(right), explain = explain, example = example, visual = visual, say = say)
    }
    /**
     * The single expected answer is the decimal string of value, flagged numeric.
     */
    fun number(prompt: String, value: Int, explain: String? = null, example: String? = null, visual: String? = null): Act =
        base("input", prompt).copy(answers = listOf(value.toString()), numeric = true, explain = explain, example = example, visual = visual)
    /** Decimal answer built from `th` by Words.dec, with non-breaking spaces turned into plain spaces. */
    fun decimal(prompt: String, th: Int, explain: String? = null, example: String? = null): Act =
        base("input", prompt).copy(answers = listOf(Words.dec(th).replace("\u00A0", " ")), numeric = true, explain = explain, example = example)
    /**
     * Every string in answers is an accepted answer.
     */
    fun text(prompt: String, answers: List<String>, explain: String? = null, example: String? = null): Act =
        base("input", prompt).copy(answers = answers, explain = explain, example = example)
    /**
     * Each pair becomes a SortItem whose Int is an index into bins, so the indexes must stay below
     * bins.size.
     */
    fun sort(prompt: String, bins: List<String>, items: List<Pair<String, Int>>, explain: String? = null): Act =
        base("sort", prompt).copy(bins = bins, items = items.map { SortItem(it.first, it.second) }, explain = explain)
    /**
     * Uniform pick from the given values; an empty argument list would throw.
     */
    private fun Random.pick(vararg v: Int) = v[nextInt(v.size)]
    private fun <T> Random.pick(l: List<T>) = l[nextInt(l.size)]
    /** Entier uniforme dans l'intervalle [a,b] inclus. */
    private fun Random.r(a: Int, b: Int): Int = nextInt(a, b + 1)
    /** Jusqu'à 3 distracteurs tirés parmi n+deltas, bornés à [lo,hi] et différents de n. */
    private fun near(n: Int, rnd: Random, lo: Int = 0, hi: Int = 9999, vararg deltas: Int): List<String> {
        val d = deltas.map { n + it }.filter { it in lo..hi && it != n }
        val k = d.shuffled(rnd).take(3)
        return k.map { "$it" }
    }

    /**
     * Lowercases, splits accented letters into base letter plus combining marks (NFD), then
     * removes the marks. "Été" becomes "ete".
     */
    fun strip(s: String): String =
        Normalizer.normalize(s.lowercase(), Normalizer.Form.NFD).replace(Regex("\\p{M}"), "")

    // --- Exercices "conjuguer" ----------------------------------------------

    private fun conjHint(v: String, t: String): String? {
        // Only "-er" verbs other than "aller" get the first-group endings hint.
        val group1 = v.endsWith("er") && v != "aller"
        // Returns null when no rule applies, e.g. an irregular verb in the present. The callers
        // then show only the conjugated form.
        return when (t) {
            "present" -> when {
                group1 -> "Verbes en -er : e, es, e, ons, ez, ent."
                Conj.isIr(v) -> "2e groupe : is, is, it, issons, issez, issent."
                else -> null
            }
            "imparfait" -> "Terminaisons de l'imparfait : ais, ais, ait, ions, iez, aient."
            "futur" -> "Terminaisons du futur : ai, as, a, ons, ez, ont."
            "ps" -> when {
                // "aller" is grouped with -er verbs only for the passé simple.
                group1 || v == "aller" -> "Passé simple en -er : ai, as, a, âmes, âtes, èrent."
                Conj.isIr(v) -> "Passé simple du 2e groupe : is, is, it, îmes, îtes, irent."
                else -> "Verbe irrégulier : à connaître par cœur."
            }
            "pqp" -> if (Conj.withEtre(v)) "Auxiliaire être à l'imparfait + participe passé (accordé avec le sujet)."
                     else "Auxiliaire avoir à l'imparfait + participe passé."
            else -> if (Conj.withEtre(v)) "Avec « $v », on utilise l'auxiliaire être." else "Auxiliaire avoir + participe passé."
        }
    }

    /** Exercice "conjuguer" :
     *  l'enfant conjugue le verbe pour un pronom donne, a un temps donne. */
    fun conjQ(r: Random, t: String, verbs: List<String>): Act {
        // Verb and pronoun are drawn uniformly. verbs must not be empty.
        val v = verbs[r.nextInt(verbs.size)]
        val p = Conj.PRONOUNS[r.nextInt(Conj.PRONOUNS.size)]
        val words = Conj.tense(v, t, p)
        // Each form is accepted both alone and with its pronoun, matching the example text "Tu
        // peux écrire seulement le verbe."
        val answers = words.flatMap { listOf(it, Conj.withPronoun(p, it)) }
        // This prompt wording must keep matching CONJ_PROMPT, because conjForm parses the verb and
        // the tense phrase back out of it.
        val prompt = "Conjugue « $v » ${TENSE_AT[t]} avec « $p »."
        // trim() removes the trailing space left when conjHint returns null.
        return text(prompt, answers,
            (Conj.withPronoun(p, words.first()) + ". " + (conjHint(v, t) ?: "")).trim(),
            "Tu peux écrire seulement le verbe.")
    }

    /**
     * Both prefixes count as conjugation exercises, so they share the same special forms.
     */
    private fun isConj(id: String) = id.startsWith("fr_conj_") || id.startsWith("g_conj_")

    /** Formes possibles des exercices speciaux (questions choix/direct/vrai-faux).
     *  Vide = exercice standard uniquement. */
    fun specialForms(id: String): List<String> = when {
        // The lists name the variant forms makeForm can build for these ids; the empty list means
        // only the standard question.
        isConj(id) -> listOf("conjuguer", "temps", "corrige")
        id == "fr_pluriel" -> listOf("direct", "choix", "regle")
        id == "fr_feminin" || id == "fr_negative" || id == "g_neg_compose" -> listOf("direct", "choix", "vraifaux")
        else -> emptyList()
    }

    /** Construit une question de type "forme" (f), en partant d'une vraie question
     *  de l'exercice. */
    fun makeForm(id: String, form: String, rnd: Random): Act? {
        // Every variant starts from a real generated question. If make returns null, so does this.
        val base = make(id, rnd) ?: return null
        // "conjuguer" se traite comme "direct" mais garde son nom de forme
        if (form == "conjuguer" || form == "direct") return base.copy(form = form)
        // Conjugation ids are reshaped by conjForm. g_ ids offer all tenses.
        if (isConj(id)) return conjForm(base, form, id.startsWith("g_"), rnd)
        if (id == "fr_pluriel") {
            // Extracts the noun after the first "un " in fr_pluriel's prompt "Écris au pluriel :
            // un X".
            val mot = base.prompt.substringAfter("un ").trim()   // ex : "animal" ou "drapeau"
            // fr_pluriel lists [plural with "des", bare plural], so index 1 is the plural without
            // its article.
            val bon = base.answers[1]                            // pluriel attendu, sans article
            // The "choix" distractors are: noun + s, noun + x for -au/-eu/-ou endings, the noun
            // unchanged, and -al → -aux. The correct one is filtered out. For "cheval": "des
            // chevals" and "des cheval" remain.
            return when (form) {
                "choix" -> choice(
                    "Quel est le pluriel de « un $mot » ?",
                    "des $bon",
                    listOfNotNull(
                        "${mot}s",
                        if (mot.endsWith("au") || mot.endsWith("eu") || mot.endsWith("ou")) "${mot}x" else null,
                        mot,
                        if (mot.endsWith("al")) "${mot.dropLast(2)}aux" else null
                    ).map { "des $it" }.filter { it != "des $bon" },
                    base.explain, rnd).copy(form = form)
                else -> choice(
                    "« un $mot » devient « des $bon ». Quelle règle l'explique ?",
                    when { mot == bon -> "Ce nom finit déjà par s, x ou z : il ne change pas."
                           // The expected rule mirrors fr_pluriel's hint: an unchanged noun, then
                           // an x ending, otherwise the added s.
                           bon.endsWith("x") -> "Ce nom prend un x au pluriel."
                           else -> "On ajoute un s." },
                    listOf("On ajoute un s.", "Ce nom prend un x au pluriel.", "Ce nom finit déjà par s, x ou z : il ne change pas."),
                    base.explain, rnd, keepOrder = false).copy(form = form)
            }
        }
        if (id == "fr_feminin") {
            // Same extraction as for plurals; fr_feminin's prompt is "Écris au féminin : un X".
            val mot = base.prompt.substringAfter("un ").trim()   // ex : "ami", "chat", "acteur"
            // fr_feminin lists ["une X", X], so index 1 is the bare feminine.
            val bon = base.answers[1]                            // féminin attendu, sans article
            // A naive feminine: add "e", or "sse" when the noun already ends in e. For "ami" this
            // gives "amie", the correct answer itself.
            val fausse = if (mot.endsWith("e")) "${mot}sse" else "${mot}e"
            return when (form) {
                "choix" -> choice(
                    "Quel est le féminin de « un $mot » ?",
                    "une $bon",
                    listOfNotNull("une $fausse", "une $mot", if (mot.endsWith("eur")) "une ${mot}euse" else null)
                        .filter { it != "une $bon" },
                    base.explain, rnd).copy(form = form)
                else -> {
                    // When the naive form equals the right one (e.g. "ami" → "amie"), the correct
                    // feminine is always proposed, so "Non, c'est faux" is never expected for a
                    // correct spelling.
                    val propose = if (rnd.nextBoolean() || fausse == bon) bon else fausse
                    choice(
                        "Sam a écrit : un $mot, une $propose. A-t-il raison ?",
                        if (propose == bon) "Oui, c'est juste" else "Non, c'est faux",
                        listOf("Oui, c'est juste", "Non, c'est faux"),
                        "un $mot → une $bon",
                        rnd, keepOrder = false).copy(form = form)
                }
            }
        }
        // fr_negative / g_neg_compose
        val phrase = base.prompt.substringAfter(" : ").trim()
        // fr_negative lists the full negative sentence with its period first, so index 0 is the
        // reference sentence.
        val juste = base.answers[0]
        // Removing "ne"/"n'" builds the half-negative mistake. "Je n'" becomes "J'" first to keep
        // the elision. Example: "Le chien n'aboie pas." becomes "Le chien aboie pas."
        var faux = juste.replace("Je n'", "J'")
            .replace(Regex("\\b[Nn]e "), "").replace(Regex("\\b[Nn]'"), "")
        // Restores the capital in case the removed word began the sentence.
        faux = faux.replaceFirstChar { it.uppercase() }
        // "choix" offers the correct negative, the version missing "ne", and the original
        // affirmative sentence taken from the prompt.
        return when (form) {
            "choix" -> choice(
                "Quelle phrase est à la forme négative et bien écrite ?",
                juste,
                listOf(faux, phrase).filter { it != juste },
                "La forme négative encadre le verbe avec deux mots : ne… pas (n'… pas devant une voyelle).",
                rnd).copy(form = form)
            else -> {
                // A coin flip decides whether the correct or the faulty sentence is shown, and the
                // expected yes/no follows from it.
                val propose = if (rnd.nextBoolean()) juste else faux
                choice(
                    "Sam a écrit : « $propose » Est-ce une forme négative bien écrite ?",
                    if (propose == juste) "Oui, c'est juste" else "Non, c'est faux",
                    listOf("Oui, c'est juste", "Non, c'est faux"),
                    "La forme négative encadre le verbe avec deux mots : ne… pas (n'… pas devant une voyelle). " +
                        "Bien écrite : $juste",
                    rnd, keepOrder = false).copy(form = form)
            }
        }
    }

    // 2. CONJUGAISON -------------------------------------------------

    // Tire d'une question « conjuguer » soit un QCM sur le temps (kind == "temps"),
    // soit une phrase à corriger dont le verbe est au mauvais temps.
    private fun conjForm(base: Act, kind: String, allTenses: Boolean, rnd: Random): Act? {
        // Parses the conjQ prompt. A prompt in another format yields null, and makeForm returns
        // nothing.
        val m = CONJ_PROMPT.find(base.prompt) ?: return null
        val v = m.groupValues[1]
        // Maps the tense phrase back to its key through TENSE_AT's values; an unknown phrase
        // yields null.
        val key = TENSE_AT.entries.firstOrNull { it.value == m.groupValues[2] }?.key ?: return null
        // All six tenses for g_ ids or when the tense is ps/pqp; otherwise the four basic tenses.
        val level = if (allTenses || key == "ps" || key == "pqp") TENSE_NAME.keys.toList()
                    else listOf("present", "futur", "imparfait", "pc")
        // "on" is excluded, and the shuffle randomizes which pronoun is tried first.
        val pronouns = Conj.PRONOUNS.filter { it != "on" }.shuffled(rnd)
        if (kind == "temps") {
            // pronom dont la forme ne se confond avec aucun autre temps proposé
            val p = pronouns.firstOrNull { pr ->
                val fs = Conj.tense(v, key, pr).first()
                // Keeps only a pronoun whose first form for this tense appears in no other offered
                // tense's forms, so the question has one right answer. If no pronoun qualifies, no
                // question is built.
                level.none { it != key && Conj.tense(v, it, pr).contains(fs) }
            } ?: return null
            // The displayed form is the first form with its pronoun, the same one checked above.
            val form = Conj.withPronoun(p, Conj.tense(v, key, p).first())
            // keepOrder shows the tense names in level order, with the right one already among
            // them.
            return choice("« $form » : à quel temps est ce verbe ?",
                TENSE_NAME[key]!!, level.map { TENSE_NAME[it]!! },
                (conjHint(v, key) ?: "C'est le ${TENSE_NAME[key]}.") + " Ici : « $form ».",
                rnd, keepOrder = true).copy(form = kind)
        }
        // transposition du temps
        val shift = if (key == "present" || key == "futur") "imparfait" else "futur"
        // The first shuffled pronoun is used directly; transposition needs no ambiguity check.
        val p = pronouns.first()
        // The shown verb uses a different tense: imparfait when the target is present or futur,
        // otherwise futur. The sentence is therefore wrong for the time word.
        val given = Conj.withPronoun(p, Conj.tense(v, shift, p).first())
        val answer = Conj.tense(v, key, p)
        // key comes from TENSE_AT, whose six keys all appear in MARK.
        val mark = MARK[key]!!
        // Each target form is accepted alone or with its pronoun, as in conjQ.
        return text("Cette phrase a une erreur : « $mark, $given. » Récris le verbe ${TENSE_AT[key]}.",
            answer.flatMap { listOf(it, Conj.withPronoun(p, it)) },
            ("« $mark » demande le ${TENSE_NAME[key]} : $mark, ${Conj.withPronoun(p, answer.first())}."
                + " " + (conjHint(v, key) ?: "")).trim(),
            "Tu peux écrire seulement le verbe.").copy(form = kind)
    }

    // 3. ORTHOGRAPHE -------------------------------------------------

    private data class Homo(val s: String, val a: String, val opts: List<String>, val why: String)

    /**
     * text is the full sentence, subject and verb are its words, inf the verb's infinitive, and
     * chunks the word groups used as fr_sujet's options.
     */
    private data class Sentence(val text: String, val subject: String,
                                val verb: String, val inf: String, val chunks: List<String>) {
        /**
         * Strips final punctuation and adds a space after each apostrophe so elided words split
         * apart. It then drops one-character tokens and "l'" and trims commas. Example: "Le soir,
         * papa lit une histoire." gives Le, soir, papa, lit, une, histoire.
         */
        val words get() = text.trimEnd('.', '!', '?').replace("'", "' ")
            .split(" ").filter { it.length > 1 && it != "l'" }
            .map { it.trim(',', ' ') }.distinct()
    }

}
