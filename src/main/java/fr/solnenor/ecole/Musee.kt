/*
 * Holds the museum isle's content for two levels, picked by the hard flag. The easier level orders
 * tiles, carries objects to two showcases and answers picture questions; the harder one carries
 * periods or events to three timeline pieces and answers bust and dated-sheet questions. kind
 * picks which activity a quest index gets, and quests and shortGoal give its texts. The material
 * then comes from steps, from pieces with dests and destLabel, or from choices. Rounds 0 and 1
 * reuse the same ids and destinations with different content, so a destination's meaning must be
 * read from destLabel for the same round.
 */
package fr.solnenor.ecole

/**
 * The museum isle, kept by Lucie: then/now, ordering and pictures for CE1,
 * the timeline, its periods and dated sheets for CM2.
 */
object Musee {
    /**
     * The same showcase strings are written out literally in destLabel, dests and every Piece, so
     * renaming an id means editing all of those places, not just this constant.
     */
    const val CASE_NOW = "vitrine-aujourdhui"
    const val CASE_OLD = "vitrine-autrefois"
    const val ID = "musee"
    const val KEEPER = "Lucie"
    private const val OLD_NEW_Q = "Regarde bien cette image. Est-elle ancienne ou récente ?"
    private const val SHEET_Q = "Une ligne de cette fiche a une erreur de date. Touche-la."
    const val STARS = 5

    /**
     * Object types that forLevel shows only on the easier level; a Piece's image value (for
     * example "lampe_huile") must be listed here to appear there.
     */
    private val CE1_TYPES = setOf("portrait", "calendrier", "lampe_huile", "ampoule",
        "plume", "telephone", "vitrine", "tableau")
    /**
     * Object types that forLevel shows only on the harder level; every harder-level Piece uses
     * "parchemin" from this set.
     */
    private val CM2_TYPES = setOf("parchemin", "frise", "buste", "cartel")
    /**
     * The order is load-bearing: the answer index of every bust choice points into this list (0
     * Antiquité, 1 Moyen Âge, 2 Temps modernes, 3 époque contemporaine). Reordering it silently
     * changes which period counts as right.
     */
    private val PERIODS = listOf("Antiquité", "Moyen Âge", "Temps modernes", "époque contemporaine")

    /**
     * The level flag is read from Port once here and then passed as the hard argument to every
     * other function of this object.
     */
    fun hard(store: Store, kid: Kid): Boolean = Port.hard(store, kid)

    /**
     * STEPS uses steps and chain, CARRY uses pieces, dests and destLabel, and CHOICE uses choices.
     */
    enum class Kind { STEPS, CARRY, CHOICE }

    /** The quest's shape: CE1 orders, carries, then chooses; CM2 carries, then chooses. */
    fun kind(hard: Boolean, quest: Int): Kind =
        if (!hard) when (IsleQuests.slot(quest)) {
            // Only the easier level can get STEPS, which matches steps returning an empty list
            // when hard is true.
            0 -> Kind.STEPS
            1 -> Kind.CARRY
            else -> Kind.CHOICE
        } else if (IsleQuests.slot(quest) == 0) Kind.CARRY else Kind.CHOICE

    /** Which museum object classes belong to this level's quests. */
    fun forLevel(type: String, hard: Boolean): Boolean = when {
        // The sets are tested in order, so a type listed in both would follow the easier-level
        // rule. For example, "frise" on the easier level gives false, while a type in neither set
        // gives true at both levels.
        type in CE1_TYPES -> !hard
        type in CM2_TYPES -> hard
        else -> true // neutral decorations
    }

    /**
     * Six quests per level, and a quest's position in this list is the quest number that choices
     * matches on. On the easier level, indices 2 and 5 are the picture quizzes. On the harder
     * level, indices 1 and 4 are busts and 2 and 5 are dated sheets; the remaining entries are
     * ordering or carrying quests.
     */
    fun quests(hard: Boolean): List<Port.Quest> =
        if (!hard) listOf(
            Port.Quest("Le fil du temps", "Bonjour, je suis Lucie, la conservatrice du musée. Mes portraits et mes pages de calendrier sont tout mélangés !",
                "Ramasse les portraits du plus jeune au plus âgé, puis les pages du calendrier, d'hier à demain.",
                "Tout est dans l'ordre du temps, merci !"),
            Port.Quest("Autrefois ou aujourd'hui", "Ces objets doivent aller dans mes vitrines.",
                "Porte chaque objet dans la bonne vitrine : ce qu'on utilisait autrefois dans la vitrine ▲, ce qu'on utilise aujourd'hui dans la vitrine ●.",
                "Mes vitrines sont prêtes !"),
            Port.Quest("Ancien ou récent", "Trois images sont arrivées au musée.",
                "Va voir les trois tableaux et dis si chaque image est ancienne ou récente.",
                "Tu sais reconnaître une image ancienne, bravo !"),
            Port.Quest("Les mois et les âges", "Mes portraits et mon calendrier sont encore mélangés !",
                "Ramasse les portraits du plus jeune au plus âgé, puis les pages du calendrier, de janvier à mars.",
                "Tout est dans l'ordre du temps, merci !"),
            Port.Quest("À quoi ça sert ?", "Je range mes vitrines autrement : selon ce que font les objets.",
                "Porte chaque objet dans la bonne vitrine : ce qui sert à s'éclairer dans la vitrine ▲, ce qui sert à écrire ou à parler dans la vitrine ●.",
                "Mes vitrines sont rangées autrement, merci !"),
            Port.Quest("Regarder les images", "Regarde encore mes trois images. Cette fois, je te pose une question sur chacune.",
                "Va voir les trois tableaux et réponds à la question de chacun.",
                "Tu regardes les images comme un vrai historien, bravo !"))
        else listOf(
            Port.Quest("La frise du temps", "Bonjour, je suis Lucie, la conservatrice. Ma frise du temps a perdu ses étiquettes.",
                "Porte chaque période au bon morceau de la frise, d'après ses dates.",
                "La frise est complète, merci !"),
            Port.Quest("Les personnages", "Trois bustes viennent d'arriver. Il faut les ranger dans la bonne salle.",
                "Va voir les trois bustes et choisis la période où chaque personnage a vécu.",
                "Chaque personnage est dans sa salle !"),
            Port.Quest("Les fiches du musée", "Mon assistant a fait une erreur de date sur chacune de mes fiches.",
                "Lis les trois fiches et touche la ligne qui est fausse.",
                "Mes fiches sont justes maintenant !"),
            Port.Quest("Les grands événements", "Trois événements célèbres ont perdu leur place sur ma frise.",
                "Porte chaque événement au bon morceau de la frise, d'après sa date.",
                "Chaque événement est à sa place, merci !"),
            Port.Quest("D'autres personnages", "Trois nouveaux bustes viennent d'arriver.",
                "Va voir les trois bustes et choisis la période où chaque personnage a vécu.",
                "Chaque personnage est dans sa salle !"),
            Port.Quest("Les nouvelles fiches", "Mon assistant a encore fait une erreur de date sur chaque fiche.",
                "Lis les trois fiches et touche la ligne qui est fausse.",
                "Mes fiches sont justes maintenant !"))

    /**
     * The text is picked by slot, then by round. Any round other than 0 gets the second wording,
     * which keeps it in step with the round 1 content from pieces and steps.
     */
    fun shortGoal(hard: Boolean, quest: Int): String =
        if (!hard) when (IsleQuests.slot(quest)) {
            0 -> if (IsleQuests.round(quest) == 0) "Portraits du plus jeune au plus âgé, puis hier → demain."
                 else "Portraits du plus jeune au plus âgé, puis janvier → mars."
            // The ▲ and ● marks match the ones destLabel puts on the two showcases for the same
            // round.
            1 -> if (IsleQuests.round(quest) == 0) "Autrefois ▲ vitrine  ·  Aujourd'hui ● vitrine"
                 else "S'éclairer ▲ vitrine  ·  Écrire ou parler ● vitrine"
            else -> if (IsleQuests.round(quest) == 0) "Touche un tableau : image ancienne ou récente ?"
                    else "Touche un tableau et réponds à sa question."
        } else when (IsleQuests.slot(quest)) {
            // Round 0 carries periods and round 1 carries events, as in pieces and pieces2.
            0 -> if (IsleQuests.round(quest) == 0) "Porte chaque période à ses dates sur la frise."
                 else "Porte chaque événement à sa date sur la frise."
            // Both rounds ask about busts, so a single text serves both.
            1 -> "Touche un buste : à quelle période a-t-il vécu ?"
            else -> "Touche une fiche et trouve la ligne fausse."
        }

    /** The label of a destination; in round 1 the showcases are named by use
     *  instead of by age. Anything unknown is the last piece of the timeline. */
    fun destLabel(hard: Boolean, dest: String, round: Int = 0): String = when (dest) {
        "vitrine-autrefois" -> if (round == 0) "▲ autrefois" else "▲ s'éclairer"
        "vitrine-aujourdhui" -> if (round == 0) "● aujourd'hui" else "● écrire, parler"
        "frise-1" -> "de ${Numbers.signe(-3000)} à 476"
        "frise-2" -> "de 476 à 1492"
        else -> "de 1789 à nos jours"
    }

    /**
     * The timeline pieces are listed from oldest to newest. Every Piece.dest for a level must be
     * one of these strings, or destLabel falls back to the last timeline label.
     */
    fun dests(hard: Boolean): List<String> =
        if (hard) listOf("frise-1", "frise-2", "frise-3")
        else listOf("vitrine-autrefois", "vitrine-aujourdhui")

    /**
     * dest must be one of the level's dests, and hint is the explanation text attached to that
     * object.
     */
    data class Piece(val id: String, val word: String, val image: String, val dest: String, val hint: String)

    /** The pieces to carry: objects to the showcases (CE1) or periods to the timeline (CM2). */
    fun pieces(hard: Boolean, round: Int = 0): List<Piece> = when {
        // Round 1 is checked before the level, so both levels switch content there. Any round
        // other than 0 or 1 falls back to the round 0 sets.
        round == 1 -> pieces2(hard)
        // Two objects go to each showcase, split by age: the oil lamp and the quill are old, the
        // bulb and the phone are current.
        !hard -> listOf(
            Piece("ob1", "lampe à huile", "lampe_huile", "vitrine-autrefois", "Avant l'électricité, on s'éclairait avec une lampe à huile : c'est un objet d'autrefois."),
            Piece("ob2", "ampoule", "ampoule", "vitrine-aujourdhui", "L'ampoule marche à l'électricité : on s'en sert aujourd'hui dans nos maisons."),
            Piece("ob3", "plume", "plume", "vitrine-autrefois", "Autrefois, on écrivait avec une plume qu'on trempait dans l'encre."),
            Piece("ob4", "téléphone", "telephone", "vitrine-aujourdhui", "Le téléphone portable est un objet d'aujourd'hui : quand tes grands-parents étaient petits, il n'existait pas.")
        )
        else -> listOf(
            Piece("pa1", "Moyen Âge", "parchemin", "frise-2", "Le Moyen Âge va de 476 à 1492, l'année où Christophe Colomb atteint l'Amérique."),
            Piece("pa2", "époque contemporaine", "parchemin", "frise-3", "L'époque contemporaine commence en 1789, avec la Révolution française, et dure jusqu'à nos jours."),
            Piece("pa3", "Antiquité", "parchemin", "frise-1", "L'Antiquité commence avec l'écriture, vers ${Numbers.signe(-3000)}, et finit en 476, à la chute de l'Empire romain d'Occident.")
        )
    }

    /** Round 1: CE1 sorts the same objects by use (light ▲, writing or speaking ●);
     *  CM2 places events on the timeline. */
    private fun pieces2(hard: Boolean): List<Piece> = if (!hard) listOf(
        Piece("ob1", "lampe à huile", "lampe_huile", "vitrine-autrefois", "La lampe à huile donnait de la lumière : elle sert à s'éclairer."),
        Piece("ob2", "ampoule", "ampoule", "vitrine-autrefois", "L'ampoule s'allume pour éclairer la maison : elle sert à s'éclairer."),
        Piece("ob3", "plume", "plume", "vitrine-aujourdhui", "Avec une plume trempée dans l'encre, on écrivait : elle sert à écrire."),
        Piece("ob4", "téléphone", "telephone", "vitrine-aujourdhui", "Le téléphone sert à parler avec quelqu'un qui est loin.")
    ) else listOf(
        Piece("pa1", "conquête de la Gaule", "parchemin", "frise-1", "Jules César conquiert la Gaule de 58 à 50 avant J.-C. : c'est avant 476, pendant l'Antiquité."),
        Piece("pa2", "premier pas sur la Lune", "parchemin", "frise-3", "Le premier pas d'un homme sur la Lune date de 1969 : c'est après 1789, à l'époque contemporaine."),
        Piece("pa3", "début de Notre-Dame", "parchemin", "frise-2", "La construction de Notre-Dame de Paris commence en 1163 : c'est entre 476 et 1492, au Moyen Âge.")
    )

    /**
     * order is the zero-based place the tile must end up in; id is what chain looks up.
     */
    data class Step(val id: String, val word: String, val order: Int)

    /**
     * CE1's ordering tiles: ages first, then calendar pages (round 0: hier →
     * demain, round 1: janvier → mars). [Step.order] is the expected position.
     * CM2 has none.
     */
    fun steps(hard: Boolean, round: Int = 0): List<Step> = when {
        // The harder level has no ordering quest, so chain also always returns an empty string
        // there.
        hard -> emptyList()
        // The orders are unique and run from 0 to 5, and the list is deliberately given out of
        // order. Sorted for round 1 it reads écolier, adolescent, grand-père, janvier, février,
        // mars.
        round == 1 -> listOf(
            Step("ti1", "adolescent", 1), Step("ti2", "grand-père", 2),
            Step("ti3", "écolier", 0), Step("ti4", "mars", 5),
            Step("ti5", "janvier", 3), Step("ti6", "février", 4))
        else -> listOf(
            Step("ti1", "enfant", 1), Step("ti2", "adulte", 2),
            Step("ti3", "bébé", 0), Step("ti4", "demain", 5),
            Step("ti5", "hier", 3), Step("ti6", "aujourd'hui", 4))
    }

    /** The cue telling where the calendar part of the order starts. */
    fun calendarStart(round: Int): String =
        if (round == 0) "Commence par le jour qui est déjà passé."
        else "Commence par le premier mois de l'année."

    /**
     * Rebuilds the step list for each id and keeps the ids' own order, dropping any id not found.
     * For example, ["ti3", "ti1", "zz"] in round 0 gives "bébé → enfant".
     */
    fun chain(hard: Boolean, ids: List<String>, round: Int = 0): String =
        ids.mapNotNull { id -> steps(hard, round).find { it.id == id }?.word }.joinToString(" → ")

    /**
     * The multiple-choice rounds: pictures for CE1, busts and dated sheets for
     * CM2. Levels and quests without a quiz get an empty list.
     */
    fun choices(hard: Boolean, quest: Int): List<Serre.Choice> = when {
        // Easier-level quest 5 reuses the three pictures and ids of quest 2, but asks a different
        // three-option question about each one.
        !hard && quest == 5 -> listOf(
            Serre.Choice("ta1", "Tableau 1", "Comment se déplace-t-on dans cette rue ?", listOf("en calèche", "en voiture", "en trottinette"), 0, "On voit une calèche tirée par un cheval. Il n'y a ni voiture ni trottinette.", picture = "photo_rue", hint = "Regarde bien la rue : qu'est-ce qui transporte les gens ? Cherche un animal et compte les roues."),
            Serre.Choice("ta2", "Tableau 2", "Sur cette image, qu'est-ce qui n'existait pas il y a cent ans ?", listOf("le canapé", "la tablette", "le tapis"), 1, "Les premières tablettes tactiles datent d'il y a une trentaine d'années. Les canapés et les tapis existaient bien avant.", picture = "photo_tablette", hint = "Pense à ce que tes grands-parents n'avaient pas quand ils étaient petits."),
            Serre.Choice("ta3", "Tableau 3", "Dans cette classe d'autrefois, avec quoi chauffe-t-on la salle ?", listOf("un radiateur", "un poêle à bois", "une cheminée"), 1, "Regarde à droite : un poêle à bois, avec son tuyau qui monte au plafond.", picture = "photo_classe", hint = "Regarde à droite dans la classe : qu'est-ce qui sert à chauffer, avec un tuyau qui monte ?"))
        // Harder-level quest 4 reuses the ids bu1 to bu3 of quest 1 with other figures. Only some
        // choices carry a why, and its index marks the right reason in the same way.
        hard && quest == 4 -> listOf(
            Serre.Choice("bu1", "Charlemagne", "Il a été couronné empereur à Rome, en l'an 800. À quelle période a-t-il vécu ?", PERIODS, 1, "800 est entre 476 et 1492 : Charlemagne a vécu au Moyen Âge.", why = IslesForms.Why(listOf("On compare la date avec les dates de début et de fin des périodes.", "On regarde seulement le premier chiffre de la date.", "On regarde le nom de l'empereur."), 0), hint = "Compare 800 avec les dates où commencent et finissent les périodes : 476, 1492 et 1789."),
            Serre.Choice("bu2", "Louis XIV", "Ce roi de France a régné de 1643 à 1715. À quelle période a-t-il vécu ?", PERIODS, 2, "De 1643 à 1715, c'est entre 1492 et 1789 : Louis XIV a vécu pendant les Temps modernes.", hint = "Compare les années de son règne avec 1492 et 1789."),
            Serre.Choice("bu3", "Victor Hugo", "Cet écrivain a publié Les Misérables en 1862. À quelle période a-t-il vécu ?", PERIODS, 3, "1862 est après 1789 : Victor Hugo a vécu à l'époque contemporaine.", hint = "Compare 1862 avec 1789 : est-ce avant ou après ?"),
        )
        // The wrong line sits at different positions on different sheets (2, 2, 1 here), so the
        // answer index must follow the line order as written.
        hard && quest == 5 -> listOf(
            Serre.Choice("fi1", "Fiche 1", SHEET_Q, listOf("Objet : pyramide de Khéops", "Date : vers 2560 avant J.-C.", "Période : Moyen Âge"), 2, "Vers 2560 avant J.-C., c'est bien avant 476 : la pyramide de Khéops date de l'Antiquité. La période est fausse.", hint = "La pyramide de Khéops est très ancienne. Quelle ligne ne va pas avec les deux autres ?"),
            Serre.Choice("fi2", "Fiche 2", SHEET_Q, listOf("Objet : tour Eiffel", "Date : 1889", "Siècle : XVIIIe siècle"), 2, "1889 est dans le XIXe siècle, qui va de 1801 à 1900. Le siècle est faux.", why = IslesForms.Why(listOf("Le XIXe siècle va de 1801 à 1900.", "Le XIXe siècle va de 1901 à 2000.", "1889 commence par 18, donc c'est le XVIIIe siècle."), 0), hint = "Un siècle dure cent ans. Dans quel siècle tombe 1889 ?"),
            Serre.Choice("fi3", "Fiche 3", SHEET_Q, listOf("Événement : prise de la Bastille", "Date : 14 juillet 1889", "Période : époque contemporaine"), 1, "La Bastille a été prise le 14 juillet 1789, au début de la Révolution française. La date est fausse.", hint = "Cherche l'année de la Révolution française, puis compare avec la date de la fiche."),
        )
        // Two options only, so the answer index is 0 for an old image and 1 for a recent one.
        !hard && quest == 2 -> listOf(
            Serre.Choice("ta1", "Tableau 1", OLD_NEW_Q, listOf("ancienne", "récente"), 0, "Photo en noir et blanc, calèche tirée par un cheval, aucune voiture : c'est une image ancienne.", picture = "photo_rue", hint = "Regarde les couleurs de la photo et ce qui roule dans la rue."),
            Serre.Choice("ta2", "Tableau 2", OLD_NEW_Q, listOf("ancienne", "récente"), 1, "Des couleurs vives, une tablette, une télévision plate au mur : c'est une image récente.", picture = "photo_tablette", hint = "Regarde les couleurs et les objets : y en a-t-il que tu vois encore aujourd'hui ?"),
            Serre.Choice("ta3", "Tableau 3", OLD_NEW_Q, listOf("ancienne", "récente"), 0, "Photo jaunie, encriers sur les tables, poêle à bois : c'est une école d'autrefois, l'image est ancienne.", picture = "photo_classe", hint = "Regarde l'état de la photo et ce qu'il y a sur les tables."),
        )
        // The answers cover the periods 0, 1 and 3. Vercingétorix, dated 52 before J.-C., lands in
        // Antiquité because the date is before 476.
        hard && quest == 1 -> listOf(
            Serre.Choice("bu1", "Vercingétorix", "Ce chef gaulois a combattu Jules César à Alésia, en 52 avant J.-C. À quelle période a-t-il vécu ?", PERIODS, 0, "52 avant J.-C., c'est bien avant 476 : Vercingétorix a vécu pendant l'Antiquité.", hint = "« Avant J.-C. » veut dire avant la naissance de Jésus. Compare 52 avant J.-C. avec 476."),
            Serre.Choice("bu2", "Jeanne d'Arc", "Elle a mené l'armée du roi de France à Orléans, en 1429. À quelle période a-t-elle vécu ?", PERIODS, 1, "1429 est entre 476 et 1492 : Jeanne d'Arc a vécu au Moyen Âge.", why = IslesForms.Why(listOf("1429 est entre 476 et 1492.", "1429 est après 1789.", "1429 est avant 476."), 0), hint = "Compare 1429 avec 476 et 1492."),
            Serre.Choice("bu3", "Marie Curie", "Elle a reçu le prix Nobel de chimie en 1911. À quelle période a-t-elle vécu ?", PERIODS, 3, "1911 est après 1789 : Marie Curie a vécu à l'époque contemporaine.", hint = "Compare 1911 avec 1789."),
        )
        // On fi1 the false line comes first, index 0. On fi3 the why index is 1, because the
        // correct reason is the second sentence of its list.
        hard && quest == 2 -> listOf(
            Serre.Choice("fi1", "Fiche 1", SHEET_Q, listOf("Date : vers 1850", "Objet : amphore romaine", "Période : Antiquité"), 0, "Une amphore romaine date de l'Antiquité, donc d'avant 476. 1850, c'est l'époque contemporaine : la date est fausse.", hint = "Les Romains vivaient il y a très longtemps. Quelle ligne ne colle pas avec une amphore romaine ?"),
            Serre.Choice("fi2", "Fiche 2", SHEET_Q, listOf("Objet : château fort", "Date : vers 1200", "Période : époque contemporaine"), 2, "1200 est entre 476 et 1492 : c'est le Moyen Âge, le temps des châteaux forts. La période est fausse.", hint = "Les châteaux forts, c'est du temps des chevaliers. Compare 1200 avec 476, 1492 et 1789."),
            Serre.Choice("fi3", "Fiche 3", SHEET_Q, listOf("Date : 1850", "Siècle : XVIIIe siècle", "Objet : locomotive à vapeur"), 1, "1850 commence par 18, mais c'est le XIXe siècle, qui va de 1801 à 1900. Le siècle est faux.", why = IslesForms.Why(listOf("Le XVIIIe siècle va de 1801 à 1900.", "Le XIXe siècle va de 1801 à 1900.", "Le XIXe siècle va de 1901 à 2000."), 1), hint = "Pour trouver le siècle, regarde les deux premiers chiffres de 1850, puis ajoute un."),
        )
        else -> emptyList()
    }

    /** The trophy the museum gives, the same at both levels. */
    fun trophy(hard: Boolean): String = "un sablier doré"
}
