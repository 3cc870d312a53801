/*
 * Turns an already-corrected exercise (an Act) into reworded variants. forms() lists the variant
 * names an act supports, and apply() builds one of them. apply() sends numeric input acts to
 * numForm, sort acts to sortForm, and handles multiple-choice acts itself. Each builder returns a
 * copy of the act with a new prompt, choices and answer index, or null when that variant cannot be
 * built. Numeric wrong answers come from numWrongs and go through fmt, so they compare with the
 * right answer as strings. The Random passed in drives every pick and shuffle.
 */
package fr.solnenor.ecole

import java.math.BigDecimal
import java.math.RoundingMode
import kotlin.random.Random

/**
 * Reformulations d'un exercice déjà corrigé : vrai/faux sur la réponse de Sam,
 * erreur de Sam à corriger, règle qui explique, phrase à juger, mot à produire,
 * calcul à trou, choix parmi des réponses proches.
 */
object Reformule {

    /**
     * In every true/false variant YES sits at index 0 and NO at index 1, and the answer index
     * relies on that order.
     */
    const val NO = "Non, c'est faux"
    const val YES = "Oui, c'est juste"

    /** Formes disponibles pour un corrigé. `produire` ne sort que sur les
     *  courts (son filtre voit la réponse, pas les leurres). */
    fun forms(act: Act, older: Boolean = false): List<String> {
        val out = mutableListOf("direct")
        // A choice act needs a valid answer index and at least one wrong option before any variant
        // but direct is offered.
        if (act.type == "choice" && act.answer in act.choices.indices && act.choices.size >= 2) {
            out += "vraifaux"
            // erreur needs three choices, so that after Sam's wrong answer is removed at least two
            // options remain.
            if (act.choices.size >= 3) out += "erreur"
            if (act.explain != null) out += "regle"
            if (blank(act) != null) {
                out += "juger"
                if (older && act.choices[act.answer].length <= 25) out += "produire"
            }
        }
        // A numeric input act gets vraifaux, choix and erreur, plus trou when its prompt is a
        // single-operator calculation.
        if (num(act) != null) {
            out += "vraifaux"; out += "choix"; out += "erreur"
            if (hole(act) != null) out += "trou"
        }
        if (act.type == "sort" && act.items.isNotEmpty() && act.bins.size >= 2) {
            out += "vraifaux"; out += "choix"
        }
        // distinct() is needed because the choice, numeric and sort branches can each add
        // vraifaux, choix or erreur.
        return out.distinct()
    }

    /** La phrase à trou de l'énoncé : UNE seule place vide, au moins 8 caractères,
     *  ni question, ni retour à la ligne, ni guillemet. */
    fun blank(act: Act): String? {
        // Long choices or choices containing a slash are rejected, since each one is later written
        // into the sentence.
        if (act.choices.any { it.length > 40 || '/' in it }) return null
        val p = act.prompt.trim()
            .removePrefix("Complète :").trim().removePrefix("«").removeSuffix("»").trim()
        if ('?' in p || '\n' in p || '«' in p) return null
        // Exactly one "___" or "…" must appear. For example, "Le chat ___ sur le mur" passes, but
        // a prompt with two blanks fails.
        if ("___|…".toRegex().findAll(p).count() != 1 || p.length < 8) return null
        return p
    }

    private fun hole(act: Act): Triple<Long, Char, Long>? {
        // The operands may contain grouping spaces. Non-breaking spaces are replaced first so that
        // "1 200" matches.
        val m = Regex("^(?:Calcule|Pose et calcule)\\s*:\\s*([0-9 ]+?)\\s*([+−×-])\\s*([0-9 ]+)$")
            .find(act.prompt.trim().replace('\u00A0', ' ')) ?: return null
        val a = m.groupValues[1].replace(" ", "").toLongOrNull() ?: return null
        val b = m.groupValues[3].replace(" ", "").toLongOrNull() ?: return null
        // An ASCII hyphen is normalised to the minus sign, so the rebuilt prompt always shows the
        // same symbol.
        var op = m.groupValues[2].first(); if (op == '-') op = '−'
        return Triple(a, op, b)
    }

    private fun num(act: Act): Pair<BigDecimal, Int>? {
        if (act.type != "input" || !act.numeric) return null
        val s = act.answers.firstOrNull()?.replace(" ", "")?.replace("\u00A0", "") ?: return null
        // Only plain digits with an optional comma decimal are accepted. "12,50" gives 12.50 with
        // 2 decimals, while "-3" or "1.5" gives null.
        if (!s.matches(Regex("\\d+(,\\d+)?"))) return null
        return BigDecimal(s.replace(',', '.')) to s.substringAfter(',', "").length
    }

    /**
     * Rounds half up to the given number of decimals, groups integer digits by three with spaces
     * and uses a comma as the decimal mark. For example, 12345.678 with 2 decimals gives "12
     * 345,68".
     */
    fun fmt(v: BigDecimal, decimals: Int): String {
        val s = v.setScale(decimals, RoundingMode.HALF_UP).toPlainString()
        val parts = s.split('.')
        val ip = parts[0].reversed().chunked(3).joinToString(" ").reversed()
        return if (parts.size > 1) "$ip,${parts[1]}" else ip
    }

    private fun numWrongs(v: BigDecimal, dec: Int): List<String> {
        val u = BigDecimal.ONE.movePointLeft(dec)
        // u is one unit in the last decimal place. For v=7 and dec=0 the candidates are 8, 6, 17,
        // 70 and -3, so -3 is dropped. For v=0, the candidates 0 and -1 are dropped, leaving only
        // "1" and "10".
        return listOf(v + u, v - u, v + u * BigDecimal.TEN, v * BigDecimal.TEN,
            if (dec > 0) v.divide(BigDecimal.TEN) else v - u * BigDecimal.TEN)
            .filter { it.signum() >= 0 }.map { fmt(it, dec) }.filter { it != fmt(v, dec) }
            .distinct()
    }

    /** L'acte rejoué sous cette forme, ou null si ça ne tient pas. */
    fun apply(act: Act, form: String, rules: List<String>, rnd: Random): Act? {
        if (form == "direct")
            return act.copy(form = "direct")
        val nb = num(act)
        // Numeric acts are checked before the type test, so they never reach the multiple-choice
        // code below.
        if (nb != null) return numForm(act, nb.first, nb.second, form, rnd)
        if (act.type == "sort") return sortForm(act, form, rnd)
        if (act.type != "choice" || act.answer !in act.choices.indices) return null

        val right = act.choices[act.answer]
        val wrongs = act.choices.filterIndexed { i, _ -> i != act.answer }
        if (wrongs.isEmpty()) return null
        val q = act.prompt.trim()

        when (form) {
            "erreur" -> {
                if (wrongs.size < 2) return null
                val err = wrongs[rnd.nextInt(wrongs.size)]
                // Every choice equal to Sam's wrong answer is removed, and the answer index is
                // found again after shuffling.
                val ch = act.choices.filter { it != err }.shuffled(rnd)
                return act.copy(
                    prompt = "$q\nSam a répondu : « $err ». C'est faux. Quelle est la bonne réponse ?",
                    choices = ch, answer = ch.indexOf(right),
                    feedback = true, form = form)
            }
            "vraifaux" -> {
                val shown = if (rnd.nextBoolean()) right else wrongs[rnd.nextInt(wrongs.size)]
                return act.copy(
                    prompt = "$q\nSam a répondu : « $shown ». A-t-il raison ?",
                    choices = listOf(YES, NO), answer = if (shown == right) 0 else 1,
                    explain = listOfNotNull("La bonne réponse : « $right ».", act.explain)
                        .joinToString(" "), feedback = true, form = form)
            }
            "regle" -> {
                val why = act.explain ?: return null
                // écarte les règles qui citent la bonne réponse
                val others = rules.filter { it != why && !it.contains("« $right »") &&
                    (right.length <= 3 || !it.contains(right, ignoreCase = true)) }.distinct().shuffled(rnd).take(2)
                if (others.isEmpty()) return null
                // This gives at most two other rules plus the real explanation, so the question
                // has two or three options.
                val opts = (others + why).shuffled(rnd)
                return act.copy(
                    prompt = "$q\nLa bonne réponse est « $right ». Quelle phrase explique pourquoi ?",
                    choices = opts, answer = opts.indexOf(why),
                    feedback = true, form = form)
            }
            "juger", "produire" -> {
                val blank = blank(act) ?: return null
                // produire becomes a free-input question. Its choices are cleared, answer is -1
                // and the expected text is the right choice.
                if (form == "produire") return act.copy(
                    type = "input", prompt = "Écris le mot qui manque :\n$blank",
                    choices = emptyList(), answer = -1, answers = listOf(right),
                    explain = listOfNotNull("La bonne réponse : « $right ».", act.explain)
                        .joinToString(" "), feedback = true, form = form)
                // Replaces the first blank and adds a final period unless the sentence already
                // ends with '.', '!', '?' or '»'. For example, "Il ___ beau" with "fait" gives "Il
                // fait beau.".
                fun fill(s: String): String {
                    val l = "___|…".toRegex().replaceFirst(blank, s)
                    return if (l.last() !in ".!?»") "$l." else l
                }
                // Every choice, the right one included, is written into the sentence, and the
                // answer is the position of the right choice.
                val cs = act.choices.shuffled(rnd)
                return act.copy(
                    prompt = "Quelle phrase est juste ?", choices = cs.map(::fill),
                    answer = cs.indexOf(right), feedback = true, form = form)
            }
        }
        return null
    }

    private fun numForm(act: Act, v: BigDecimal, dec: Int, form: String, rnd: Random): Act? {
        val right = fmt(v, dec)
        val wrongs = numWrongs(v, dec).shuffled(rnd)
        // At least two wrong values are needed: erreur shows one as Sam's answer and still offers
        // others.
        if (wrongs.size < 2) return null
        val q = act.prompt.trim()
        // les champs communs aux formes à choix
        val base = act.copy(type = "choice", answers = emptyList(), numeric = false,
            explain = listOfNotNull("La bonne réponse : $right.", act.explain).joinToString(" "),
            feedback = true, form = form)
        when (form) {
            "erreur" -> {
                val err = wrongs.first()
                // Sam's value is left out of the options, which are up to two other wrong values
                // plus the right one.
                val opts = (wrongs.drop(1).take(2) + right).shuffled(rnd)
                return base.copy(
                    prompt = "$q\nSam a trouvé $err. Il s'est trompé. Quel est le bon résultat ?",
                    choices = opts, answer = opts.indexOf(right))
            }
            "vraifaux" -> {
                val shown = if (rnd.nextBoolean()) right else wrongs.first()
                return base.copy(
                    prompt = "$q\nSam a répondu : $shown. A-t-il raison ?",
                    choices = listOf(YES, NO), answer = if (shown == right) 0 else 1)
            }
            "choix" -> {
                val opts = (wrongs.take(2) + right).shuffled(rnd)
                return base.copy(
                    prompt = "$q\nUne seule de ces réponses est juste. Laquelle ?",
                    choices = opts, answer = opts.indexOf(right))
            }
            "trou" -> {
                // trou is built from act rather than base, so it stays a numeric input. For
                // "Calcule : 12 + 30" with answer 42, the prompt becomes "Complète : 12 + ? = 42"
                // and the expected answer is "30".
                val (a, op, b) = hole(act) ?: return null
                return act.copy(
                    prompt = "Complète : ${fmt(BigDecimal(a), 0)} $op ? = $right",
                    answers = listOf(b.toString()),
                    explain = listOfNotNull("${fmt(BigDecimal(a), 0)} $op ${fmt(BigDecimal(b), 0)}" +
                        " = $right.", act.explain).joinToString(" "), form = form)
            }
        }
        return null
    }

    private fun sortForm(act: Act, form: String, rnd: Random): Act? {
        if (act.items.isEmpty() || act.bins.size < 2) return null
        val it = act.items[rnd.nextInt(act.items.size)]
        // The chosen item's bin index must point to an existing bin, otherwise no variant is
        // built.
        val bin = act.bins.getOrNull(it.bin) ?: return null
        val base = act.copy(type = "choice", items = emptyList(), bins = emptyList(),
            explain = listOfNotNull("« ${it.text} » va dans « $bin ».", act.explain).joinToString(" "),
            feedback = true, form = form)
        val q = act.prompt.trim()
        if (form == "vraifaux") {
            // Half the time the bin shown is the item's own bin, otherwise another bin picked at
            // random.
            val shown = if (rnd.nextBoolean()) bin
                        else act.bins.filter { b -> b != bin }.let { b -> b[rnd.nextInt(b.size)] }
            return base.copy(
                prompt = "$q\nSam a mis « ${it.text} » dans « $shown ». A-t-il raison ?",
                choices = listOf(YES, NO), answer = if (shown == bin) 0 else 1)
        }
        // choix keeps the bins in their original order, so the item's bin index is directly the
        // answer index.
        if (form == "choix") return base.copy(
            prompt = "$q\nOù va « ${it.text} » ?", choices = act.bins, answer = it.bin)
        return null
    }
}
