package fr.solnenor.ecole

import java.text.Normalizer
import kotlin.random.Random

object Gen {

    // Conjugaison : noms des temps

    val TENSE_NAME = mapOf(
        "present" to "présent de l'indicatif",
        "imparfait" to "imparfait",
        "futur" to "futur simple",
        "ps" to "passé simple",
        "pc" to "passé composé",
        "pqp" to "plus-que-parfait",
    )
    val TENSE_AT = mapOf(
        "present" to "au présent de l'indicatif",
        "imparfait" to "à l'imparfait",
        "futur" to "au futur simple",
        "ps" to "au passé simple",
        "pc" to "au passé composé",
        "pqp" to "au plus-que-parfait",
    )

    /** Explication soustraire pas a pas (avec ou sans emprunt) */
    fun explainSub(a: Int, b: Int): String {
        val sb = StringBuilder()
        val unites1 = a % 10
        val unites2 = b % 10
        val borrowU = unites1 < unites2
        sb.append("Unités : ")
        sb.append(if (borrowU) "$unites1 < $unites2, j'emprunte une dizaine : ${unites1 + 10} − $unites2 = ${unites1 + 10 - unites2}"
                  else "$unites1 − $unites2 = ${unites1 - unites2}")
        sb.append(". ")
        // The ten borrowed for the units is taken off before the tens are compared. Example 52 −
        // 27: units 12 − 7 = 5, tens (5 − 1) − 2 = 2, result 25.
        val dizaines1 = (a / 10 % 10) - (if (borrowU) 1 else 0)
        val dizaines2 = b / 10 % 10
        val borrowD = dizaines1 < dizaines2
        sb.append("Dizaines : ")
        sb.append(if (borrowD) "$dizaines1 < $dizaines2, j'emprunte une centaine : ${dizaines1 + 10} − $dizaines2 = ${dizaines1 + 10 - dizaines2}"
                  else "$dizaines1 − $dizaines2 = ${dizaines1 - dizaines2}")
        sb.append(". ")
        // a / 100 is not reduced modulo 10, so any thousands are counted as hundreds here.
        val centaines1 = (a / 100) - (if (borrowD) 1 else 0)
        val centaines2 = b / 100
        sb.append("Centaines : $centaines1 − $centaines2 = ${centaines1 - centaines2}. ")
        sb.append("Résultat : ${a - b}.")
        return sb.toString()
    }

    /**
     * Lowercases, splits accented letters (NFD) and drops the combining marks, so "Élève" becomes
     * "eleve".
     */
    private fun strip(s: String): String =
        Normalizer.normalize(s.lowercase(), Normalizer.Form.NFD).replace(Regex("\\p{M}"), "")

    // --- Exercices "conjuguer" ----------------------------------------------

    private fun conjHint(v: String, t: String): String? {
        // "aller" ends in -er but does not follow the -er present endings.
        val group1 = v.endsWith("er") && v != "aller"
        return when (t) {
            "present" -> when {
                group1 -> "Verbes en -er : e, es, e, ons, ez, ent."
                Conj.isIr(v) -> "2e groupe : is, is, it, issons, issez, issent."
                else -> null
            }
            "imparfait" -> "Terminaisons de l'imparfait : ais, ais, ait, ions, iez, aient."
            "futur" -> "Terminaisons du futur : ai, as, a, ons, ez, ont."
            "ps" -> when {
                // "aller" is added back here because its passé simple does take the -er endings.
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
        val v = verbs[r.nextInt(verbs.size)]
        val p = Conj.PRONOUNS[r.nextInt(Conj.PRONOUNS.size)]
        val words = Conj.tense(v, t, p)
        // Every accepted form counts both alone and with its pronoun, so the child may type
        // either.
        val answers = words.flatMap { listOf(it, Conj.withPronoun(p, it)) }
        val prompt = "Conjugue « $v » ${TENSE_AT[t]} avec « $p »."
        // The correction shows only the first accepted form, with its pronoun; the hint is omitted
        // when conjHint returns null.
        return text(prompt, answers,
            (Conj.withPronoun(p, words.first()) + ". " + (conjHint(v, t) ?: "")).trim(),
            "Tu peux écrire seulement le verbe.")
    }

    private fun isConj(id: String) = id.startsWith("fr_conj_") || id.startsWith("g_conj_")

    /** Formes possibles des exercices speciaux (questions choix/direct/vrai-faux).
     *  Vide = exercice standard uniquement. */
    fun specialForms(id: String): List<String> = when {
        // Conjugation ids are recognised by their fr_conj_ or g_conj_ prefix, and all get these
        // three forms.
        isConj(id) -> listOf("conjuguer", "temps", "corrige")
        id == "fr_pluriel" -> listOf("direct", "choix", "regle")
        id == "fr_feminin" || id == "fr_negative" || id == "g_neg_compose" -> listOf("direct", "choix", "vraifaux")
        else -> emptyList()
    }

    /** Construit une question de type "forme" (f), en partant d'une vraie question
     *  de l'exercice. */
    fun makeForm(id: String, form: String, rnd: Random): Act? {
        // Returns null whenever make has no question for this id.
        val base = make(id, rnd) ?: return null
        // "conjuguer" se traite comme "direct" mais garde son nom de forme
        if (form == "conjuguer" || form == "direct") return base.copy(form = form)
        if (isConj(id)) return conjForm(base, form, id.startsWith("g_"), rnd)
        if (id == "fr_pluriel") {
            // If the prompt has no "un ", substringAfter returns the whole prompt.
            val mot = base.prompt.substringAfter("un ").trim()   // ex : "animal" ou "drapeau"
            val bon = base.answers[1]                            // pluriel attendu, sans article
            return when (form) {
                "choix" -> choice(
                    "Quel est le pluriel de « un $mot » ?",
                    "des $bon",
                    listOfNotNull(
                        "${mot}s",
                        if (mot.endsWith("au") || mot.endsWith("eu") || mot.endsWith("ou")) "${mot}x" else null,
                        mot,
                        if (mot.endsWith("al")) "${mot}s" else null
                    ).map { "des $it" }.filter { it != "des $bon" },
                    base.explain, rnd).copy(form = form)
                else -> choice(
                    "« un $mot » devient « des $bon ». Quelle règle l'explique ?",
                    when { mot == bon -> "Ce nom finit déjà par s, x ou z : il ne change pas."
                           // Checked after mot == bon, so an unchanged noun already ending in x
                           // gets the "ne change pas" rule.
                           bon.endsWith("x") -> "Ce nom prend un x au pluriel."
                           else -> "On ajoute un s." },
                    listOf("On ajoute un s.", "Ce nom prend un x au pluriel.", "Ce nom finit déjà par s, x ou z : il ne change pas."),
                    base.explain, rnd, shuffled = true).copy(form = form)
            }
        }
        if (id == "fr_feminin") {
            val mot = base.prompt.substringAfter("un ").trim()   // ex : "ami", "chat", "acteur"
            val bon = base.answers[1]                            // féminin attendu, sans article
            // A naive feminine used as a distractor, e.g. "chat" gives "chate", a word ending in e
            // gets "sse".
            val fausse = if (mot.endsWith("e")) "${mot}sse" else "${mot}e"
            return when (form) {
                "choix" -> choice(
                    "Quel est le féminin de « un $mot » ?",
                    "une $bon",
                    listOfNotNull("une $fausse", "une $mot", if (mot.endsWith("eur")) "une ${mot}euse" else null)
                        .filter { it != "une $bon" },
                    base.explain, rnd).copy(form = form)
                else -> {
                    // When the naive form is the right one, bon is always shown so the expected
                    // answer is never "Non".
                    val propose = if (rnd.nextBoolean() || fausse == bon) bon else fausse
                    choice(
                        "Sam a écrit : un $mot, une $propose. A-t-il raison ?",
                        if (propose == bon) "Oui, c'est juste" else "Non, c'est faux",
                        listOf("Oui, c'est juste", "Non, c'est faux"),
                        "un $mot → une $bon",
                        rnd, shuffled = true).copy(form = form)
                }
            }
        }
        // fr_negative / g_neg_compose
        val phrase = base.prompt.substringAfter(" : ").trim()
        val juste = base.answers[0]
        // Builds a wrong sentence by removing ne / n'. "Je n'" becomes "J'" to keep the elision,
        // e.g. "Je n'aime pas." gives "J'aime pas."
        var faux = juste.replace("Je n'", "J'")
            .replace(Regex("\\b[Nn]e "), "").replace(Regex("\\b[Nn]'"), "")
        // Removing a leading "Ne " or "N'" can leave a lowercase first letter.
        faux = faux.replaceFirstChar { it.uppercase() }
        return when (form) {
            "choix" -> choice(
                "Quelle phrase est à la forme négative et bien écrite ?",
                juste,
                listOf(faux, phrase).filter { it != juste },
                "La forme négative encadre le verbe avec deux mots : ne… pas (n'… pas devant une voyelle).",
                rnd).copy(form = form)
            else -> {
                // Shows the correct sentence or the broken one with equal chance.
                val propose = if (rnd.nextBoolean()) juste else faux
                choice(
                    "Sam a écrit : « $propose » Est-ce une forme négative bien écrite ?",
                    if (propose == juste) "Oui, c'est juste" else "Non, c'est faux",
                    listOf("Oui, c'est juste", "Non, c'est faux"),
                    "La forme négative encadre le verbe avec deux mots : ne… pas (n'… pas devant une voyelle). " +
                        "Bien écrite : $juste",
                    rnd, shuffled = true).copy(form = form)
            }
        }
    }

}
