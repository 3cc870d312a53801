package fr.solnenor.ecole

import kotlin.random.Random

/**
 * Générateurs de grammaire du cycle 3 (clés "g_…") : temps du récit
 * (passé simple, plus-que-parfait) et forme négative au passé composé.
 */
object Gen2 {

    // Verbes réguliers du CM2 et irréguliers.
    private val VERBS get() = Conj.CM2_REG + Conj.IRR

    // « ai chanté » → « n'ai pas chanté » : ne… pas encadre l'auxiliaire.
    private fun neg(f: String): String {
        val (aux, part) = f.split(" ", limit = 2)
        return (if (aux.first() in "aeéèêiouyh") "n'$aux" else "ne $aux") + " pas $part"
    }

    private fun sentence(s: String) = s.replaceFirstChar { it.uppercase() } + "."

    val makers: Map<String, (Random) -> Act> = mapOf(
        "g_conj_ps" to { r -> Gen.conjQ(r, "ps", VERBS) },
        "g_conj_pqp" to { r -> Gen.conjQ(r, "pqp", VERBS) },
        "g_neg_compose" to { r ->
            val v = VERBS[r.nextInt(VERBS.size)]
            val p = Conj.PRONOUNS[r.nextInt(Conj.PRONOUNS.size)]
            val forms = Conj.passeCompose(v, p)
            // Toutes les formes accordées sont acceptées, avec ou sans point final.
            val b = forms.map { sentence("$p ${neg(it)}") }
            Gen.text("Écris la phrase à la forme négative : ${sentence(Conj.withPronoun(p, forms.first()))}",
                b + b.map { it.trimEnd('.') },
                "Au passé composé, ne… pas encadre l'auxiliaire : ${b.first()}",
                "Exemple : Tom a couru. → Tom n'a pas couru.")
        }
    )
}
