package fr.solnenor.ecole

/**
 * Une question. [id] réunit la notion et la forme de l'exercice ;
 * [expected] est la réponse attendue : le libellé du bon choix quand
 * il y a des [choices], sinon [answer] mis en forme.
 */
internal data class Item(
    val skill: Skill, val text: String, val answer: Double,
    val decimal: Boolean = false, val problem: Boolean = false, val add: Boolean = true,
    val help: Help, val form: String = "calcul", val choices: List<String> = emptyList(),
    val right: Int = -1, val clue: String? = null, val ask: Raisonner.Ask? = null,
) {
    val id get() = skill.id + "." + form
    /**
     * When choices is non-empty, right must be a valid index into it; fmt(answer) is used only
     * when choices is empty.
     */
    val expected get() = if (choices.isNotEmpty()) choices[right] else fmt(answer)
}

/** Un nombre à la française, sans zéros inutiles : 2.5 donne « 2,5 », 1200.0 « 1 200 ». */
fun fmt(x: Double): String {
    val b = java.math.BigDecimal.valueOf(x).stripTrailingZeros()
    return Reformule.fmt(b, b.scale().coerceAtLeast(0))
}
