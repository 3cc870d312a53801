/*
 * Generates mental-arithmetic questions, grades typed or chosen answers, and runs a ten-question
 * session screen. Coach.pick chooses the least-mastered skill from the store's history,
 * Raisonner.next chooses a form, and make builds an Item. A calculation Item comes from a computed
 * equation Q (gen, then calcItem, with how, split, wrongs and writings supplying text, steps and
 * distractors); a skill whose id starts with "p" gets a word problem instead. CoachScreen keeps
 * all session state inside key(round), so bumping round restarts everything. Each answer goes
 * through ItemAnswer and isCorrect and is recorded with Raisonner.record; a wrong answer makes the
 * next question the same skill in its base form with smaller numbers. ItemCorrection, Counters and
 * NumPad are shared pieces for the correction, the tokens and the keypad.
 */
package fr.solnenor.ecole

import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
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
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.math.BigDecimal
import java.math.RoundingMode
import kotlin.math.abs
import kotlin.random.Random

/**
 * Le coach de calcul mental : les compétences de l'enfant, une question par
 * compétence et par FORME ([Raisonner]), la correction, et la maîtrise lue
 * dans l'historique (« 1 » juste, « 0 » faux, les 10 dernières réponses).
 *
 * Les compétences de problèmes ont un id qui commence par « p » ; les autres jamais.
 */
object Coach {

    /** Les compétences des plus jeunes, de la plus simple à la plus dure, puis les problèmes. */
    val YOUNG = listOf(
        Skill("cpl10", "Compléments à 10", "🔟"),
        Skill("add20", "Ajouter jusqu'à 20", "➕"),
        Skill("sub20", "Enlever jusqu'à 20", "➖"),
        Skill("dbl20", "Doubles et moitiés", "✌️"),
        Skill("add100", "Ajouter jusqu'à 100", "💯"),
        Skill("tab25", "Tables de 2, 5 et 10", "✖️"),
        Skill("pA", "Problèmes : ajouter", "🧺"),
        Skill("pS", "Problèmes : enlever", "🍂"),
        Skill("pD", "Problèmes : l'écart", "⚖️"),
    )

    /** Les compétences des grands, même ordre. */
    private val OLDER = listOf(
        Skill("tab", "Tables de multiplication", "✖️"),
        Skill("add", "Additions de tête", "➕"),
        Skill("sub", "Soustractions de tête", "➖"),
        Skill("cpl100", "Compléments à 100", "💯"),
        Skill("dbl", "Doubles et moitiés", "✌️"),
        Skill("div", "Divisions", "➗"),
        Skill("x10", "Multiplier par 10, 100, 1 000", "🔟"),
        Skill("dec", "Nombres décimaux", "🔢"),
        Skill("p2", "Problèmes en deux étapes", "🧩"),
    )

    /** Les formes de chaque compétence ; la première est la forme de base. */
    private val FORMS = mapOf(
        "cpl10" to listOf("calcul", "trou", "vraifaux", "choix", "erreur"),
        "add20" to listOf("calcul", "trou", "decoupe", "fait", "moins", "vraifaux", "choix", "erreur"),
        "sub20" to listOf("calcul", "trou", "decoupe", "moins", "vraifaux", "choix", "erreur"),
        "dbl20" to listOf("calcul", "moitie", "fois", "vraifaux", "erreur"),
        "add100" to listOf("calcul", "trou", "decoupe", "ordre", "vraifaux", "choix", "erreur"),
        "tab25" to listOf("calcul", "trou", "fois", "fait", "lien", "vraifaux", "choix", "erreur"),
        "pA" to listOf("histoire", "depart", "donne", "piege"),
        "pS" to listOf("histoire", "depart", "donne", "piege"),
        "pD" to listOf("histoire", "donne", "piege"),
        "tab" to listOf("calcul", "trou", "fait", "fois", "lien", "decoupe", "vraifaux", "choix", "erreur"),
        "add" to listOf("calcul", "trou", "decoupe", "ordre", "moins", "vraifaux", "choix", "erreur"),
        "sub" to listOf("calcul", "trou", "decoupe", "ordre", "moins", "vraifaux", "choix", "erreur"),
        "cpl100" to listOf("calcul", "trou", "decoupe", "vraifaux", "choix", "erreur"),
        "dbl" to listOf("calcul", "moitie", "decoupe", "vraifaux", "erreur"),
        "div" to listOf("calcul", "trou", "lien", "vraifaux", "choix", "erreur"),
        "x10" to listOf("calcul", "trou", "fois", "vraifaux", "erreur"),
        "dec" to listOf("calcul", "trou", "ordre", "vraifaux", "choix", "erreur"),
        "p2" to listOf("histoire", "donne"),
    )

    /**
     * Choice labels of the vraifaux form: right index 0 means Sam is right, 1 means he is wrong.
     */
    private const val YES = "Oui, c'est juste"
    private const val NO = "Non, c'est faux"
    /**
     * Default choices of a problem's ask step: right index 0 means add, 1 means subtract.
     */
    private const val ADD = "Ajouter"
    private const val SUB = "Enlever"

    /**
     * Each first name is paired with a flag that picks "elle" when true and "il" when false.
     */
    private val PEOPLE = listOf("Léo" to false, "Jade" to true, "Sami" to false, "Inès" to true, "Hugo" to false, "Nora" to true)
    /**
     * Each plural noun is paired with the emoji that Counters draws as a token.
     */
    private val THINGS = listOf("billes" to "🔵", "cartes" to "🃏", "pommes" to "🍎", "images" to "🖼️", "bonbons" to "🍬", "coquillages" to "🐚")

    /** Les compétences de cet enfant. */
    fun skills(kid: Kid): List<Skill> = if (kid.young) YOUNG else OLDER

    /** Part de bonnes réponses dans l'historique ; 0 s'il est vide. */
    fun mastery(history: String): Float =
        if (history.isEmpty()) 0f else history.count { it == '1' }.toFloat() / history.length

    /** Acquise selon le journal : au moins 5 réponses, dont 80 % de justes. */
    fun acquired(history: String): Boolean = history.length >= 5 && mastery(history) >= 0.8f

    /**
     * La compétence à travailler : la moins maîtrisée (0,5 sans historique), autre que [avoid]
     * s'il en reste une autre. Une seule compétence neuve à la fois, dans l'ordre de la liste.
     */
    fun pick(kid: Kid, store: Store, avoid: String?, rnd: Random = Random.Default): Skill {
        val all = skills(kid)
        // The skill to avoid is dropped unless dropping it would leave nothing, in which case
        // every skill stays in the pool.
        val pool = all.filter { it.id != avoid }.ifEmpty { all }
        // Fresh skills are those with an empty history in the store.
        val (fresh, seen) = pool.partition { store.history(kid, it.id).isEmpty() }
        // Only the first fresh skill, in list order, joins the candidates, so new skills open one
        // at a time. The lowest score wins: mastery, or 0.5 for the fresh one, plus up to 0.15 of
        // jitter. For example, a seen skill at 0.3 scores below 0.45 and always beats a fresh one,
        // which scores at least 0.5.
        return (seen + fresh.take(1)).minBy { s ->
            val h = store.history(kid, s.id)
            // Within 0.15 of each other, either may come first.
            (if (h.isEmpty()) 0.5f else mastery(h)) + rnd.nextFloat() * 0.15f
        }
    }

    /**
     * La question suivante sur [skill]. Après une erreur ([easier]) : la forme de base et de plus
     * petits nombres ; sinon la forme que choisit [Raisonner.next], autre que [avoid] si possible.
     */
    internal fun next(kid: Kid, store: Store, skill: Skill, easier: Boolean, avoid: String? = null, rnd: Random = Random.Default): Item {
        val fs = forms(skill)
        // The easier path ignores Raisonner and avoid and always uses the first form in FORMS.
        // Otherwise avoid lets Raisonner steer away from the previous form.
        val form = if (easier) fs.first() else Raisonner.next(kid, store, skill.id, fs, avoid, rnd)
        return make(skill, easier, form, rnd)
    }

    /** Une question sur [skill] dans la FORME [form] (une forme inconnue donne la forme de base). */
    internal fun make(skill: Skill, easier: Boolean, form: String = forms(skill).first(), rnd: Random = Random.Default): Item {
        // An unknown form falls back to the skill's base form, so callers may pass any string.
        val f = form.takeIf { it in forms(skill) } ?: forms(skill).first()
        // A calculation skill whose id has no branch in gen throws IllegalArgumentException here.
        return if (skill.id.startsWith("p")) problem(skill, easier, f, rnd)
        else calcItem(skill, gen(skill.id, easier, rnd), f, rnd)
    }

    /** Échantillon d'une compétence : jusqu'à trois formes pas encore vues (toutes si toutes l'ont été). */
    fun sample(skill: Skill, seen: Set<String>, rnd: Random = Random.Default): Raisonner.Sample {
        val all = forms(skill)
        // Unseen forms come first. If every form has been seen, the full list is used again, and
        // at most three are kept.
        val fs = all.filter { it !in seen }.ifEmpty { all }.take(3)
        // Previews use normal difficulty, and line breaks are flattened to spaces so each sample
        // fits on one line.
        return Raisonner.Sample(skill.id, skill.name, fs.map { f -> f to make(skill, false, f, rnd).text.replace("\n", " ") })
    }

    /**
     * Juste si le texte donne la réponse attendue : le libellé du bon choix, ou le nombre, écrit
     * avec une virgule ou un point, avec ou sans espaces.
     */
    internal fun isCorrect(item: Item, text: String): Boolean {
        val given = text.trim()
        // A choice item first compares labels ignoring case, then falls back to comparing numbers.
        // This lets "7.1" match a choice written "7,1".
        if (item.choices.isNotEmpty()) {
            val want = item.expected
            if (given.equals(want, ignoreCase = true)) return true
            // Text that does not parse as a number, including empty text, is wrong at once.
            val g = number(given) ?: return false
            val w = number(want) ?: return false
            // A tolerance of 1e-9 absorbs floating-point noise, since both sides go through Double
            // parsing.
            return abs(g - w) < 1e-9
        }
        // A typed answer is compared with item.answer, which is the hidden term's value (Q.x), not
        // always the result.
        val g = number(given) ?: return false
        return abs(g - item.answer) < 1e-9
    }

    // ── les questions de calcul ─────────────────────────────────────────

    /** a op b = r ; [hole] : le terme cherché (0 = a, 1 = b, 2 = r) ; [dbl] : « le double de », « la moitié de ». */
    private data class Q(val a: Double, val op: Char, val b: Double, val hole: Int = 2, val dbl: Boolean = false) {
        // Rounded to thousandths so that 2,7 + 4,4 gives exactly 7,1.
        val r: Double = Math.round(
            when (op) {
                '+' -> a + b
                '−' -> a - b
                '×' -> a * b
                else -> a / b
            } * 1000
        ) / 1000.0
        /**
         * The value of the hidden term, and therefore the expected answer. With hole 1 on 7 + 3 =
         * 10 it is 3. Any op other than '+', '−' and '×' is computed as a division in r.
         */
        val x: Double get() = when (hole) { 0 -> a; 1 -> b; else -> r }
    }

    /**
     * A skill missing from FORMS only has the "calcul" form.
     */
    private fun forms(skill: Skill): List<String> = FORMS[skill.id] ?: listOf("calcul")

    /**
     * Inclusive bounds: r(1, 9) can return 9. It throws when hi is below lo, so every caller keeps
     * hi ≥ lo.
     */
    private fun Random.r(lo: Int, hi: Int) = nextInt(lo, hi + 1)

    /**
     * Builds a Q from integers; hole defaults to the result.
     */
    private fun q(a: Int, op: Char, b: Int, hole: Int = 2) = Q(a.toDouble(), op, b.toDouble(), hole)

    /**
     * Double: n × 2 = 2n. Half: 2n ÷ 2 = n. Both give whole answers for any n, and dbl switches
     * the wording in eq, split and how.
     */
    private fun half(n: Int, rnd: Random) =
        if (rnd.nextBoolean()) Q(n.toDouble(), '×', 2.0, dbl = true) else Q(2.0 * n, '÷', 2.0, dbl = true)

    /** Le calcul d'une compétence ; [easier] : des nombres plus petits, sans retenue. */
    private fun gen(id: String, easier: Boolean, rnd: Random): Q = when (id) {
        "cpl10" -> rnd.r(if (easier) 5 else 1, 9).let { q(it, '+', 10 - it, 1) }
        // Without easier, the sum always goes past 10.
        "add20" -> if (easier) rnd.r(1, 8).let { a -> q(a, '+', rnd.r(1, 10 - a)) }
                   else rnd.r(3, 9).let { a -> q(a, '+', rnd.r(11 - a, 9)) }
        "sub20" -> if (easier) rnd.r(3, 10).let { a -> q(a, '−', rnd.r(1, a - 1)) }
                   else rnd.r(11, 18).let { a -> q(a, '−', rnd.r(a % 10 + 1, 9)) }
        "dbl20" -> half(rnd.r(1, if (easier) 5 else 10), rnd)
        "add100" -> if (easier) rnd.r(1, 8).let { a -> q(10 * a, '+', 10 * rnd.r(1, 9 - a)) }
                    else {
                        // A units digit of 0 is bumped to 1, so the units branch below always
                        // crosses a ten, and the tens branch keeps the sum under 100. With a = 47:
                        // units b is from 3 to 9 (47 + 3 = 50 up to 56); tens b is from 10 to 50
                        // (at most 97).
                        val a = rnd.r(11, 89).let { if (it % 10 == 0) it + 1 else it }
                        // Units with a carry, or whole tens; the sum stays under 100.
                        if (rnd.nextBoolean()) q(a, '+', rnd.r(10 - a % 10, 9)) else q(a, '+', 10 * rnd.r(1, 9 - a / 10))
                    }
        "tab25" -> q(rnd.r(1, if (easier) 5 else 10), '×', (if (easier) listOf(2, 10) else listOf(2, 5, 10)).random(rnd))
        "tab" -> q(rnd.r(2, 9), '×', rnd.r(2, if (easier) 5 else 9))
        "add" -> if (easier) rnd.r(11, 88).let { a -> q(a, '+', 10 * rnd.r(1, 9 - a / 10) + rnd.r(0, 9 - a % 10)) }
                 else q(rnd.r(21, 99), '+', rnd.r(11, 99))
        "sub" -> if (easier) rnd.r(21, 99).let { a -> q(a, '−', 10 * rnd.r(1, a / 10 - 1) + rnd.r(0, a % 10)) }
                 else rnd.r(31, 199).let { a -> q(a, '−', rnd.r(11, minOf(99, a - 1))) }
        "cpl100" -> (if (easier) 5 * rnd.r(1, 19) else rnd.r(1, 99).let { if (it % 10 == 0) it + 1 else it })
                        .let { q(it, '+', 100 - it, 1) }
        "dbl" -> half(if (easier) rnd.r(6, 25) else rnd.r(11, 60), rnd)
        "div" -> rnd.r(2, if (easier) 5 else 9).let { t -> q(t * rnd.r(2, 9), '÷', t) }
        "x10" -> q(rnd.r(2, if (easier) 20 else 99), '×', if (easier) 10 else listOf(10, 100, 1000).random(rnd))
        // In tenths: easier stays within 1, otherwise two numbers from 1,1 to 9,9.
        "dec" -> if (easier) rnd.r(1, 9).let { a -> Q(a / 10.0, '+', rnd.r(1, 10 - a) / 10.0) }
                 else Q(tenth(rnd) / 10.0, '+', tenth(rnd) / 10.0)
        else -> throw IllegalArgumentException("Compétence inconnue : $id")
    }

    /**
     * Returns 11 to 99 with multiples of 10 bumped by one, so a decimal term always has a non-zero
     * tenths digit (1,1 to 9,9 once divided by 10).
     */
    private fun tenth(rnd: Random) = rnd.r(11, 99).let { if (it % 10 == 0) it + 1 else it }

    /** La question de calcul [q] dans la forme [form]. */
    private fun calcItem(skill: Skill, q: Q, form: String, rnd: Random): Item {
        // The answer comes from the Q passed as from, so forms that rebuild the question pass
        // their own Q. The token counts use int, so decimal terms become 0, and right stays −1
        // when there are no choices. Only "dec" enables the comma key.
        fun item(text: String, from: Q = q, steps: List<String> = how(q), choices: List<String> = emptyList(), right: Int = -1) =
            Item(skill, text, from.x, decimal = skill.id == "dec", add = from.op == '+',
                help = Help(steps, int(from.a), int(from.b), from.op), form = form, choices = choices, right = right)
        // "trou" hides b instead of the result. When b is already hidden (cpl10, cpl100) it hides
        // a, so 7 + ? = 10 becomes ? + 3 = 10.
        return when (form) {
            "trou" -> q.copy(hole = if (q.hole == 2) 1 else 0).let { t -> item(eq(t), t) }
            "erreur" -> {
                // wrongs always keeps x + u when x is not negative, so first() has a random
                // plausible wrong value to take.
                val w = wrongs(q, rnd).first()
                // The wrong value is written in the hidden slot. The question then asks for either
                // the true result or the number that belonged in place of the wrong one.
                item("Sam a écrit : ${eq(q, n(w))}. Il s'est trompé.\n" +
                    if (q.hole == 2) "Quel est le bon résultat ?" else "Quel nombre fallait-il écrire à la place de ${n(w)} ?")
            }
            "vraifaux" -> {
                // A coin flip decides whether Sam's statement is true; right is then 0 (YES) or 1
                // (NO).
                val ok = rnd.nextBoolean()
                val shown = if (ok) q.x else wrongs(q, rnd).first()
                // The correct equation is placed before the method steps so the correction states
                // the truth first.
                item("Sam dit : ${eq(q, n(shown))}.\nA-t-il raison ?", steps = listOf("La bonne réponse : ${eq(q, null)}.") + how(q),
                    choices = listOf(YES, NO), right = if (ok) 0 else 1)
            }
            "choix" -> {
                // Up to two wrong writings plus the correct one, shuffled. writings removes any
                // duplicate of calc(q), so indexOf finds exactly one right option.
                val opts = (writings(q, rnd) + calc(q)).shuffled(rnd)
                item("Quel calcul donne ${n(q.r)} ?", choices = opts, right = opts.indexOf(calc(q)))
            }
            "ordre" -> {
                // The wrong options are 3 steps away, so rounding each term still lands nearest the right one.
                val u = if (whole(q)) 10.0 else 1.0
                // The result is rounded to the nearest ten for whole numbers and to the nearest
                // unit for decimals. For 47 + 38 = 85 this gives 90, and the options are 90, 120
                // and 60.
                val near = Math.round(q.r / u) * u
                // The third option goes 3 steps down unless that would be negative, in which case
                // it goes 6 up. A result of 12 gives 10, 40 and 70.
                val opts = listOf(near, near + 3 * u, if (near - 3 * u >= 0) near - 3 * u else near + 6 * u).map { n(it) }.shuffled(rnd)
                // The rounded terms for the first correction step: 47 + 38 becomes 50 + 40 = 90.
                val est = q.copy(a = Math.round(q.a / u) * u, b = Math.round(q.b / u) * u)
                item("Sans poser le calcul, ${calc(q)} fait environ combien ?",
                    steps = listOf("On arrondit : ${eq(est, null)}.", "${cap(eq(q, null))}, c'est proche de ${n(near)}."),
                    choices = opts, right = opts.indexOf(n(near)))
            }
            "fait" -> if (q.op == '+') {
                // Near double: a + (a ± 1).
                val f = q.copy(b = q.a + if (q.a < 2 || rnd.nextBoolean()) 1 else -1)
                // d is 2a, the known double. The new b is a + 1 or a − 1, and always a + 1 when a
                // < 2 so b stays positive. With a = 6 the question is 6 + 7 = 13 or 6 + 5 = 11.
                val d = n(2 * q.a)
                item("Tu sais que ${n(q.a)} + ${n(q.a)} = $d.\nCombien font ${calc(f)} ?", f,
                    listOf("${n(q.a)} + ${n(q.a)} = $d.",
                        "${calc(f)}, c'est 1 de ${if (f.b > f.a) "plus : $d + 1" else "moins : $d − 1"} = ${n(f.r)}."))
            } else {
                // Known row: (a − 1) × b.
                val f = if (q.a < 2) q.copy(a = 2.0) else q
                // The row just below: for 7 × 5, k is 6 × 5 = 30 and the answer is 30 + 5 = 35. a
                // is first raised to 2 so k never multiplies by 0.
                val k = f.copy(a = f.a - 1)
                item("Tu sais que ${eq(k, null)}.\nCombien font ${calc(f)} ?", f,
                    listOf(cap(eq(k, null)) + ".", "${calc(f)}, c'est ${n(f.b)} de plus : ${n(k.r)} + ${n(f.b)} = ${n(f.r)}."))
            }
            "fois" -> when {
                // A double is asked as an addition of the number to itself.
                q.dbl && q.op == '×' -> item("Combien font ${n(q.a)} + ${n(q.a)} ?")
                // For a half, q.a holds 2n and the expected answer is n.
                q.dbl -> item("Quel nombre, ajouté à lui-même, fait ${n(q.a)} ?")
                // Powers of ten become a count of units: 7 × 100 asks about "7 centaines". The
                // plural applies only when a > 1.
                q.b == 10.0 || q.b == 100.0 || q.b == 1000.0 -> item("${n(q.a)} ${units(q.b, q.a > 1)}, ça fait combien ?")
                // Small multipliers are written as repeated addition: 3 × 5 gives "5 + 5 + 5".
                q.a in 2.0..5.0 -> item("Combien font ${List(q.a.toInt()) { n(q.b) }.joinToString(" + ")} ?")
                else -> item("Combien font ${n(q.a)} fois ${n(q.b)} ?")
            }
            "moitie" -> if (q.op == '×') item("La moitié de ${n(q.r)}, c'est ${n(q.a)}.\nAlors, le double de ${n(q.a)} = ?")
                        else item("Le double de ${n(q.r)}, c'est ${n(q.a)}.\nAlors, la moitié de ${n(q.a)} = ?")
            "moins", "lien" -> {
                // The inverse operation states the related fact first. For 8 + 5 it shows 13 − 5 =
                // 8, and for 12 ÷ 3 it shows 4 × 3 = 12.
                val back = when (q.op) { '+' -> '−'; '−' -> '+'; '×' -> '÷'; else -> '×' }
                item("${n(q.r)} $back ${n(q.b)} = ${n(q.a)}.\nAlors, ${calc(q)} = ?")
            }
            "decoupe" -> item(split(q) ?: cap(eq(q)))
            else -> item(cap(eq(q)))
        }
    }

    /** Le calcul découpé, avec sa question ; null s'il n'y a rien à découper. */
    private fun split(q: Q): String? {
        // Decimals are never split, so "decoupe" on them shows the plain equation.
        if (!whole(q)) return null
        val a = q.a.toInt()
        val b = q.b.toInt()
        val ask = "\nCombien ça fait ?"
        return when {
            // Doubles from 11 up split into tens and units: 26 gives double of 20 + double of 6. A
            // round 30 gives double of 20 + double of 10.
            q.dbl && q.op == '×' -> {
                if (a < 11) return null
                val lo = if (a % 10 == 0) 10 else a % 10
                "Le double de $a = le double de ${a - lo} + le double de $lo.$ask"
            }
            // Halves from 22 up split off a multiple of 20 so both parts stay even: 56 gives half
            // of 40 + half of 16, and 60 gives 40 + 20.
            q.dbl -> {
                if (a < 22) return null
                val lo = if (a % 20 == 0) 20 else a % 20
                "La moitié de ${n(q.a)} = la moitié de ${n(a - lo)} + la moitié de $lo.$ask"
            }
            // A missing addend is reached by going up to the next ten first: 37 + ? = 100 goes via
            // 40. There is no split when a is already round or the next ten is not below r, as in
            // 7 + ? = 10.
            q.hole == 1 -> {
                val r = q.r.toInt()
                val t = a - a % 10 + 10
                if (a % 10 == 0 || t >= r) return null
                "Pour aller de $a à $r : d'abord jusqu'à $t, puis jusqu'à $r.\nCombien faut-il ajouter à $a pour faire $r ?"
            }
            // Adding a single digit across a ten completes the ten first: 8 + 5 becomes 8 + 2 + 3,
            // and 47 + 6 becomes 47 + 3 + 3.
            q.op == '+' && b < 10 && a % 10 + b > 10 -> "$a + $b = $a + ${10 - a % 10} + ${b - 10 + a % 10}.$ask"
            // A two-digit b that is not round is added as tens, then units: 34 + 27 becomes 34 +
            // 20 + 7.
            q.op == '+' && b > 10 && b % 10 != 0 -> "${n(q.a)} + $b = ${n(q.a)} + ${b - b % 10} + ${b % 10}.$ask"
            // Reached only when no ten is crossed: 43 + 5 becomes 40 + 3 + 5.
            q.op == '+' && b < 10 && a > 10 && a % 10 != 0 -> "${n(q.a)} + $b = ${n(a - a % 10)} + ${a % 10} + $b.$ask"
            // Subtracting across a ten goes down to the ten first: 43 − 7 becomes 43 − 3 − 4.
            q.op == '−' && b < 10 && a > 10 && a % 10 in 1 until b -> "${n(q.a)} − $b = ${n(q.a)} − ${a % 10} − ${b - a % 10}.$ask"
            // 85 − 27 becomes 85 − 20 − 7.
            q.op == '−' && b > 10 && b % 10 != 0 -> "${n(q.a)} − $b = ${n(q.a)} − ${b - b % 10} − ${b % 10}.$ask"
            // With no ten crossed, the units are taken from the units: 48 − 5 becomes 40 + 8 − 5.
            q.op == '−' && b < 10 && a > 10 && a % 10 >= b -> "${n(q.a)} − $b = ${n(a - a % 10)} + ${a % 10} − $b.$ask"
            (q.op == '+' || q.op == '−') && b >= 10 && b % 10 == 0 ->
                "${calc(q)}, c'est ${if (q.op == '+') "ajouter" else "enlever"} ${b / 10} dizaine${if (b > 10) "s" else ""}.$ask"
            // Tables above 5 use the five row: 7 × 4 = 5 × 4 + 2 × 4.
            q.op == '×' && a > 5 -> "$a × $b = 5 × $b + ${a - 5} × $b.$ask"
            // 4 × 6 = 2 × 6 + 2 × 6. Multipliers 1 and 2 fall through to null.
            q.op == '×' && a >= 3 -> "$a × $b = 2 × $b + ${a - 2} × $b.$ask"
            else -> null
        }
    }

    /** Les étapes de la méthode, pour la correction. */
    private fun how(q: Q): List<String> {
        // The truncated integers are meaningful only for whole questions; decimals leave at the
        // !whole(q) branch before any later branch reads them.
        val a = q.a.toInt()
        val b = q.b.toInt()
        val r = q.r.toInt()
        val full = cap(eq(q, null)) + "."
        return when {
            // Double steps restate it as an addition, such as 7 + 7 = 14.
            q.dbl && q.op == '×' -> listOf("Le double de ${n(q.a)}, c'est ${n(q.a)} + ${n(q.a)} = ${n(q.r)}.")
            // For a half, q.a is the even number and r its half: half of 18 is 9 because 9 + 9 =
            // 18.
            q.dbl -> listOf("La moitié de ${n(q.a)}, c'est ${n(q.r)}, car ${n(q.r)} + ${n(q.r)} = ${n(q.a)}.")
            // Decimals are reworked in tenths: 2,7 + 4,4 becomes 27 + 44 = 71 tenths.
            !whole(q) -> listOf("En dixièmes : ${tenths(q.a)} ${q.op} ${tenths(q.b)} = ${tenths(q.r)} dixièmes.", full)
            // The same bridge as split for a missing addend. For 37 + ? = 100 the steps are 37 + 3
            // = 40, then 40 + 60 = 100, then 3 + 60 = 63.
            q.hole == 1 && a % 10 != 0 && a - a % 10 + 10 < r -> {
                val t = a - a % 10 + 10
                listOf("$a + ${t - a} = $t", "$t + ${r - t} = $r", "${t - a} + ${r - t} = $b.")
            }
            // 8 + 5 gives 8 + 2 = 10, then 10 + 3 = 13.
            q.op == '+' && q.hole == 2 && b < 10 && a % 10 + b > 10 -> {
                val c = 10 - a % 10
                listOf("${n(q.a)} + $c = ${n(a + c)}", "${n(a + c)} + ${b - c} = ${n(q.r)}.")
            }
            // 34 + 27 gives 34 + 20 = 54, then 54 + 7 = 61.
            q.op == '+' && b > 10 && b % 10 != 0 ->
                listOf("${n(q.a)} + ${b - b % 10} = ${n(a + b - b % 10)}", "${n(a + b - b % 10)} + ${b % 10} = ${n(q.r)}.")
            // 43 − 7 gives 43 − 3 = 40, then 40 − 4 = 36.
            q.op == '−' && b < 10 && a > 10 && a % 10 in 1 until b ->
                listOf("${n(q.a)} − ${a % 10} = ${n(a - a % 10)}", "${n(a - a % 10)} − ${b - a % 10} = ${n(q.r)}.")
            // 85 − 27 gives 85 − 20 = 65, then 65 − 7 = 58.
            q.op == '−' && b > 10 && b % 10 != 0 ->
                listOf("${n(q.a)} − ${b - b % 10} = ${n(a - b + b % 10)}", "${n(a - b + b % 10)} − ${b % 10} = ${n(q.r)}.")
            // Uses the single-unit wording, such as "une centaine", for the rule line.
            q.op == '×' && (b == 10 || b == 100 || b == 1000) ->
                listOf("Multiplier par ${n(q.b)} : chaque unité devient ${units(q.b, false, true)}.", full)
            q.op == '×' && a in 2..5 -> listOf("${calc(q)}, c'est ${List(a) { n(q.b) }.joinToString(" + ")}.", full)
            // A division is checked by its multiplication: 6 × 4 = 24, so 24 ÷ 6 = 4.
            q.op == '÷' -> listOf("${n(q.b)} × ${n(q.r)} = ${n(q.a)}, donc ${eq(q, null)}.")
            else -> listOf(full)
        }
    }

    /** Des résultats faux mais plausibles pour le terme cherché. */
    private fun wrongs(q: Q, rnd: Random): List<Double> {
        // Distractors target the hidden term, not always the result.
        val x = q.x
        val u = if (whole(q)) 1.0 else 0.1
        // One unit off; a unit is 0,1 for decimal questions.
        val near = mutableListOf(x + u, x - u)
        // A slip on the tens only when there are tens.
        if (x >= 10 * u) near += listOf(x + 10 * u, x - 10 * u)
        // One row off in a times table: for 7 × 6 = 42 this gives 48 and 36.
        if (q.op == '×' && q.hole == 2) near += listOf(x + q.b, x - q.b)
        // A place-value slip when multiplying by 10 or more: 350 gives 3 500 and 35.
        if (q.op == '×' && q.b >= 10) near += listOf(x * 10, x / 10)
        // Values are rounded to thousandths to drop float noise. Negatives and the right value are
        // then removed, and the rest is de-duplicated and shuffled.
        return near.map { Math.round(it * 1000) / 1000.0 }.filter { it >= 0 && abs(it - x) > 1e-9 }.distinct().shuffled(rnd)
    }

    /** Deux écritures fausses, voisines de celle de [q]. */
    private fun writings(q: Q, rnd: Random): List<String> {
        // The step size is one unit, or 0,1 for decimal questions.
        val u = if (whole(q)) 1.0 else 0.1
        // Addition and subtraction swap, multiplication becomes addition, and division becomes
        // multiplication.
        val other = when (q.op) { '+' -> '−'; '−' -> '+'; '×' -> '+'; else -> '×' }
        // Candidates keep positive terms and a result that is not negative but differs from the
        // real one. So 2 + 2 is rejected as a wrong writing of 2 × 2, because both give 4.
        return listOf(q.copy(op = other), q.copy(b = q.b + u), q.copy(b = q.b - u), q.copy(a = q.a + u), q.copy(a = q.a - u))
            .filter { it.a > 0 && it.b > 0 && it.r >= 0 && abs(it.r - q.r) > 1e-9 }
            .map { calc(it) }.distinct().filter { it != calc(q) }.shuffled(rnd).take(2)
    }

    // ── les problèmes ──────────────────────────────────────────────────

    /** Un problème : l'histoire, l'étape « que faut-il faire ? » ([Item.ask]) et l'indice dans l'énoncé. */
    private fun problem(skill: Skill, easier: Boolean, form: String, rnd: Random): Item {
        // Shuffling once and taking the first two entries guarantees that who and who2 are
        // different people.
        val people = PEOPLE.shuffled(rnd)
        val (who, fem) = people[0]
        val (who2, fem2) = people[1]
        val il = if (fem) "elle" else "il"
        val il2 = if (fem2) "elle" else "il"
        val cil = cap(il)
        // The emoji goes into Help so Counters can draw the tokens.
        val (t, emoji) = THINGS.random(rnd)
        // Caps every number in the one-step problems.
        val max = if (easier) 10 else 20
        // These strings serve as hints in the ask step; a form passes the one that fits its
        // question.
        val more = "À la fin, $il en a plus ou moins qu'au début ?"
        val start = "Au début, $il en avait plus ou moins que maintenant ?"
        val change = "On connaît le début et la fin : on cherche ce qui a changé."
        val trap = "Attention au piège : qui en a le plus ?"
        // The answer, the Help terms and the ask step are built together. Help holds the written
        // operation (a op b), which may differ from the story's action. right indexes choices,
        // which are ADD and SUB unless p2 passes its plans.
        fun item(text: String, answer: Int, a: Int, op: Char, b: Int, clue: String, right: Int, hint: String, after: String,
                 steps: List<String>, choices: List<String> = listOf(ADD, SUB)) =
            Item(skill, text, answer.toDouble(), problem = true, add = op == '+', help = Help(steps, a, b, op, emoji),
                form = form, clue = clue,
                ask = Raisonner.Ask("Pour répondre, que dois-tu faire ?", choices, right, hint, after))
        // The else branch serves p2 and any other id starting with "p".
        return when (skill.id) {
            "pA" -> {
                // a goes up to max − 3 and b stays under 10, so c = a + b never exceeds max. With
                // max 10, a is at most 7.
                val a = rnd.r(2, max - 3)
                val b = rnd.r(1, minOf(9, max - a))
                val c = a + b
                // depart asks the start (c − b), donne asks the gain (c − a), and piege asks the
                // larger count. In piege, who2's a is b less than who's, so the right step is to
                // add despite the word "moins".
                when (form) {
                    "depart" -> item("$who avait des $t. $cil en gagne $b.\nMaintenant, $il en a $c. Combien en avait-$il au début ?",
                        a, c, '−', b, "au début", 1, start, "On cherche le début : on enlève ce qu'$il a gagné.",
                        listOf("$c − $b = $a.", "Vérifie : $a + $b = $c."))
                    "donne" -> item("$who a $a $t. $cil en gagne.\nMaintenant, $il en a $c. Combien en a-t-$il gagné ?",
                        b, c, '−', a, "gagné", 1, change, "On cherche ce qui a changé : $c − $a.",
                        listOf("$c − $a = $b.", "Vérifie : $a + $b = $c."))
                    "piege" -> item("$who2 a $a $t. C'est $b de moins ${que(who)}.\nCombien ${de(t)} $who a-t-$il ?",
                        c, a, '+', b, "de moins", 0, trap, "$who en a plus : on ajoute, malgré le mot « moins ».",
                        listOf("$who en a $b de plus ${que(who2)}.", "$a + $b = $c."))
                    else -> item("$who a $a $t. $cil en gagne $b.\nCombien ${de(t)} a-t-$il maintenant ?",
                        c, a, '+', b, "gagne", 0, more, "$cil en gagne : on ajoute.",
                        listOf("Au début : $a.", "$cil en gagne $b : $a + $b = $c."))
                }
            }
            "pS" -> {
                // b stays at most a − 2, so the remainder c is at least 2.
                val a = rnd.r(4, max)
                val b = rnd.r(1, a - 2)
                val c = a - b
                // depart rebuilds the start with c + b, so its right step is to add. In piege, who
                // has b more than who2, so who2 has c and the right step is to subtract despite
                // "plus".
                when (form) {
                    "depart" -> item("$who avait des $t. $cil en perd $b.\nIl lui en reste $c. Combien en avait-$il au début ?",
                        a, c, '+', b, "au début", 0, start, "On cherche le début : on rajoute ce qu'$il a perdu.",
                        listOf("$c + $b = $a.", "Vérifie : $a − $b = $c."))
                    "donne" -> item("$who a $a $t. $cil en perd.\nIl lui en reste $c. Combien en a-t-$il perdu ?",
                        b, a, '−', c, "perdu", 1, change, "On cherche ce qui a changé : $a − $c.",
                        listOf("$a − $c = $b.", "Vérifie : $c + $b = $a."))
                    "piege" -> item("$who a $a $t. C'est $b de plus ${que(who2)}.\nCombien ${de(t)} $who2 a-t-$il2 ?",
                        c, a, '−', b, "de plus", 1, trap, "$who2 en a moins : on enlève, malgré le mot « plus ».",
                        listOf("$who2 en a $b de moins ${que(who)}.", "$a − $b = $c."))
                    else -> item("$who a $a $t. $cil en perd $b.\nCombien lui en reste-t-il ?",
                        c, a, '−', b, "perd", 1, more, "$cil en perd : on enlève.",
                        listOf("Au début : $a.", "$cil en perd $b : $a − $b = $c."))
                }
            }
            "pD" -> {
                // c is at least 2 and below a, so the gap d is at least 1.
                val a = rnd.r(5, max)
                val c = rnd.r(2, a - 1)
                val d = a - c
                val steps = listOf("L'écart entre $a et $c : $a − $c = $d.", "Vérifie : $c + $d = $a.")
                // Every form asks for the gap d through a − c. The hint strings fit each wording
                // rather than reusing more, start, change or trap.
                when (form) {
                    "piege" -> item("$who a $a $t et $who2 en a $c.\nCombien $who en a-t-$il de plus ${que(who2)} ?",
                        d, a, '−', c, "de plus", 1, "On cherche l'écart entre les deux nombres.",
                        "Pour trouver l'écart, on enlève, malgré le mot « plus ».", steps)
                    "donne" -> item("$who a $a $t et $who2 en a $c.\nCombien faut-il en donner à $who2 pour qu'$il2 en ait autant ${que(who)} ?",
                        d, a, '−', c, "autant", 1, "Il lui manque l'écart entre les deux nombres.",
                        "Il manque l'écart : $a − $c.", steps)
                    else -> item("$who a $a $t et $who2 en a $c.\nCombien $who2 en a-t-$il2 de moins ${que(who)} ?",
                        d, a, '−', c, "de moins", 1, "On cherche l'écart entre les deux nombres.",
                        "L'écart : le plus grand moins le plus petit.", steps)
                }
            }
            else -> {
                // p2: two steps, up to 100 (30 when easier).
                val top = if (easier) 30 else 100
                // When easier, a is 10 to 15 and b and c are 2 to 7. Otherwise a is 10 to 50 and b
                // and c are 2 to 25.
                val a = rnd.r(10, top / 2)
                // b < a keeps a − b positive in the "lose then gain" plan.
                val b = rnd.r(2, minOf(top / 4, a - 1))
                // c ≤ a keeps a + b − c at least b, so no total goes negative. The largest total
                // is 50 + 25 + 25 = 100 when not easier.
                val c = rnd.r(2, minOf(top / 4, a))
                // In the ask step, the right index is the position of the plan that matches the
                // story.
                val plans = listOf("Ajouter puis enlever", "Enlever puis ajouter", "Ajouter deux fois")
                val hint = "Relis : que se passe-t-il d'abord, et ensuite ?"
                // d = a + b − c is at least b, which is at least 2, so the final count given in
                // the story stays positive.
                if (form == "donne") {
                    val d = a + b - c
                    item("$who a $a $t. $cil en gagne $b, puis en perd.\nMaintenant, $il en a $d. Combien en a-t-$il perdu ?",
                        c, a, '+', b, "perdu", 0, hint, "D'abord $a + $b = ${a + b}, puis on enlève $d.",
                        listOf("$a + $b = ${a + b}.", "${a + b} − $d = $c."), plans)
                } else when (rnd.nextInt(3)) {
                    // Plan 0 uses the same right index, 0, as its entry in plans. The random pick
                    // is separate from the form, so the "histoire" form can show any of the three
                    // plans.
                    0 -> item("$who a $a $t. $cil en gagne $b, puis en perd $c.\nCombien en a-t-$il maintenant ?",
                        a + b - c, a, '+', b, "puis", 0, hint, "D'abord on ajoute $b, puis on enlève $c.",
                        listOf("$a + $b = ${a + b}.", "${a + b} − $c = ${a + b - c}."), plans)
                    1 -> item("$who a $a $t. $cil en perd $b, puis en gagne $c.\nCombien en a-t-$il maintenant ?",
                        a - b + c, a, '−', b, "puis", 1, hint, "D'abord on enlève $b, puis on ajoute $c.",
                        listOf("$a − $b = ${a - b}.", "${a - b} + $c = ${a - b + c}."), plans)
                    else -> item("$who a $a $t. $cil en gagne $b le matin, puis $c l'après-midi.\nCombien en a-t-$il maintenant ?",
                        a + b + c, a, '+', b, "puis", 2, hint, "On ajoute deux fois : $b, puis $c.",
                        listOf("$a + $b = ${a + b}.", "${a + b} + $c = ${a + b + c}."), plans)
                }
            }
        }
    }

    // ── l'écriture ─────────────────────────────────────────────────────

    /** Un nombre à la française : « 1 250 », « 2,5 ». */
    private fun n(x: Double): String {
        // BigDecimal.valueOf uses the double's shortest decimal text, rounded half up to two
        // places. toPlainString avoids exponents after stripTrailingZeros, so 1250.0 gives "1250"
        // rather than 1.25E+3.
        val s = BigDecimal.valueOf(x).setScale(2, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString()
        // Groups thousands from the right with no-break spaces: "1250" reversed is "0521", chunked
        // into "052" and "1", then reversed again to "1 250".
        val ip = s.substringBefore('.').reversed().chunked(3).joinToString("\u00A0").reversed()
        // The decimal part, if any, is joined with a comma: 2.5 gives "2,5", and 0.125 gives
        // "0,13".
        val dp = s.substringAfter('.', "")
        return if (dp.isEmpty()) ip else "$ip,$dp"
    }

    private fun n(i: Int) = n(i.toDouble())

    /** L'égalité, le terme cherché remplacé par [fill] (null : complète). */
    private fun eq(q: Q, fill: String? = "?"): String {
        // The slot at index hole is replaced by fill. With fill null the equation is complete, so
        // 7 + 3 = 10 with hole 1 reads "7 + ? = 10".
        val s = listOf(n(q.a), n(q.b), n(q.r)).mapIndexed { i, v -> if (i == q.hole && fill != null) fill else v }
        return when {
            // Doubles and halves show only a and r; the multiplier 2 is implied by the words.
            q.dbl && q.op == '×' -> "le double de ${s[0]} = ${s[2]}"
            q.dbl -> "la moitié de ${s[0]} = ${s[2]}"
            else -> "${s[0]} ${q.op} ${s[1]} = ${s[2]}"
        }
    }

    /**
     * The left-hand side only, with both terms written out.
     */
    private fun calc(q: Q) = "${n(q.a)} ${q.op} ${n(q.b)}"

    /**
     * True when a, b and r are all integers. This choice sets the unit to 1 or 0,1 and picks the
     * decimal path in split and how.
     */
    private fun whole(q: Q) = listOf(q.a, q.b, q.r).all { it == Math.rint(it) }

    /**
     * Non-integral or very large values become 0, and Counters draws nothing when a is 0 or less.
     */
    private fun int(x: Double) = if (x == Math.rint(x) && abs(x) < 1e9) x.toInt() else 0

    /**
     * 2.7 gives "27"; rounding absorbs float noise such as 2.7 × 10 landing just below 27.
     */
    private fun tenths(x: Double) = Math.round(x * 10).toString()

    /** « dizaines », « centaines », « milliers » ; [one] : « une dizaine »… */
    private fun units(m: Double, plural: Boolean, one: Boolean = false): String {
        // Any value other than 10 or 100 is named as thousands.
        val w = when (m) {
            10.0 -> if (one) "une dizaine" else "dizaine"
            100.0 -> if (one) "une centaine" else "centaine"
            else -> if (one) "un millier" else "millier"
        }
        // The plural "s" is never added to the "une …" or "un …" forms: 7 centaines, but une
        // centaine.
        return if (plural && !one) w + "s" else w
    }

    private fun cap(s: String) = s.replaceFirstChar { it.uppercase() }

    /**
     * The check is on the lowercased first letter. Vowels, h and accented vowels count, so Inès
     * gives qu'Inès and images gives d'images.
     */
    private fun elides(w: String) = w.first().lowercaseChar() in "aeiouyhàâéèêëîïôöùûü"

    private fun de(w: String) = if (elides(w)) "d'$w" else "de $w"

    private fun que(w: String) = if (elides(w)) "qu'$w" else "que $w"

    /** Le nombre écrit, virgule ou point, espaces ignorées ; null s'il n'y en a pas. */
    private fun number(s: String): Double? =
        s.replace(" ", "").replace("\u00A0", "").replace("\u202F", "").replace(',', '.').toDoubleOrNull()
}

/**
 * None of these blocks capture anything, so each label is a single shared instance.
 */
object CoachLabels {

    /**
     * Label of the button that reveals the method steps after an answer.
     */
    internal val whyLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "Pourquoi ?",
            fontSize = 18.sp,
            fontWeight = FontWeight.Bold,
        )
    }

    internal val againLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "Encore !",
            fontSize = 18.sp,
        )
    }

    internal val listenLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "\uD83D\uDD0A Écouter",
            fontSize = 18.sp,
        )
    }
}

// ── l'écran du coach ───────────────────────────────────────────────────

/** Nombre de questions d'une séance de calcul. */
private const val COACH_TOTAL = 10

/**
 * Le coach de calcul : [COACH_TOTAL] questions sur les compétences les moins sûres ; après une
 * erreur, la question suivante est plus facile. « Pourquoi ? » montre le chemin de calcul.
 */
@Composable
fun CoachScreen(kid: Kid, back: () -> Unit) {
    // The store supplies the history for pick and next, and it receives rewards and errors.
    val store = LocalStore.current
    val ctx = LocalContext.current
    // stop is called before moving to the next question and before leaving, so reading does not
    // run on.
    val (read, stop) = rememberReader()
    // The replay button on the summary bumps round. That changes the key below and resets every
    // remembered value in the session.
    var round by remember { mutableIntStateOf(0) }
    key(round) {
        // n counts questions finished with the next button; good counts right answers.
        var n by remember { mutableIntStateOf(0) }
        var good by remember { mutableIntStateOf(0) }
        // The first question is computed once per round, on a least-mastered skill with no form to
        // avoid.
        var item by remember { mutableStateOf(Coach.next(kid, store, Coach.pick(kid, store, null), false)) }
        // Pour les problèmes : l'étape « que dois-tu faire ? » est passée.
        var asked by remember { mutableStateOf(false) }
        // Null until answered; then true or false, which freezes ItemAnswer and shows the
        // correction.
        var result by remember { mutableStateOf<Boolean?>(null) }
        var why by remember { mutableStateOf(false) }

        // n reaches COACH_TOTAL only after the last "Terminer" press, so the summary replaces the
        // question screen.
        if (n >= COACH_TOTAL) {
            // Runs once when the summary first composes in a round, so recompositions do not pay
            // out twice. A new round is a new key block, and its summary runs the effect again.
            LaunchedEffect(Unit) {
                // Both rewards use good / 3 with integer division: 10 right gives 3, 8 gives 2,
                // and 2 gives 0.
                store.addStars(kid, "coach", good / 3)
                store.earn(kid, good / 3)
                // The mission is marked only here, so a session left early does not count, as the
                // leave guard's message says.
                Mission.mark(ctx, store, kid, "coach")
                if (good >= 8) Fx.party(true)
            }
            Screen("Calcul terminé", kid, back) { pad ->
                Column(
                    Modifier.padding(pad).fillMaxSize().padding(24.dp).verticalScroll(rememberScrollState()),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Text("🎯", fontSize = 64.sp)
                    Text("$good bonnes réponses sur $COACH_TOTAL", fontSize = 28.sp, fontWeight = FontWeight.ExtraBold)
                    Text(if (good >= 8) "Tu calcules comme un champion !" else "Chaque entraînement te fait progresser.",
                        color = Pal.soft, fontSize = 20.sp, textAlign = TextAlign.Center)
                    Spacer(Modifier.height(24.dp))
                    Row(horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                        OutlinedButton({ round++ }, Modifier.heightIn(min = 56.dp), shape = RoundedCornerShape(18.dp),
                            content = CoachComposables.confirmButton)
                        BigButton("Retour") { back() }
                    }
                }
            }
            // Stops composing the question screen once the summary is shown.
            return
        }

        // The guard asks for confirmation only once something has happened: a question finished or
        // an answer given. Its message counts the questions left.
        val leave = rememberLeaveGuard(n > 0 || result != null, "Arrêter le calcul ?",
            "Il te reste ${COACH_TOTAL - n} questions. Si tu arrêtes, l'entraînement ne compte pas pour ta mission.") {
            stop(); back()
        }
        // The screen's back action goes through the guard rather than calling back directly.
        Screen(item.skill.name, kid, leave) { pad ->
            Column(Modifier.padding(pad).fillMaxSize().padding(horizontal = 20.dp).verticalScroll(rememberScrollState())) {
                // Shows progress as answered out of total: after 3 questions the bar is at 0,3.
                LinearProgressIndicator(
                    progress = { n / COACH_TOTAL.toFloat() },
                    modifier = Modifier.fillMaxWidth().height(12.dp).clip(RoundedCornerShape(50)),
                    trackColor = kidColor(kid).copy(alpha = 0.16f),
                )
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("Question ${n + 1} sur $COACH_TOTAL", Modifier.weight(1f), color = Pal.soft)
                    TextButton({ read(item.text) }, content = CoachComposables.trailingIcon)
                }
                AutoReadConsigne(kid, item.text, read, n)
                Spacer(Modifier.height(8.dp))
                // The clue is highlighted in the question only for problems.
                ClueText(item.text, if (item.problem) item.clue else null, 30.sp,
                    Modifier.fillMaxWidth().clip(RoundedCornerShape(20.dp)).background(Color.White).padding(16.dp)
                        .testTag("coach-q"))
                Spacer(Modifier.height(14.dp))
                val ask = item.ask
                // A problem first shows its "what must you do?" step. Calculation items have no
                // ask and go straight to the answer.
                if (ask != null && !asked) {
                    AskStep(kid, ask, read, n) { asked = true }
                } else {
                    // Each answer is recorded for its skill and form whether right or wrong. Only
                    // a wrong one is logged as an error, with the given and expected answers.
                    ItemAnswer(item, result) { ok, given ->
                        result = ok
                        Raisonner.record(kid, store, item.skill.id, item.form, ok)
                        if (ok) { good++; Fx.party() } else {
                            Sfx.bad()
                            store.addError(kid, "coach-${item.skill.id}", item.text, given, item.expected)
                        }
                    }
                    // The correction, the method and the next button appear only after an answer.
                    result?.let { ok ->
                        Spacer(Modifier.height(14.dp))
                        ItemCorrection(kid, item, ok)
                        if (!why) {
                            // The steps stay hidden until the button is pressed. why is reset for
                            // each new question.
                            TextButton({ why = true }, content = CoachLabels.whyLabel)
                        } else {
                            Column(Modifier.padding(top = 8.dp)) {
                                item.help.steps.forEach { Text("• $it", fontSize = 19.sp, lineHeight = 26.sp) }
                                // Tokens are drawn only for problems; Counters itself skips counts
                                // above 30.
                                if (item.problem) Counters(item.help)
                            }
                        }
                        Spacer(Modifier.height(12.dp))
                        // The label turns to "Terminer" on the last question, when n + 1 reaches
                        // the total.
                        BigButton(if (n + 1 < COACH_TOTAL) "Question suivante ➜" else "Terminer ➜", Modifier.fillMaxWidth()) {
                            stop()
                            // n is raised before the next item is built, so after the last
                            // question the summary branch takes over on recomposition.
                            n++
                            // Après une erreur, la même compétence revient plus facile.
                            val skill = if (!ok) item.skill else Coach.pick(kid, store, item.skill.id)
                            // After a wrong answer easier is true, so the base form is used and
                            // the form to avoid has no effect.
                            item = Coach.next(kid, store, skill, !ok, item.form)
                            // Resets the per-question state so the ask step, the answer and the
                            // steps start over.
                            asked = false; result = null; why = false
                        }
                    }
                }
                Spacer(Modifier.height(40.dp))
            }
        }
    }
}

/**
 * La réponse à un [Item] : ses choix s'il en a, sinon le nombre tapé au pavé. [onAnswer] reçoit
 * le verdict et la réponse donnée ; une fois [result] connu, tout est figé.
 */
@Composable
internal fun ItemAnswer(item: Item, result: Boolean?, onAnswer: (ok: Boolean, given: String) -> Unit) {
    // Keyed on item, so a different item starts with empty text and no pick.
    var text by remember(item) { mutableStateOf("") }
    var picked by remember(item) { mutableStateOf(-1) }
    // Choice items use buttons only; the keypad is never shown for them.
    if (item.choices.isNotEmpty()) {
        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            item.choices.forEachIndexed { i, c ->
                val color = when {
                    // After any answer the right option turns green. The picked option turns red
                    // only when the answer was wrong.
                    result != null && i == item.right -> Pal.good
                    result == false && i == picked -> Pal.bad
                    else -> Pal.lessons
                }
                BigButton(c, Modifier.fillMaxWidth().testTag("item-choice-$i"), color) {
                    // Clicks after an answer are ignored. The choice's label is graded like typed
                    // text.
                    if (result == null) { picked = i; onAnswer(Coach.isCorrect(item, c), c) }
                }
            }
        }
        // Skips the keypad layout.
        return
    }
    Column(horizontalAlignment = Alignment.CenterHorizontally, modifier = Modifier.fillMaxWidth()) {
        // The background shows the verdict: green when right, red when wrong, white before
        // answering.
        Box(
            Modifier.widthIn(min = 200.dp).clip(RoundedCornerShape(16.dp))
                .background(when (result) { true -> Pal.goodBg; false -> Pal.badBg; null -> Color.White })
                .padding(horizontal = 24.dp, vertical = 10.dp).testTag("item-answer"),
            contentAlignment = Alignment.Center,
        ) {
        // "?" stands in while nothing is typed, and a wrong answer is struck through.
        Text(text.ifEmpty { "?" }, fontSize = 36.sp, fontWeight = FontWeight.ExtraBold,
                textDecoration = if (result == false) TextDecoration.LineThrough else null)
        }
        // The keypad and Valider disappear once answered, so the answer cannot change.
        if (result == null) {
            Spacer(Modifier.height(10.dp))
            // The comma key appears only for decimal items.
            NumPad(text, item.decimal, { text = it }, Modifier.fillMaxWidth(0.6f))
            Spacer(Modifier.height(10.dp))
            // Disabled while the text is empty, so empty input is never graded.
            BigButton("Valider", Modifier.fillMaxWidth(0.6f), enabled = text.isNotEmpty()) {
                onAnswer(Coach.isCorrect(item, text), text)
            }
        }
    }
}

/** La correction d'un [Item] : bravo, ou la bonne réponse ; l'indice de l'énoncé pour un problème. */
@Composable
internal fun ItemCorrection(kid: Kid, item: Item, ok: Boolean) {
    Column(
        Modifier.fillMaxWidth().pop().clip(RoundedCornerShape(20.dp))
            .background(if (ok) Pal.goodBg else Pal.badBg).padding(16.dp).testTag("item-correction")
    ) {
        // Headline colour follows the verdict.
        Text(if (ok) cheer() else soft(), color = if (ok) Pal.good else Pal.bad, fontSize = 22.sp, fontWeight = FontWeight.ExtraBold)
        if (!ok) {
        // When the answer is wrong, the expected answer and the method steps are shown without
        // pressing the "Pourquoi ?" button.
        Text("La bonne réponse : ${item.expected}", Modifier.padding(top = 6.dp), fontSize = 20.sp, fontWeight = FontWeight.Bold)
            item.help.steps.forEach { Text(it, fontSize = 18.sp, lineHeight = 26.sp) }
        }
        // The clue from the problem text is repeated here, in the child's colour.
        if (item.problem && item.clue != null) {
        Text("L'indice : « ${item.clue} »", Modifier.padding(top = 6.dp), color = kidColor(kid), fontSize = 17.sp,
            fontWeight = FontWeight.Bold)
        }
    }
}

/** Des jetons pour voir le calcul : [Help.a] jetons, puis [Help.b] ajoutés ou barrés. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun Counters(help: Help) {
    // Au-delà de 30 jetons, on ne voit plus rien : on montre les nombres seuls.
    if (help.a <= 0 || help.a > 30 || help.b > 30) return
    // Accepts both the Unicode minus sign used in Coach and an ASCII hyphen.
    val minus = help.op == '−' || help.op == '-'
    FlowRow(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp)).background(Color.White).padding(12.dp)
            .testTag("counters"),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        // For subtraction, all a tokens are drawn and the last b are crossed: a = 9 and b = 4
        // cross tokens 5 to 8. For addition, the b tokens follow the operator sign.
        repeat(help.a) { i ->
            // Pour enlever, les derniers jetons sont barrés.
            val crossed = minus && i >= help.a - help.b
            Box(contentAlignment = Alignment.Center) {
                Text(help.emoji, fontSize = 26.sp)
                // The cross is drawn over the emoji inside the same Box.
                if (crossed) Text("✕", color = Pal.bad, fontSize = 26.sp, fontWeight = FontWeight.Black)
            }
        }
        // Addition shows the sign, then b more tokens after the first a.
        if (!minus) {
        Text(" ${help.op} ", fontSize = 26.sp, fontWeight = FontWeight.Black)
            repeat(help.b) { Text(help.emoji, fontSize = 26.sp) }
        }
    }
}

/**
 * Pavé numérique : chiffres, virgule si [withDecimal], effacement. [value] est le texte tapé ;
 * [onChange] reçoit le nouveau. [bigKeys] agrandit les touches pour remplir la place donnée.
 */
@Composable
fun NumPad(value: String, withDecimal: Boolean, onChange: (String) -> Unit, modifier: Modifier = Modifier, bigKeys: Boolean = false) {
    // The bottom row holds the comma only when decimals are allowed. Otherwise it holds an empty
    // key that becomes a spacer, so 0 stays centred.
    val rows = listOf(listOf("1", "2", "3"), listOf("4", "5", "6"), listOf("7", "8", "9"),
        listOf(if (withDecimal) "," else "", "0", "⌫"))
    Column(modifier.testTag("numpad"), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        rows.forEach { row ->
            Row(Modifier.fillMaxWidth().then(if (bigKeys) Modifier.weight(1f) else Modifier),
                horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                row.forEach { k ->
                    if (k.isEmpty()) { Spacer(Modifier.weight(1f)); return@forEach }
                    Box(
                        Modifier.weight(1f).then(if (bigKeys) Modifier.fillMaxSize() else Modifier.height(58.dp))
                            .clip(RoundedCornerShape(16.dp)).background(if (k == "⌫") Pal.badBg else Color.White)
                            .bouncy {
                                when {
                                    // Backspace on empty text leaves it empty.
                                    k == "⌫" -> onChange(value.dropLast(1))
                                    // Une seule virgule, et pas en tête.
                                    k == "," -> if (value.isNotEmpty() && ',' !in value) onChange("$value,")
                                    // Digits stop at 7 characters. A lone "0" is replaced, so "0"
                                    // then "5" gives "5", but "0," then "5" gives "0,5".
                                    value.length < 7 -> onChange(if (value == "0") k else value + k)
                                }
                            }.testTag("key-$k"),
                        contentAlignment = Alignment.Center,
                    ) { Text(k, fontSize = 28.sp, fontWeight = FontWeight.ExtraBold, color = Pal.ink) }
                }
            }
        }
    }
}
