package fr.solnenor.ecole

import kotlin.random.Random

/** Les **formes** d'exercice propres aux langues vivantes (anglais / portugais) : les questions
 *  sur la consigne de chaque forme, et la question écrite de révision d'un acte. */
object LangForms {

    /** Cette matière se prête-t-elle à ces formes (c'est une langue) ? */
    fun applies(l: Lesson) = l.subject == "anglais" || l.subject == "portugais"

    /**
     * Any subject other than "anglais" is treated as Portuguese. Callers of review check applies()
     * first.
     */
    private fun name(l: Lesson) = if (l.subject == "anglais") "anglais" else "portugais"

    /** La consigne d'une forme : ce qu'il FAUT réussir. */
    private fun task(form: String, lang: String) = when (form) {
        "ecrire" -> "Écrire le mot en $lang"
        "traduire" -> "Dire le mot en $lang"
        "sens" -> "Dire ce que le mot veut dire"
        "ecoute" -> "Écouter, puis dire ce que le mot veut dire"
        "phrase" -> "Trouver le mot qui manque dans la phrase"
        "intrus" -> "Trouver le mot qui ne va pas avec les autres"
        else -> null
    }

    /** L'astuce qui AIDE, sans donner — c'est un fil pour répondre seul, jamais la réponse. */
    private fun hint(form: String, lang: String) = when (form) {
        "traduire" -> "Le mot est en français. Cherche comment on le dit en $lang."
        "sens" -> "Le mot est en $lang. Que veut-il dire en français ?"
        "ecoute" -> "Appuie sur « Écouter », puis cherche ce que le mot veut dire."
        "phrase" -> "Lis toute la phrase. Quel mot va avec le reste ?"
        "intrus" -> "Trois mots vont ensemble. Cherche celui qui ne va pas avec les autres."
        else -> "Écris le mot en $lang, lettre par lettre."
    }

    /** Le rappel après coup : la même consigne, reformulée (« on te demande de… »). */
    private fun after(form: String, lang: String): String {
        // The !! throws for forms task() does not know. asks() only calls this after filtering
        // them out.
        val t = task(form, lang)!!
        return "On te demande de ${t.replaceFirstChar { it.lowercase() }}."
    }

    /** Les questions pour cette leçon — une par forme PRÉSENTE, dans l'ORDRE des actes. On compare
     *  les formes, pas les libellés. [seed] varie le tirage des distracteurs et leur ordre. */
    fun asks(l: Lesson, acts: List<Act>, seed: Int = 1): List<Raisonner.Ask?> {
        val lang = name(l)
        val seen = mutableSetOf<String>()
        return acts.map { a ->
            val f = a.form
            // The returned list stays the same size as acts, with null where no question applies.
            // seen.add is false on a repeat, so only the first scored act of each form gets a
            // question.
            if (f == null || !a.scored || task(f, lang) == null || !seen.add(f)) return@map null
            val prompt = task(f, lang)!!
            // Deux autres consignes en distracteurs, mélangées avec la vraie.
            val counters = listOf("traduire", "sens", "ecoute", "phrase", "intrus", "ecrire")
                .filter { it != f }.mapNotNull { task(it, lang) }.distinct()
                .shuffled(Random(f.hashCode() + seed)).take(2)
            // The answer index is taken after shuffling. For example, "sens" with seed 1 shuffles
            // with Random(5).
            val choices = (counters + prompt).shuffled(Random(f.length + seed))
            Raisonner.Ask("Qu'est-ce qu'on te demande ?", choices, choices.indexOf(prompt),
                hint(f, lang), after(f, lang))
        }
    }

    /** Les deux mots d'un acte, tirés de la leçon : la ligne du cahier ( « FR = EN » ), sinon
     *  l'énoncé. On ne fabrique RIEN : sans ces mots, pas de question. -> (en langue, en français). */
    private fun pair(a: Act): Pair<String, String>? {
        // "une ville = a city" gives ("a city", "une ville"). There must be exactly one " = "
        // separator.
        a.explain?.split(" = ")?.takeIf { it.size == 2 }?.let { return it[1] to it[0] }
        // This captures the shortest text between « and », with the inner spaces trimmed.
        val m = Regex("«\\s*([^»]+?)\\s*»").find(a.prompt)?.groupValues?.get(1)
        return when (a.form) {
            "traduire" -> m?.let { a.expectedText() to it }       // dire en portugais le mot « une ville »
            "sens" -> m?.let { it to a.expectedText() }           // lire en anglais, dire ce que ça veut dire
            "ecrire" -> a.answers.firstOrNull()?.let { it to a.prompt.substringAfter(": ").trimEnd('.') }
            else -> null
        }
    }

    /** La question écrite d'un acte, au même endroit qu'on révise. {chose à dire, libellé du cahier}. */
    fun review(l: Lesson, a: Act): Pair<String, List<String>>? {
        if (!applies(l)) return null
        val f = a.form ?: return null
        // With no word pair there is no question, even for a known form.
        val (en, fr) = pair(a) ?: return null
        val chose = when (f) {
            "ecrire" -> "écrire le mot $en"
            "traduire" -> "dire « $fr » en ${name(l)}"
            "intrus" -> "le mot $en, l'intrus"
            "phrase" -> "le mot $en dans une phrase"
            "sens" -> "le sens du mot $en"
            "ecoute" -> "le mot $en, entendu"
            else -> return null
        }
        return chose to listOf("$en veut dire « $fr »")
    }
}
