package fr.solnenor.ecole

import kotlin.random.Random

class Gen {

    // 2. CONJUGAISON -------------------------------------------------

    // Tire d'une question « conjuguer » soit un QCM sur le temps (kind == "temps"),
    // soit une phrase à corriger dont le verbe est au mauvais temps.
    private fun conjForm(base: Act, kind: String, allTenses: Boolean, rnd: Random): Act? {
        val m = CONJ_PROMPT.find(base.prompt) ?: return null
        val v = m.groupValues[1]
        val key = TENSE_AT.entries.firstOrNull { it.value == m.groupValues[2] }?.key ?: return null
        // A passé simple or plus-que-parfait question offers every tense in TENSE_NAME; the others
        // offer the four common tenses.
        val level = if (allTenses || key == "ps" || key == "pqp") TENSE_NAME.keys.toList()
                    else listOf("present", "futur", "imparfait", "pc")
        val pronouns = Conj.PRONOUNS.filter { it != "on" }.shuffled(rnd)
        if (kind == "temps") {
            // pronom dont la forme ne se confond avec aucun autre temps proposé
            val p = pronouns.firstOrNull { pr ->
                val fs = Conj.tense(v, key, pr).first()
                // Keep only a pronoun whose form in this tense appears in no other offered tense,
                // so the quiz has exactly one right answer; null if every pronoun is ambiguous.
                level.none { it != key && Conj.tense(v, it, pr).contains(fs) }
            } ?: return null
            val form = Conj.withPronoun(p, Conj.tense(v, key, p).first())
            return choice("« $form » : à quel temps est ce verbe ?",
                TENSE_NAME[key]!!, level.map { TENSE_NAME[it]!! },
                (conjHint(v, key) ?: "C'est le ${TENSE_NAME[key]}.") + " Ici : « $form ».",
                rnd, keepOrder = true).copy(kind = kind)
        }
        // transposition du temps
        val shift = if (key == "present" || key == "futur") "imparfait" else "futur"
        val p = pronouns.first()
        val given = Conj.withPronoun(p, Conj.tense(v, shift, p).first())
        val answer = Conj.tense(v, key, p)
        val mark = MARK[key]!!
        // Each accepted form is allowed both bare and with its pronoun.
        return text("Cette phrase a une erreur : « $mark, $given. » Récris le verbe ${TENSE_AT[key]}.",
            answer.flatMap { listOf(it, Conj.withPronoun(p, it)) },
            ("« $mark » demande le ${TENSE_NAME[key]} : $mark, ${Conj.withPronoun(p, answer.first())}."
                + " " + (conjHint(v, key) ?: "")).trim(),
            "Tu peux écrire seulement le verbe.").copy(kind = kind)
    }

    // 3. ORTHOGRAPHE -------------------------------------------------

    private data class Homo(val s: String, val a: String, val opts: List<String>, val why: String)

    private data class Sentence(val text: String, val subject: String,
                                val verb: String, val inf: String, val chunks: List<String>) {
        /**
         * "Il mange, il dort." gives Il, mange, il, dort. Duplicates are removed case-sensitively,
         * and one-letter words and "l'" are dropped.
         */
        val words get() = text.trimEnd('.', '!', '?').replace("'", "' ")
            .split(" ").filter { it.length > 1 && it != "l'" }
            .map { it.trim(',', ' ') }.distinct()
    }

    private data class Thing(val one: String, val many: String)

    /**
     * Words not listed in PLURIEL just take an "s", as in "chat" becoming "chats".
     */
    private fun pluralOf(n: String) = PLURIEL.firstOrNull { it.first == n }?.second ?: "${n}s"

    companion object {
        private val CONJ_PROMPT: Regex
        private val TENSE_AT: Map<String, String>
        private val TENSE_NAME: Map<String, String>
        private val MARK: Map<String, String>
        private val PLURIEL: List<Pair<String, String>>
    }
}
