package fr.solnenor.ecole

import kotlin.random.Random

/**
 * Les missions des îles : pour chaque île et chaque niveau, la NOTION travaillée par chaque
 * quête et la FORME du geste demandé (tri, ordre, choix, calcul). La clé de TABLE est
 * « île:0 » (niveau facile) ou « île:1 » (niveau difficile) ; l'indice dans la liste est la quête.
 */
object IslesForms {

    /** Une mission : la notion qu'elle travaille, la forme du geste demandé, et le geste. */
    data class N(val id: String, val name: String, val form: String, val task: String)

    /**
     * Un contrôle à relire : l'île, l'item, la notion et son nom, la question, la bonne réponse,
     * son explication, si l'enfant l'avait ratée, et la question « pourquoi » éventuelle.
     */
    data class Review(
        val isle: String, val itemId: String, val notion: String, val name: String,
        val text: String, val answer: String, val explain: String,
        val missed: Boolean, val why: Why?,
    )

    /** Une question « pourquoi » : les options proposées et l'indice de la bonne. */
    data class Why(val options: List<String>, val right: Int)

    /**
     * Every list must hold six missions, indexed by quest 0 to 5, because finishedBefore scans
     * exactly six quests. Levels written out with listOf have two halves that differ. The same id
     * may recur with another form, and needed counts those forms.
     */
    private val TABLE: Map<String, List<N>> = mapOf(
        // Port des mots
        "port:0" to six(
            N("nature", "nature des mots (nom ou verbe)", "tri", "Ranger chaque caisse selon que le mot est un nom ou un verbe"),
            N("accord-verbe", "accord du verbe avec son sujet", "choix", "Choisir le bon mot dans chaque phrase"),
            N("phrase", "ordre des mots dans la phrase", "ordre", "Ramasser les mots dans l'ordre de la phrase"),
        ),
        "port:1" to six(
            N("temps", "temps du verbe (passé ou futur)", "tri", "Ranger chaque verbe selon qu'il est au passé ou au futur"),
            N("accord", "accords dans la phrase", "choix", "Corriger l'accord dans chaque phrase"),
            N("phrase-futur", "ordre des mots dans une phrase au futur", "ordre", "Remettre les morceaux de la phrase dans l'ordre"),
        ),
        // Île des nombres
        "nombres:0" to six(
            N("paquets", "compter par paquets de 2, de 5 ou de 10", "calcul", "Poser le bon nombre de pierres"),
            N("partage", "partager en parts égales", "calcul", "Partager la cargaison entre les barques"),
            N("ajuster", "ajouter ou retirer pour atteindre un nombre", "calcul", "Ajouter ou retirer des pierres pour la bonne longueur"),
        ),
        "nombres:1" to six(
            N("fractions", "demis, tiers et sixièmes", "calcul", "Atteindre la longueur avec des pierres de 1/2, 1/3 et 1/6"),
            N("conversion", "mètres et centimètres", "calcul", "Écrire chaque mesure en centimètres"),
            N("proportion", "partage selon les parts", "calcul", "Répartir le chargement entre les barques A et B"),
        ),
        // Serre des sciences
        "sciences:0" to listOf(
            N("vivant", "vivant ou non vivant", "tri", "Ranger chaque panier : vivant ou non vivant"),
            N("besoins-plante", "ce dont une plante a besoin", "choix", "Dire ce qui manque à chaque plante"),
            N("cycle-vie", "ordre des étapes d'une vie", "ordre", "Ramasser les étiquettes dans l'ordre"),
            N("plante-animal", "plante ou animal", "tri", "Ranger chaque panier : plante ou animal"),
            N("besoins-plante", "ce dont une plante a besoin", "choix", "Dire ce qui manque à chaque plante"),
            N("cycle-vie", "ordre des étapes d'une vie", "ordre", "Ramasser les étiquettes dans l'ordre"),
        ),
        "sciences:1" to six(
            N("renouvelable", "énergies renouvelables ou non", "tri", "Ranger chaque panier : renouvelable ou qui s'épuise"),
            N("etats-eau", "états de l'eau et températures", "calcul", "Régler le thermomètre à la bonne température"),
            N("chaine", "chaîne alimentaire", "ordre", "Ramasser les étiquettes dans l'ordre de la chaîne"),
        ),
        // Île du musée
        "musee:0" to listOf(
            N("ordre-temps", "ordre du temps", "ordre", "Ramasser les portraits et les pages dans l'ordre du temps"),
            N("avant-maintenant", "autrefois et aujourd'hui", "tri", "Ranger chaque objet : autrefois ou aujourd'hui"),
            N("avant-maintenant", "autrefois et aujourd'hui", "choix", "Dire si chaque image est ancienne ou récente"),
            N("ordre-temps", "ordre du temps", "ordre", "Ramasser les portraits et les pages dans l'ordre du temps"),
            N("usage", "à quoi servent les objets", "tri", "Ranger chaque objet selon ce qu'il sert à faire"),
            N("avant-maintenant", "autrefois et aujourd'hui", "choix", "Répondre à une question sur chaque image"),
        ),
        "musee:1" to listOf(
            N("periodes", "périodes de l'histoire", "tri", "Porter chaque période à ses dates sur la frise"),
            N("periodes", "périodes de l'histoire", "choix", "Choisir la période de chaque personnage"),
            N("dates-fiches", "dates des fiches", "choix", "Toucher la ligne fausse de chaque fiche"),
            N("periodes", "périodes de l'histoire", "tri", "Porter chaque événement à sa date sur la frise"),
            N("periodes", "périodes de l'histoire", "choix", "Choisir la période de chaque personnage"),
            N("dates-fiches", "dates des fiches", "choix", "Toucher la ligne fausse de chaque fiche"),
        ),
        // Phare des langues
        "langues:0" to six(
            N("nombres-en", "compter en anglais", "ordre", "Ramasser les bouées dans l'ordre des nombres en anglais"),
            N("mots-en", "mots d'anglais", "tri", "Ranger chaque carte : animaux ou couleurs"),
            N("mots-en", "mots d'anglais", "choix", "Dire le mot en anglais ou ce qu'il veut dire"),
        ),
        "langues:1" to six(
            N("jours-mois-en", "jours et mois en anglais", "ordre", "Ramasser les bouées dans l'ordre de la semaine ou de l'année"),
            N("vocabulaire-en", "vocabulaire anglais", "tri", "Ranger chaque carte : la famille ou l'école"),
            N("phrases-en", "phrases en anglais", "choix", "Choisir la bonne phrase ou la bonne réponse"),
        ),
        // Grotte des énigmes
        "enigmes:0" to six(
            N("suites", "compter de 2 en 2 ou de 5 en 5", "ordre", "Ramasser les cristaux dans l'ordre des nombres"),
            N("pair-impair", "nombres pairs et impairs", "tri", "Ranger chaque pierre : pair ou impair"),
            N("enigmes", "petites énigmes", "choix", "Trouver la réponse de chaque énigme"),
        ),
        "enigmes:1" to six(
            N("suites-x", "suites de doubles et de triples", "ordre", "Ramasser les cristaux dans l'ordre de la suite"),
            N("multiples", "multiples de 3 et de 5", "tri", "Ranger chaque pierre : multiple de 3 ou de 5"),
            N("enigmes-ruses", "énigmes de logique", "choix", "Trouver la réponse de chaque énigme"),
        ),
        // Jardin des arts
        "arts:0" to six(
            N("ordres-arts", "ordre des couleurs et des notes", "ordre", "Ramasser les pots dans l'ordre"),
            N("instruments", "familles d'instruments", "tri", "Ranger chaque instrument sur la bonne estrade"),
            N("couleurs", "couleurs et mélanges", "choix", "Répondre à chaque question sur les couleurs"),
        ),
        "arts:1" to six(
            N("chronologie-arts", "ordre des œuvres dans le temps", "ordre", "Ramasser les œuvres de la plus ancienne à la plus récente"),
            N("peintres", "peintres et œuvres", "tri", "Rendre chaque tableau à son peintre"),
            N("culture-art", "culture artistique", "choix", "Répondre à chaque question sur l'art"),
        ),
        // Observatoire
        "espace:0" to six(
            N("planetes", "ordre des planètes", "ordre", "Ramasser les planètes dans l'ordre"),
            N("astres", "étoiles, planètes, Soleil et Lune", "tri", "Ranger chaque carte dans le bon coffre"),
            N("ciel", "jour, nuit et ciel", "choix", "Répondre à chaque question sur le ciel"),
        ),
        "espace:1" to six(
            N("phases-lune", "phases de la Lune", "ordre", "Ramasser les lunes dans l'ordre des phases"),
            N("planetes-types", "planètes rocheuses ou géantes", "tri", "Ranger chaque planète : rocheuse ou géante"),
            N("terre-soleil", "la Terre, le Soleil et la Lune", "choix", "Choisir la bonne réponse à chaque question"),
        ),
        // Marché
        "marche:0" to six(
            N("montants", "ranger des montants", "ordre", "Ramasser les bourses du plus petit au plus grand montant"),
            N("sommes", "additionner des prix", "tri", "Additionner les prix et ranger chaque panier"),
            N("monnaie", "rendre la monnaie", "choix", "Dire combien d'argent on rend"),
        ),
        "marche:1" to listOf(
            N("pourcentages", "pourcentages", "ordre", "Ramasser les bourses du plus petit au plus grand montant"),
            N("benefice", "bénéfice ou perte", "tri", "Ranger chaque cagette : bénéfice ou perte"),
            N("calculs-marche", "calculs du marché", "choix", "Répondre à la question de chaque ticket"),
            N("benefice-calcul", "calcul d'un bénéfice", "ordre", "Ramasser les bourses du plus petit au plus grand bénéfice"),
            N("reinvestir", "réinvestir ou épargner", "tri", "Ranger chaque idée : réinvestir ou épargner"),
            N("calculs-marche", "calculs du marché", "choix", "Répondre à la question de chaque ticket"),
        ),
    )

    /** Les trois quêtes reprises deux fois : six quêtes par niveau. */
    private fun six(a: N, b: N, c: N) = listOf(a, b, c, a, b, c)

    /** Libellés des formes des îles ; les autres formes prennent le libellé de Raisonner. */
    private val FORM_LABELS = mapOf(
        "choix" to "Choisir la bonne réponse",
        "pourquoi" to "Dire pourquoi",
        "tri" to "Ranger au bon endroit",
        "ordre" to "Remettre dans l'ordre",
        "calcul" to "Régler les compteurs",
    )

    /**
     * Any form not in FORM_LABELS falls back to Raisonner.label.
     */
    fun label(form: String): String = FORM_LABELS[form] ?: Raisonner.label(form)

    /**
     * Returns null for an unknown isle or for a quest outside 0..5.
     */
    fun entry(isle: String, hard: Boolean, quest: Int): N? =
        TABLE["$isle:${if (hard) 1 else 0}"]?.getOrNull(quest)

    /** Clé de suivi de la notion d'une île : « ile-<île>-<id> ». */
    fun notion(isle: String, n: N) = "ile-${isle}-${n.id}"

    fun notionOf(isle: String, hard: Boolean, quest: Int): String? =
        entry(isle, hard, quest)?.let { notion(isle, it) }

    /**
     * Takes the text after the prefix up to the next '-', so "ile-sciences-cycle-vie" gives
     * "sciences". This holds only while isle keys contain no '-', which is true of every key in
     * TABLE.
     */
    fun isle(notion: String) = notion.removePrefix("ile-").substringBefore('-')
    fun isIsle(notion: String) = notion.startsWith("ile-")

    // ---- Les notions des îles, avec le nom de leur île ----

    private val ISLE_NAMES = mapOf(
        "port" to "Port des mots", "nombres" to "Île des nombres", "sciences" to "Serre des sciences",
        "musee" to "Île du musée", "langues" to "Phare des langues", "enigmes" to "Grotte des énigmes",
        "arts" to "Jardin des arts", "espace" to "Observatoire", "marche" to "Marché",
    )

    /** Les notions d'un niveau, chacune une seule fois, avec « île : notion » pour libellé. */
    fun notions(hard: Boolean): List<Pair<String, String>> =
        TABLE.filterKeys { it.endsWith(if (hard) ":1" else ":0") }
            .flatMap { (key, list) -> list.map { n ->
                notion(key.substringBefore(':'), n) to
                    "${ISLE_NAMES.getValue(key.substringBefore(':'))} : ${n.name}" } }
            .distinctBy { it.first }

    /**
     * Searches both levels in map order and returns the first match. An unknown notion comes back
     * unchanged as its own name.
     */
    fun nameOf(notion: String): String =
        TABLE.firstNotNullOfOrNull { (key, list) ->
            list.firstOrNull { notion(key.substringBefore(':'), it) == notion }?.name } ?: notion

    /** Nombre de formes distinctes (entre 1 et 2) sous lesquelles la notion est travaillée
     *  au niveau de l'enfant. */
    fun needed(kid: Kid, notion: String): Int {
        val s = isle(notion)
        // The level follows kid.young: a child who is not young is checked against the hard level.
        val list = TABLE["$s:${if (!kid.young) 1 else 0}"] ?: emptyList()
        // Counts the distinct forms for the notion, clamped to 1..2. Example:
        // "ile-musee-avant-maintenant" at level 0 appears as "tri" and "choix", giving 2. A notion
        // absent from the level gives 0, which is raised to 1.
        return minOf(2, maxOf(1, list.filter { notion(s, it) == notion }.map { it.form }.toSet().size))
    }

    /** Enregistre un essai sur la notion d'une quête. */
    fun record(store: Store, kid: Kid, hard: Boolean,
               isle: String, quest: Int, form: String, ok: Boolean) {
        // A quest with no mission records nothing.
        val notion = notionOf(isle, hard, quest) ?: return
        // Notion encore sans suivi mais quête déjà finie : la marquer réussie d'avance.
        if (!Raisonner.track(kid, store, notion).exists &&
            finishedBefore(store, kid, hard, isle, notion))
            // This check runs before the current attempt is recorded. A quest finished before
            // tracking began therefore counts as an earlier success under the form key "avant145".
            store.noteForm(kid, Raisonner.topic(notion), "avant145", true)
        Raisonner.record(kid, store, notion, form, ok)
    }

    /** Enregistre la réponse à une question « pourquoi » sur la notion. */
    fun recordWhy(store: Store, kid: Kid, notion: String, ok: Boolean) {
        // Writes straight to the store under the form "pourquoi", without going through
        // Raisonner.record.
        store.noteForm(kid, Raisonner.topic(notion), "pourquoi", ok)
    }

    /** Vrai si une quête de cette notion est déjà passée, ou si l'île (ou sa première moitié
     *  pour les trois premières quêtes) est finie. */
    private fun finishedBefore(
        store: Store, kid: Kid, hard: Boolean, isle: String, notion: String,
    ): Boolean {
        // This is the isle's current quest index. Any earlier quest with the same notion counts as
        // already passed.
        val quest = IsleProgress.parse(store.isleState(kid, isle)).quest
        return (0 until 6).any { q ->
            notionOf(isle, hard, q) == notion &&
                (q < quest || store.isleAllDone(kid, isle) || (q < 3 && store.isleDone(kid, isle)))
        }
    }

    /** Pour une quête « choix » ou « calcul » : une question sur la consigne elle-même,
     *  avec deux autres consignes de l'île pour leurres. */
    fun ask(isle: String, hard: Boolean, quest: Int): Raisonner.Ask? {
        val n = entry(isle, hard, quest) ?: return null
        // Only "choix" and "calcul" quests get this question; "tri" and "ordre" return null.
        if (n.form != "choix" && n.form != "calcul") return null
        // Decoys come from the same isle and level. The quest's own task is removed and duplicates
        // collapse, so the repeated half of a six() list counts once. Example: "port:0" quest 1
        // leaves the sorting task and the word-order task.
        val others = TABLE.getValue("$isle:${if (hard) 1 else 0}").map { it.task }
            .filterNot { it == n.task }.distinct()
        // A level built by six() has three distinct tasks, so exactly two decoys remain. With
        // fewer than two, no question is asked.
        if (others.size < 2) return null
        // The seed depends only on isle, quest and level, so a given quest always shows the same
        // options in the same order. Repeated quests such as 1 and 4 get different seeds, so their
        // orders can differ. String.hashCode is fixed by the JVM contract, and Int overflow just
        // wraps, so the seed stays deterministic.
        val seed = (isle.hashCode() * 31 + quest) * 31 + if (hard) 1 else 0
        // Two decoys are drawn first, then all three options are shuffled again with a second seed
        // so the right task is not always last.
        val options = (others.shuffled(Random(seed)).take(2) + n.task).shuffled(Random(seed + 7))
        // The quest's own task was filtered out of the decoys, so it appears exactly once and the
        // index is never -1.
        val right = options.indexOf(n.task)
        val hint = if (n.form == "calcul") ASK_HINT_CALCUL else ASK_HINT_CHOIX
        return Raisonner.Ask(
            "Qu'est-ce qu'on te demande ?", options, right, hint,
            "On te demande de ${n.task.replaceFirstChar { it.lowercase() }}.")
    }

    private const val ASK_HINT_CHOIX =
        "Lis la consigne : que dois-tu faire ? Répondre, ranger ou remettre dans l'ordre ?"
    private const val ASK_HINT_CALCUL =
        "Regarde les compteurs : que dois-tu faire avec eux ?"
}
