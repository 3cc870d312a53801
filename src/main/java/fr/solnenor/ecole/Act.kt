package fr.solnenor.ecole

// Un "act" décrit UNE question. Types comptés au barème :
//   "choice" — QCM, UNE bonne réponse sur N
//   "input"  — saisie libre comparée aux réponses acceptées
//   "sort"   — items à ranger dans des catégories
// Les autres types ne sont jamais notés.
data class Act(
    val type: String,
    val prompt: String,
    val example: String?,
    val choices: List<String>,
    val answer: Int,            // index correct pour un "choice" (évaluation)
    val answers: List<String>,  // réponses acceptées pour un "input" (évaluation)
    val numeric: Boolean,
    val bins: List<String>,     // catégories pour un "sort"
    val items: List<fr.solnenor.ecole.SortItem>, // les items à ranger
    val explain: String?,
    val minWords: Int,
    val label: String?,
    val bilan: Boolean,
    val gen: String? = null,
    val count: Int = 1,
    val visual: String? = null,
    val say: String? = null,
    val older: Boolean = false,
    val fixed: Boolean = false,
    val gb: String? = null,
    val exactCase: Boolean = false, // casse EXIGÉE à la correction (dictée : "Brun" ≠ "brun"). false (défaut)
                                    // = casse ignorée.
    val notion: String? = null,
    val form: String? = null,
    val feedback: Boolean = false, // reformulée par Reformule : la correction est commentée
) {
    /** Évalué = le seul critère qui le fait compter au barème. On S'APPUIE sur le type. */
    val scored get() = type == "choice" || type == "input" || type == "sort"

    /** Ce qui est attendu : le libellé du bon QCM, ou la première réponse acceptée d'une saisie.
     *  Vide sinon. */
    fun expectedText(): String = when {
        // An out-of-range answer index gives an empty string rather than throwing.
        type == "choice" -> choices.getOrElse(answer) { "" }
        type == "input" -> answers.firstOrNull() ?: ""
        else -> ""
    }

    // Correction d'une saisie. Tolère casse, espaces et ponctuation finale.
    // Si l'acte précise "numeric" -> comparaison numérique (2.50 = 2,5) ; une saisie non numérique est refusée.
    fun accepts(given: String): Boolean {
        val g = norm(given)
        // Blank input is always refused, even if an accepted answer normalizes to empty.
        if (g.isEmpty()) return false
        if (numeric) {
            // Commas become dots and plain or non-breaking spaces vanish, so "1 000,5" reads as
            // 1000.5.
            val x = g.replace(',', '.').replace(" ", "").replace("\u00A0", "").toDoubleOrNull()
            if (x != null) {
                for (a in answers) {
                    val y = a.replace(',', '.').replace(" ", "").replace("\u00A0", "").toDoubleOrNull()
                    // Parsed values must match within 1e-9, so "2,50" and "2.5" both give 2.5 and
                    // pass.
                    if (y != null && kotlin.math.abs(y - x) < 1e-9) return true
                }
            }
            return false
        }
        // DICTÉE (exactCase) : la CASSE compte. Sinon : casse souple.
        if (exactCase) return answers.any { norm(it, true) == norm(given, true) }
        return answers.any { norm(it) == g }
    }

    private fun norm(s: String, keepCase: Boolean = false): String {
        var t = s.trim()
        if (!keepCase) {
            t = t.lowercase()
        }
        // Spaces around a slash are dropped, so "a / b" equals "a/b".
        t = t.replace("’", "'")
            .replace(Regex("\\s*/\\s*"), "/") .replace(Regex("\\s+"), " ")
        // On tolère une ponctuation finale en trop.
        return t.trimEnd('.', '!', '?').trim()
    }
}
