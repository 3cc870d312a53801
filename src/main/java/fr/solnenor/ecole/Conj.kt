/*
 * Conjugates French verbs from built-in lists: regular -er verbs (with the ger/cer spelling rule),
 * -ir verbs of the finir type, and ten irregular verbs with lookup tables. Simple tenses take a
 * person index 0–5 from person(), which folds the nine pronouns into six slots. Compound tenses
 * take the pronoun itself, because agreement with être depends on it. tense() dispatches on a
 * tense name and always returns a list, with more than one entry only where agreement allows
 * several spellings; withPronoun() then joins subject and form.
 */
package fr.solnenor.ecole

object Conj {

    val PRONOUNS = listOf("je", "tu", "il", "elle", "on", "nous", "vous", "ils", "elles")

    val ER = listOf(
        "chanter", "jouer", "danser", "parler", "marcher", "regarder", "dessiner", "aimer", "écouter", "sauter",
        "chercher", "travailler", "demander", "préparer", "laver", "fermer", "trouver", "donner", "garder", "couper",
        "coller", "colorier", "tirer", "porter", "aider", "habiter", "inviter", "arriver", "tomber", "rester"
    )
    /**
     * Verbs here take être in compound tenses; entrer, monter and rentrer are conjugated from
     * ER_PLUS but still listed here so withEtre() finds them.
     */
    val ER_ETRE = setOf("arriver", "tomber", "rester", "entrer", "monter", "rentrer")
    val ER_GC = listOf("manger", "nager", "ranger", "plonger", "partager", "lancer", "commencer", "avancer", "placer", "tracer")
    val ER_PLUS = listOf("entrer", "monter", "rentrer", "gagner", "marquer", "dribbler", "entraîner", "observer", "raconter", "expliquer", "traverser", "décider")
    val IR = listOf(
        "finir", "choisir", "grandir", "réussir", "remplir", "réfléchir",
        "obéir", "bâtir", "rougir", "applaudir", "nourrir", "punir",
        "réunir", "saisir", "guérir", "bondir"
    )
    /**
     * Read only by compoundAux() for the auxiliaries avoir and être; the index is the same 0–5
     * person slot used by the other tables.
     */
    private val PRES = mapOf(
        "être" to listOf("suis", "es", "est", "sommes", "êtes", "sont"),
        "avoir" to listOf("ai", "as", "a", "avons", "avez", "ont"),
        "aller" to listOf("vais", "vas", "va", "allons", "allez", "vont"),
        "faire" to listOf("fais", "fais", "fait", "faisons", "faites", "font"),
        "dire" to listOf("dis", "dis", "dit", "disons", "dites", "disent"),
        "venir" to listOf("viens", "viens", "vient", "venons", "venez", "viennent"),
        "pouvoir" to listOf("peux", "peux", "peut", "pouvons", "pouvez", "peuvent"),
        "voir" to listOf("vois", "vois", "voit", "voyons", "voyez", "voient"),
        "vouloir" to listOf("veux", "veux", "veut", "voulons", "voulez", "veulent"),
        "prendre" to listOf("prends", "prends", "prend", "prenons", "prenez", "prennent")
    )
    val IRR = listOf(
        "être", "avoir", "aller", "faire", "dire", "venir", "pouvoir", "voir", "vouloir", "prendre"
    )

    /**
     * Any pronoun not matched, including "ils", "elles" and unknown strings, falls to slot 5, so
     * the result is always a valid index for the six-entry ending lists.
     */
    fun person(p: String) = when (p) {
        "je" -> 0; "tu" -> 1; "il", "elle", "on" -> 2; "nous" -> 3; "vous" -> 4; else -> 5
    }

    /**
     * A getter, so every access builds a fresh concatenated list of all regular verbs.
     */
    val CM2_REG get() = ER + ER_GC + ER_PLUS + IR

    fun withEtre(v: String) = v == "aller" || v == "venir" || v in ER_ETRE

    /**
     * Irregular verbs use fixed rows. Otherwise -ir verbs get stem + is/issons endings ("finir", 3
     * → "finissons"), and -er verbs go through erStem(); for present endings that only matters in
     * slot 3, so "manger", 3 → "mangeons" and "lancer", 3 → "lançons".
     */
    fun present(v: String, p: Int): String = when (v) {
        "être" -> listOf("suis", "es", "est", "sommes", "êtes", "sont")[p]
        "avoir" -> listOf("ai", "as", "a", "avons", "avez", "ont")[p]
        "aller" -> listOf("vais", "vas", "va", "allons", "allez", "vont")[p]
        "faire" -> listOf("fais", "fais", "fait", "faisons", "faites", "font")[p]
        "dire" -> listOf("dis", "dis", "dit", "disons", "dites", "disent")[p]
        "venir" -> listOf("viens", "viens", "vient", "venons", "venez", "viennent")[p]
        "pouvoir" -> listOf("peux", "peux", "peut", "pouvons", "pouvez", "peuvent")[p]
        "voir" -> listOf("vois", "vois", "voit", "voyons", "voyez", "voient")[p]
        "vouloir" -> listOf("veux", "veux", "veut", "voulons", "voulez", "veulent")[p]
        "prendre" -> listOf("prends", "prends", "prend", "prenons", "prenez", "prennent")[p]
        else -> if (isIr(v)) v.dropLast(2) + listOf("is", "is", "it", "issons", "issez", "issent")[p]
                else erStem(v, listOf("e", "es", "e", "ons", "ez", "ent")[p]) + listOf("e", "es", "e", "ons", "ez", "ent")[p]
    }

    fun isIr(v: String) = v in IR

    // Keeps the soft g / c sound before an ending starting with a, o or â
    private fun erStem(v: String, ending: String): String {
        // Example: "manger" with "ons" gives "mang" + "e" = "mange"; "lancer" with "ais" gives
        // "lan" + "ç" = "lanç"; an ending starting with e or i keeps the plain stem.
        val s = v.dropLast(2)
        return when {
            ending.first() in "aoâ" && v.endsWith("ger") -> s + "e"
            ending.first() in "aoâ" && v.endsWith("cer") -> s.dropLast(1) + "ç"
            else -> s
        }
    }

    fun futur(v: String, p: Int): String {
        // Regular verbs build the future on the whole infinitive: "chanter" + "ons" =
        // "chanterons", "finir" + "ai" = "finirai".
        val stem = FUT_STEM[v] ?: v
        return stem + listOf("ai", "as", "a", "ons", "ez", "ont")[p]
    }
    private val FUT_STEM = mapOf(
        "être" to "ser", "avoir" to "aur", "aller" to "ir", "faire" to "fer", "dire" to "dir",
        "venir" to "viendr", "pouvoir" to "pourr", "voir" to "verr", "vouloir" to "voudr", "prendre" to "prendr"
    )

    fun imparfait(v: String, p: Int): String {
        val ending = listOf("ais", "ais", "ait", "ions", "iez", "aient")[p]
        val stem = IMP_STEM[v]
        return when {
            stem != null -> stem + ending
            // "finir", 0 → "fin" + "iss" + "ais" = "finissais"; for -er verbs "ions" keeps
            // "mangions" but "ais" gives "mangeais".
            isIr(v) -> v.dropLast(2) + "iss" + ending
            else -> erStem(v, ending) + ending
        }
    }
    private val IMP_STEM = mapOf(
        "être" to "ét", "avoir" to "av", "aller" to "all", "faire" to "fais", "dire" to "dis",
        "venir" to "ven", "pouvoir" to "pouv", "voir" to "voy", "vouloir" to "voul", "prendre" to "pren"
    )

    /**
     * aller has no PS row, so it takes the regular -er path: "all" + "ai" = "allai". The âmes/âtes
     * endings trigger erStem: "mangeâmes", while "èrent" gives "mangèrent".
     */
    fun passeSimple(v: String, p: Int): String = PS[v]?.get(p) ?: when {
        isIr(v) -> v.dropLast(2) + listOf("is", "is", "it", "îmes", "îtes", "irent")[p]
        else -> erStem(v, listOf("ai", "as", "a", "âmes", "âtes", "èrent")[p]) + listOf("ai", "as", "a", "âmes", "âtes", "èrent")[p]
    }
    private val PS = mapOf(
        "être" to listOf("fus", "fus", "fut", "fûmes", "fûtes", "furent"),
        "avoir" to listOf("eus", "eus", "eut", "eûmes", "eûtes", "eurent"),
        "faire" to listOf("fis", "fis", "fit", "fîmes", "fîtes", "firent"),
        "dire" to listOf("dis", "dis", "dit", "dîmes", "dîtes", "dirent"),
        "venir" to listOf("vins", "vins", "vint", "vînmes", "vîntes", "vinrent"),
        "pouvoir" to listOf("pus", "pus", "put", "pûmes", "pûtes", "purent"),
        "voir" to listOf("vis", "vis", "vit", "vîmes", "vîtes", "virent"),
        "vouloir" to listOf("voulus", "voulus", "voulut", "voulûmes", "voulûtes", "voulurent"),
        "prendre" to listOf("pris", "pris", "prit", "prîmes", "prîtes", "prirent")
    )

    private val PP = mapOf(
        "être" to "été", "avoir" to "eu", "aller" to "allé", "faire" to "fait", "dire" to "dit",
        "venir" to "venu", "pouvoir" to "pu", "voir" to "vu", "vouloir" to "voulu", "prendre" to "pris"
    )
    fun participe(v: String) = PP[v] ?: when {
        // -ir participles drop only the r ("finir" → "fini"); -er participles replace "er" with
        // "é".
        isIr(v) -> v.dropLast(1)
        else -> v.dropLast(2) + "é"
    }

    fun passeCompose(v: String, pronoun: String): List<String> = compound(v, pronoun, false)
    fun plusQueParfait(v: String, pronoun: String): List<String> = compound(v, pronoun, true)

    private fun compound(v: String, pronoun: String, past: Boolean): List<String> {
        val p = person(pronoun)
        val part = participe(v)
        // With avoir the participle never agrees, so a single form is returned, e.g. "ai chanté".
        if (!withEtre(v))
            return listOf(compoundAux(past, p, "avoir") + " " + part)
        // Example: "tomber", "elle" → ["est tombée"]; for the plus-que-parfait the auxiliary comes
        // from imparfait(), giving "était tombée".
        val aux = compoundAux(past, p, "être")
        // With être the participle agrees with the subject, so every accepted form is listed
        val suffixes = when (pronoun) {
            "il" -> listOf(part)
            "on" -> listOf(part, part + "s", part + "e", part + "es")
            "elle" -> listOf(part + "e")
            "nous", "vous" -> listOf(part + "s", part + "es", part, part + "e")
            "elles" -> listOf(part + "es")
            "ils" -> listOf(part + "s")
            else -> listOf(part, part + "e")
        }
        return suffixes.map { "$aux $it" }
    }

    /**
     * v is only ever "avoir" or "être" here, both keys of PRES, so the non-null assertion holds.
     */
    private fun compoundAux(past: Boolean, p: Int, v: String) =
        if (past) imparfait(v, p) else PRES[v]!![p]

    // t: present, futur, imparfait, ps, pqp; any other value gives the passé composé
    fun tense(v: String, t: String, pronoun: String): List<String> {
        val p = person(pronoun)
        // Simple tenses are wrapped in one-element lists so callers handle every tense the same
        // way.
        return when (t) {
            "present" -> listOf(present(v, p))
            "futur" -> listOf(futur(v, p))
            "imparfait" -> listOf(imparfait(v, p))
            "ps" -> listOf(passeSimple(v, p))
            "pqp" -> plusQueParfait(v, pronoun)
            else -> passeCompose(v, pronoun)
        }
    }

    fun withPronoun(pronoun: String, form: String): String {
        // Only je elides before a vowel or h, e.g. "je", "aime" → "j'aime"; form must be non-empty
        // because first() is read.
        if (pronoun == "je" && form.first().lowercaseChar() in "aeéèêiouyh") return "j'$form"
        return "$pronoun $form"
    }
}
