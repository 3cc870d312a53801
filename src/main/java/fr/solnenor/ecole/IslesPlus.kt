/*
 * Holds the fixed content for five islands and answers lookups about it. SPECS describes each
 * island: its keeper, its trophy and the place it comes after. IDS, spec and isPlus resolve an id
 * against that table. quests picks one of ten private quest lists from an island id and a level
 * flag, and levelObjects and questObjects flatten those quests into sets of object ids. Every
 * value is built once when the object first loads and is never reassigned, so the functions can be
 * called in any order and always return the same content.
 */
package fr.solnenor.ecole

/**
 * As a Kotlin object this has one instance, and its vals initialize in source order on first
 * access. That order is why SPECS must stay above IDS, which reads it. The private quest lists sit
 * below the functions, but nothing in the initializers reads them; only quests does. Collections
 * are exposed through read-only interfaces, and every Spec and Quest is a data class with val
 * fields. The shown code never reassigns or edits them after load, so repeated calls see identical
 * content.
 */
object IslesPlus {
    // Les îles en plus : pour chacune, son gardien, son trophée et ses
    // quêtes, en deux niveaux (CE1 et CM2).

    data class Spec(
        val id: String,
        val keeper: String,
        val role: String,
        val name: String,
        val after: String,
        val afterName: String,
        val trophy: String,
        val trophyType: String,
        val keeperType: String,
        val buildingType: String,
        val trophyLine: String,
    ) {
        /**
         * This getter has no backing field, so every Spec answers 5 whatever its constructor
         * arguments. Because it is declared in the class body rather than in the constructor, it
         * takes no part in equals, hashCode, toString, copy or the componentN functions. It
         * repeats the value of the object-level STARS constant, but the two are separate literals.
         * Editing one leaves the other at 5, so a change to the star count has to be made in both
         * places to keep them equal.
         */
        val stars get() = 5
        /**
         * This is rebuilt by string templating on every read, so it reflects the keeper and role
         * of the current instance, including one produced by copy. The role strings in SPECS
         * already begin with their French article (la, le, l'), so the result reads as a name, a
         * comma and a noun phrase; the ARTS entry gives its keeper followed by ", la peintre". No
         * article, capital letter or final stop is added here, so a role written without an
         * article appears without one. Like stars, it is outside data-class equality.
         */
        val keeperTitle get() = "$keeper, $role"
    }

    /**
     * Island ids are plain strings matched with == and are case-sensitive. SPECS uses these
     * constants as the id of each entry, and quests matches the same constants in its when, so
     * those two uses stay in step automatically. Only literal copies of the text can drift. The
     * ENIGMES entry writes "langues" out by hand as its after value, so changing the text here
     * without that literal leaves ENIGMES following an id that IDS no longer holds. As a const val
     * the string is inlined at compile time wherever it is used.
     */
    const val LANGUES = "langues"
    /**
     * No branch of quests names ARTS; its two lists sit in the else branch. quests(ARTS, …)
     * therefore works, but so does any string the earlier branches miss. An id outside IDS, such
     * as "musee", or a capitalised "Arts" also gets the arts quests, not an error. Callers that
     * must reject unknown ids should test isPlus before calling quests. In SPECS, ARTS is the id
     * of the third entry, and that entry's after is ENIGMES.
     */
    const val ARTS = "arts"
    /**
     * ENIGMES appears twice in SPECS: as the id of the riddles entry and as the after value of the
     * arts entry. The arts entry refers to it through this constant rather than a literal, so
     * renaming the text keeps that link intact. The riddles entry itself follows "langues", so
     * languages, riddles and arts form a three-step chain. ESPACE and MARCHE instead each follow
     * an id outside the five. The ENIGMES branch in quests precedes the else, so a matching id
     * always gets the riddle lists and never reaches the arts lists.
     */
    const val ENIGMES = "enigmes"
    /**
     * The space entry in SPECS follows "port", which is not one of the five ids. So isPlus("port")
     * is false and spec("port") throws, even though the value appears in the table as a
     * predecessor. Its afterName, "le port des mots", is the only readable description of that id
     * held here. In quests, ESPACE has the last explicit branch, just before the else. An id
     * differing only in case, such as "Espace", misses it and receives the arts lists.
     */
    const val ESPACE = "espace"
    /**
     * The market entry follows "nombres", another id outside the five, whose readable name is
     * "l'île des nombres". In SPECS, every trophyType ends in "_or", here "balance_or". keeperType
     * and buildingType are bare keys, here "marchand" and "halle". Its branch in quests sits
     * between ENIGMES and ESPACE. The order of the explicit branches does not change any result,
     * because each arm is an equality test against a distinct constant and the first match wins.
     */
    const val MARCHE = "marche"
    /**
     * This compile-time Int equals the value every Spec returns from stars. Being const, it can
     * appear in annotations, in other const declarations and as a when branch condition, which the
     * stars getter cannot. It is public, so code outside the object can read the count without
     * first choosing a Spec. Nothing here ties it to the getter: both are literal 5s, and changing
     * one without the other would make them disagree.
     */
    const val STARS = 5

    /**
     * The list order sets the order of IDS and the search order of spec and isPlus: langues,
     * enigmes, arts, espace, marche. This differs from the order of the constants above. Each
     * entry passes id, keeper, role and name by position and names the rest. after holds another
     * place's id and afterName its readable phrase; for example, ENIGMES pairs "langues" with "le
     * phare des langues". trophy and trophyLine are full French phrases, while the three Type
     * fields are short keys. Ids must stay unique, because spec returns only the first match.
     */
    val SPECS = listOf(
        Spec(LANGUES, "Nora", "la gardienne du phare", "Le phare des langues",
            after = "musee", afterName = "l'île du musée",
            trophy = "une boussole dorée", trophyType = "boussole_or",
            keeperType = "gardienne_phare", buildingType = "phare",
            trophyLine = "La boussole dorée du phare des langues"),
        Spec(ENIGMES, "Basile", "le gardien de la grotte", "La grotte des énigmes",
            after = "langues", afterName = "le phare des langues",
            trophy = "un cristal doré", trophyType = "cristal_or",
            keeperType = "gardien_grotte", buildingType = "grotte",
            trophyLine = "Le cristal doré de la grotte des énigmes"),
        Spec(ARTS, "Mila", "la peintre", "Le jardin des arts",
            after = ENIGMES, afterName = "la grotte des énigmes",
            trophy = "une palette dorée", trophyType = "palette_or",
            keeperType = "peintre", buildingType = "atelier",
            trophyLine = "La palette dorée du jardin des arts"),
        Spec(ESPACE, "Ana", "l'astronome", "L'observatoire de l'espace",
            after = "port", afterName = "le port des mots",
            trophy = "une lunette dorée", trophyType = "lunette_or",
            keeperType = "astronome", buildingType = "observatoire",
            trophyLine = "La lunette dorée de l'observatoire de l'espace"),
        Spec(MARCHE, "Lino", "le marchand", "Le marché",
            after = "nombres", afterName = "l'île des nombres",
            trophy = "une balance dorée", trophyType = "balance_or",
            keeperType = "marchand", buildingType = "halle",
            trophyLine = "La balance dorée du marché"),
    )

    /**
     * This is built once, eagerly, when the object loads, by mapping SPECS in order. It therefore
     * reads ["langues", "enigmes", "arts", "espace", "marche"] and does not follow the order of
     * the constants above. Object properties initialize top to bottom. If this line moved above
     * SPECS, map would run on a list not yet assigned and loading the object would throw. IDS is a
     * List, so the check in isPlus is a linear scan, which costs little for five short strings. A
     * duplicated id in SPECS would appear here twice.
     */
    val IDS = SPECS.map { it.id }

    /**
     * Scans SPECS from the start and returns the first entry whose id equals the argument exactly,
     * case-sensitively. It hands back the shared instance held in SPECS. Kotlin's first throws
     * NoSuchElementException when nothing matches, so spec("musee"), spec("nombres") or
     * spec("Arts") fail at runtime rather than returning null. Callers unsure of an id can call
     * isPlus first: it checks IDS, which is built from the same list, so a true answer means this
     * lookup finds an entry. With duplicate ids, only the earliest entry could ever be returned.
     */
    fun spec(id: String) = SPECS.first { it.id == id }

    /**
     * Takes a nullable id so callers can pass an optional value straight in: null short-circuits
     * the && to false before IDS is read. Otherwise it checks membership in IDS by string
     * equality. isPlus("enigmes") is true. isPlus("Enigmes") is false, because case counts.
     * isPlus("port") is false even though "port" is the ESPACE entry's after value. Unlike spec it
     * never throws, which makes it the guard to call first. There is no contract, so the caller's
     * variable stays String? after a true result.
     */
    fun isPlus(id: String?) = id != null && id in IDS

    // Les quêtes d'une île : niveau CM2 si hard, sinon CE1.
    fun quests(id: String, hard: Boolean): List<Quest> = when (id) {
        // Each island maps to two lists of six quests, and all ten lists share one shape: STEPS,
        // CARRY, CHOICE, then STEPS, CARRY, CHOICE again. The second half reuses the first half's
        // item ids. For languages, CE1 counts one to five and then six to ten in English and sorts
        // animal and colour cards; CM2 orders weekdays and months and sorts family and school
        // words. The lists are built once, so every call with the same arguments returns the
        // identical instance, and calling again with the other flag returns the other level's
        // list.
        LANGUES -> if (hard) languesCm2 else languesCe1
        // The riddle lists. In CE1, the step quests count by 2 (2 to 10) and by 5 (5 to 25), and
        // the carry quests sort even and odd numbers between "panier-pair" and "panier-impair". In
        // CM2, the step quests order a doubling sequence and a tripling sequence, and the carry
        // quests sort multiples of 3 and of 5. Step labels are strings, so their order comes only
        // from each Step's index. In the 5-by-5 quest, "15" carries 2 because 5 and 10 come first.
        ENIGMES -> if (hard) enigmesCm2 else enigmesCe1
        // The market lists. In CE1, purses are ordered by amount, and two-price baskets are sorted
        // around a threshold of 10 € in the first carry quest and 20 € in the second. A sum equal
        // to the threshold counts as "or more": 9 + 11 = 20 goes to "etal-plus", while 15 + 3 = 18
        // goes to "etal-moins". The CE1 change tickets subtract the price from the payment: 10 − 7
        // = 3 gives option index 2. In CM2, the quests turn to percentages, profit and loss.
        MARCHE -> if (hard) marcheCm2 else marcheCe1
        // The space lists. In CE1, planets are ordered from the Sun, and cards are sorted first
        // into stars and planets, then into Sun and Moon topics. In CM2, Moon phases are ordered,
        // rocky and giant planets are sorted, and the quizzes cover seasons and the Moon. The else
        // below catches ARTS and every other string. A new island id therefore needs its own
        // branch here, or quests will quietly hand it the arts lists instead of failing.
        ESPACE -> if (hard) espaceCm2 else espaceCe1
        else -> if (hard) artsCm2 else artsCe1
    }

    // Les identifiants d'objets de toutes les quêtes du niveau.
    fun levelObjects(id: String, hard: Boolean): Set<String> =
        quests(id, hard).flatMap { it.objectIds }.toSet()

    /**
     * Joins both levels with Set.plus, which keeps a single copy of any id found in both. For
     * LANGUES, the six CE1 quests list 28 raw ids: la1–la5 twice, lb1–lb4 twice with the two chest
     * keys each time, and lc1–lc3 twice. levelObjects collapses those to 14, and the CM2 level
     * also gives 14 (lm, ln, lo ids plus "coffre-famille" and "coffre-ecole"). No id is shared
     * between the levels, so the union holds 28. The whole chain runs again on every call.
     */
    fun questObjects(id: String): Set<String> =
        levelObjects(id, false) + levelObjects(id, true)

    /**
     * One quest of an island level. kind decides which optional collection carries the content.
     * STEPS quests fill steps; CARRY quests fill pieces and dests; CHOICE quests fill choices. The
     * others keep their empty defaults. to is the destination phrase used for carrying and
     * defaults to "le bon coffre". The arts and market carry quests override it with "la bonne
     * estrade", "le bon chevalet" or "le bon étal". goal and start are short instruction lines. As
     * a data class, two quests with equal fields compare equal.
     */
    data class Quest(
        val q: Port.Quest,
        val kind: Musee.Kind,
        val goal: String,
        val start: String,
        val steps: List<Musee.Step> = emptyList(),
        val pieces: List<Musee.Piece> = emptyList(),
        val dests: Map<String, String> = emptyMap(),
        val choices: List<Serre.Choice> = emptyList(),
        val to: String = "le bon coffre",
    ) {
        // Counts the items this quest's kind requires, reading only the matching collection. The
        // CE1 rainbow quest has seven steps, so it needs 7. Every carry quest here needs 4, and
        // every choice quest needs 3. The when is used as an expression without an else, so it
        // must cover every Musee.Kind value. A new kind would stop this from compiling until a
        // branch is added here.
        val needed get() = when (kind) {
            // For a STEPS quest, the count is the list length: 5 for most quests and 7 for the two
            // CE1 arts quests, the rainbow and the musical scale. In this data, each Step's third
            // argument runs from 0 to size − 1 with no gaps and no repeats, so the count also
            // equals the highest index plus one. Pieces or choices left on a STEPS quest would not
            // be counted.
            Musee.Kind.STEPS -> steps.size
            // CARRY counts pieces, never destinations: four pieces and two dests need 4. Most
            // carry quests split their pieces two and two between the keys. The CE1 arts bow quest
            // instead sends three pieces to "estrade-vent" and one to "estrade-cordes". The count
            // is 4 either way, because distribution plays no part in it.
            Musee.Kind.CARRY -> pieces.size
            // CHOICE counts the choices themselves; their options, hints and optional why
            // statements add nothing. Every choice quest here holds three choices, so it needs 3.
            // Each choice offers three options, with a zero-based answer index between 0 and 2.
            Musee.Kind.CHOICE -> choices.size
        }
        // Concatenates ids in a fixed order: step ids, piece ids, destination keys, then choice
        // ids. Destination keys are included even though nothing carries them. A carry quest with
        // four pieces and two dests therefore yields six ids, such as lb1–lb4 plus
        // "coffre-animaux" and "coffre-couleurs". The result is a List and keeps duplicates; only
        // levelObjects turns it into a Set. The order of the dests keys follows insertion because
        // every quest builds them with linkedMapOf, but the declared Map type does not itself
        // promise any order.
        val objectIds: List<String> get() = steps.map { it.id } + pieces.map { it.id } +
                dests.keys + choices.map { it.id }
    }

    /**
     * A format pattern with one %s slot. The CE1 language choices fill it with String.format, so
     * "chat" gives "Comment dit-on « chat » en anglais ?". The guillemets and the spaces inside
     * them and before the question mark belong to the pattern, so callers pass only the bare word.
     * Those format calls run while the quest lists are built at object load. A pattern with a
     * second %s would throw MissingFormatArgumentException there, not at the point where a quest
     * is shown.
     */
    private const val SAY_EN = "Comment dit-on « %s » en anglais ?"
    /**
     * The closing question for giving change, held as a private compile-time constant. Its text is
     * inlined at compile time and cannot be reached from outside this object. The CE1 market
     * tickets end with the same words, as in "Une pomme coûte 3 €. Le client donne 5 €. Combien
     * lui rends-tu ?".
     */
    private const val CHANGE = "Combien lui rends-tu ?"

    // ───────── LANGUES · La Nora et le phare des langues ───────────

    private val languesCe1 = listOf(
        Quest(
            Port.Quest("Les bouées du port",
                "Bonjour, je suis Nora, la gardienne du phare. Les marins me parlent en anglais, et mes bouées sont tout en désordre !",
                "Ramasse les bouées en comptant en anglais, de one à five.",
                "Tu sais compter en anglais !"),
            Musee.Kind.STEPS,
            goal = "Compte en anglais : one, two… jusqu'à five.",
            start = "Cherche la bouée « one », c'est le nombre 1.",
            steps = listOf(
                Musee.Step("la1", "three", 2), Musee.Step("la2", "one", 0), Musee.Step("la3", "five", 4),
                Musee.Step("la4", "two", 1), Musee.Step("la5", "four", 3),
            ),
        ),
        Quest(
            Port.Quest("Les coffres du phare",
                "Des cartes sont tombées des bateaux. Il faut les ranger dans mes deux coffres.",
                "Porte chaque carte dans le bon coffre : les animaux d'un côté, les couleurs de l'autre.",
                "Mes coffres sont rangés, merci !"),
            Musee.Kind.CARRY,
            goal = "Animaux ▲ coffre  ·  Couleurs ● coffre",
            start = "Touche une carte pour la prendre.",
            pieces = listOf(
                Musee.Piece("lb1", "cat", "carte_mot", "coffre-animaux",
                    "« cat » veut dire « chat » : c'est un animal."),
                Musee.Piece("lb2", "red", "carte_mot", "coffre-couleurs",
                    "« red » veut dire « rouge » : c'est une couleur."),
                Musee.Piece("lb3", "dog", "carte_mot", "coffre-animaux",
                    "« dog » veut dire « chien » : c'est un animal."),
                Musee.Piece("lb4", "blue", "carte_mot", "coffre-couleurs",
                    "« blue » veut dire « bleu » : c'est une couleur."),
            ),
            dests = linkedMapOf("coffre-animaux" to "▲ animaux",
                "coffre-couleurs" to "● couleurs"),
        ),
        Quest(
            Port.Quest("Les bouteilles à la mer",
                "Trois bouteilles sont arrivées au phare, avec une question dans chacune.",
                "Va voir les trois bouteilles et réponds à leur question.",
                "Tu as répondu à toutes les bouteilles !"),
            Musee.Kind.CHOICE,
            goal = "Touche une bouteille et réponds à sa question.",
            start = "Les bouteilles sont devant le phare. Allons les voir !",
            choices = listOf(
                Serre.Choice("lc1", "Bouteille 1", String.format(SAY_EN, "bonjour"),
                    listOf("Hello", "Goodbye", "Thank you"), 0,
                    "« Hello » veut dire « bonjour ». « Goodbye », c'est « au revoir ».",
                    hint = "Pense à ce qu'on dit en arrivant quelque part, en anglais."),
                Serre.Choice("lc2", "Bouteille 2", "Que veut dire « thank you » ?",
                    listOf("s'il te plaît", "au revoir", "merci"), 2,
                    "On dit « thank you » pour remercier : ça veut dire « merci ».",
                    hint = "Que dit-on quand quelqu'un nous donne quelque chose ?",
                    why = IslesForms.Why(listOf(
                        "On dit « thank you » pour dire au revoir.",
                        "On dit « thank you » pour remercier.",
                        "On dit « thank you » pour demander poliment."), 1)),
                Serre.Choice("lc3", "Bouteille 3", String.format(SAY_EN, "chat"),
                    listOf("dog", "cat", "bird"), 1,
                    "« cat », c'est le chat. « dog », c'est le chien, et « bird », l'oiseau.",
                    hint = "Pense à l'animal qui miaule. Les trois mots sont des animaux."),
            ),
        ),
        Quest(
            Port.Quest("Les bouées du large",
                "D'autres bouées sont arrivées du large. Elles portent les nombres suivants !",
                "Ramasse les bouées en comptant en anglais, de six à ten.",
                "Tu sais compter jusqu'à ten en anglais !"),
            Musee.Kind.STEPS,
            goal = "Compte en anglais : six, seven… jusqu'à ten.",
            start = "Cherche la bouée « six », c'est le nombre 6.",
            steps = listOf(
                Musee.Step("la1", "eight", 2), Musee.Step("la2", "ten", 4), Musee.Step("la3", "six", 0),
                Musee.Step("la4", "nine", 3), Musee.Step("la5", "seven", 1),
            ),
        ),
        Quest(
            Port.Quest("Les nouvelles cartes",
                "Un bateau a encore perdu des cartes. Il faut les ranger dans mes deux coffres.",
                "Porte chaque carte dans le bon coffre : les animaux d'un côté, les couleurs de l'autre.",
                "Mes coffres sont rangés, merci !"),
            Musee.Kind.CARRY,
            goal = "Animaux ▲ coffre  ·  Couleurs ● coffre",
            start = "Touche une carte pour la prendre.",
            pieces = listOf(
                Musee.Piece("lb1", "green", "carte_mot", "coffre-couleurs",
                    "« green » veut dire « vert » : c'est une couleur."),
                Musee.Piece("lb2", "bird", "carte_mot", "coffre-animaux",
                    "« bird » veut dire « oiseau » : c'est un animal."),
                Musee.Piece("lb3", "yellow", "carte_mot", "coffre-couleurs",
                    "« yellow » veut dire « jaune » : c'est une couleur."),
                Musee.Piece("lb4", "fish", "carte_mot", "coffre-animaux",
                    "« fish » veut dire « poisson » : c'est un animal."),
            ),
            dests = linkedMapOf("coffre-animaux" to "▲ animaux",
                "coffre-couleurs" to "● couleurs"),
        ),
        Quest(
            Port.Quest("D'autres bouteilles",
                "Trois nouvelles bouteilles sont arrivées au phare.",
                "Va voir les trois bouteilles et réponds à leur question.",
                "Tu as répondu à toutes les bouteilles !"),
            Musee.Kind.CHOICE,
            goal = "Touche une bouteille et réponds à sa question.",
            start = "Les bouteilles sont devant le phare. Allons les voir !",
            choices = listOf(
                Serre.Choice("lc1", "Bouteille 1", String.format(SAY_EN, "au revoir"),
                    listOf("Hello", "Goodbye", "Please"), 1,
                    "« Goodbye » veut dire « au revoir ». « Hello », c'est « bonjour ».",
                    hint = "On dit ce mot en quittant quelqu'un. Lis chaque mot à voix basse."),
                Serre.Choice("lc2", "Bouteille 2", "Que veut dire « please » ?",
                    listOf("s'il te plaît", "merci", "bonjour"), 0,
                    "On dit « please » pour demander poliment : ça veut dire « s'il te plaît ».",
                    hint = "On dit ce mot quand on demande poliment quelque chose."),
                Serre.Choice("lc3", "Bouteille 3", String.format(SAY_EN, "rouge"),
                    listOf("blue", "green", "red"), 2,
                    "« red », c'est rouge. « blue », c'est bleu, et « green », vert.",
                    hint = "Pense aux couleurs de la fraise et du feu."),
            ),
        ),
    )

    private val languesCm2 = listOf(
        Quest(
            Port.Quest("La semaine du phare",
                "Bonjour, je suis Nora, la gardienne du phare. Mon carnet de bord est écrit en anglais, et les jours sont mélangés.",
                "Ramasse les bouées des jours dans l'ordre de la semaine, de lundi à vendredi.",
                "Ma semaine est dans l'ordre, merci !"),
            Musee.Kind.STEPS,
            goal = "Les jours en anglais, de lundi à vendredi.",
            start = "Cherche « Monday », c'est lundi.",
            steps = listOf(
                Musee.Step("lm1", "Wednesday", 2), Musee.Step("lm2", "Friday", 4),
                Musee.Step("lm3", "Monday", 0), Musee.Step("lm4", "Thursday", 3),
                Musee.Step("lm5", "Tuesday", 1),
            ),
        ),
        Quest(
            Port.Quest("Les coffres du phare",
                "Des cartes sont tombées des bateaux. Il faut les ranger dans mes deux coffres.",
                "Porte chaque carte dans le bon coffre : la famille d'un côté, l'école de l'autre.",
                "Mes coffres sont rangés, merci !"),
            Musee.Kind.CARRY,
            goal = "Famille ▲ coffre  ·  École ● coffre",
            start = "Touche une carte pour la prendre.",
            pieces = listOf(
                Musee.Piece("ln1", "mother", "carte_mot", "coffre-famille",
                    "« mother » veut dire « mère » : c'est la famille."),
                Musee.Piece("ln2", "pencil", "carte_mot", "coffre-ecole",
                    "« pencil » veut dire « crayon » : c'est l'école."),
                Musee.Piece("ln3", "brother", "carte_mot", "coffre-famille",
                    "« brother » veut dire « frère » : c'est la famille."),
                Musee.Piece("ln4", "ruler", "carte_mot", "coffre-ecole",
                    "« ruler » veut dire « règle » : c'est l'école."),
            ),
            dests = linkedMapOf("coffre-famille" to "▲ famille",
                "coffre-ecole" to "● école"),
        ),
        Quest(
            Port.Quest("Les messages des marins",
                "Trois bouteilles sont arrivées au phare, avec un message en anglais.",
                "Va voir les trois bouteilles et choisis la bonne réponse.",
                "Les marins ont leur réponse, bravo !"),
            Musee.Kind.CHOICE,
            goal = "Touche une bouteille et choisis la bonne phrase.",
            start = "Les bouteilles sont devant le phare. Allons les lire !",
            choices = listOf(
                Serre.Choice("lo1", "Bouteille 1",
                    "Comment dit-on « J'ai dix ans » en anglais ?",
                    listOf("I have ten.", "I am ten.", "I is ten."), 1,
                    "Pour dire son âge, l'anglais dit « je suis » : « I am ten ».",
                    hint = "En anglais, pour dire son âge, on emploie le verbe « être ». Lequel va avec « I » ?",
                    why = IslesForms.Why(listOf(
                        "En anglais, on dit « I have » (j'ai) pour l'âge, comme en français.",
                        "Le verbe « être » ne s'emploie jamais en anglais.",
                        "En anglais, on dit « I am » (je suis) pour donner son âge."), 2)),
                Serre.Choice("lo2", "Bouteille 2", "Que veut dire « What time is it? » ?",
                    listOf("Quel temps fait-il ?", "Quel âge as-tu ?",
                        "Quelle heure est-il ?"), 2,
                    "« time » veut dire l'heure : « What time is it? », c'est « Quelle heure est-il ? ».",
                    hint = "Cherche le mot « time » : de quoi parle-t-on ? Regarde ton poignet."),
                Serre.Choice("lo3", "Bouteille 3",
                    "Complète : « She ___ a cat. »",
                    listOf("have", "has", "haves"), 1,
                    "Avec « she » ou « he », on dit « has » : « She has a cat ».",
                    hint = "Le verbe « avoir » change avec « she ». Compare avec « I have ».",
                    why = IslesForms.Why(listOf(
                        "Avec « she », « have » devient « has ».",
                        "Avec « she », on garde « have » comme avec « I ».",
                        "« has » veut dire « ils ont »."), 0)),
            ),
        ),
        Quest(
            Port.Quest("Les mois du carnet",
                "Mon carnet de bord a aussi des mois en anglais, et ils sont mélangés.",
                "Ramasse les bouées des mois dans l'ordre de l'année, de janvier à mai.",
                "Mes mois sont dans l'ordre, merci !"),
            Musee.Kind.STEPS,
            goal = "Les mois en anglais, de janvier à mai.",
            start = "Cherche « January », c'est janvier.",
            steps = listOf(
                Musee.Step("lm1", "March", 2), Musee.Step("lm2", "May", 4),
                Musee.Step("lm3", "January", 0), Musee.Step("lm4", "April", 3),
                Musee.Step("lm5", "February", 1),
            ),
        ),
        Quest(
            Port.Quest("Les nouvelles cartes",
                "Un bateau a encore perdu des cartes. Il faut les ranger dans mes deux coffres.",
                "Porte chaque carte dans le bon coffre : la famille d'un côté, l'école de l'autre.",
                "Mes coffres sont rangés, merci !"),
            Musee.Kind.CARRY,
            goal = "Famille ▲ coffre  ·  École ● coffre",
            start = "Touche une carte pour la prendre.",
            pieces = listOf(
                Musee.Piece("ln1", "eraser", "carte_mot", "coffre-ecole",
                    "« eraser » veut dire « gomme » : c'est l'école."),
                Musee.Piece("ln2", "father", "carte_mot", "coffre-famille",
                    "« father » veut dire « père » : c'est la famille."),
                Musee.Piece("ln3", "teacher", "carte_mot", "coffre-ecole",
                    "« teacher » veut dire « maître » ou « maîtresse » : c'est l'école."),
                Musee.Piece("ln4", "sister", "carte_mot", "coffre-famille",
                    "« sister » veut dire « sœur » : c'est la famille."),
            ),
            dests = linkedMapOf("coffre-famille" to "▲ famille",
                "coffre-ecole" to "● école"),
        ),
        Quest(
            Port.Quest("D'autres messages",
                "Trois nouvelles bouteilles sont arrivées, avec un message en anglais.",
                "Va voir les trois bouteilles et choisis la bonne réponse.",
                "Les marins ont leur réponse, bravo !"),
            Musee.Kind.CHOICE,
            goal = "Touche une bouteille et choisis la bonne phrase.",
            start = "Les bouteilles sont devant le phare. Allons les lire !",
            choices = listOf(
                Serre.Choice("lo1", "Bouteille 1",
                    "Comment dit-on « J'habite en France » en anglais ?",
                    listOf("I live in France.", "I lives in France.",
                        "I am live in France."), 0,
                    "Avec « I », le verbe ne prend pas de -s : « I live in France ».",
                    hint = "Avec « I », est-ce que le verbe prend une terminaison ?",
                    why = IslesForms.Why(listOf(
                        "Le verbe prend toujours un -s en anglais.",
                        "Avec « I », le verbe ne prend pas de -s.",
                        "Il faut « am » devant tous les verbes."), 1)),
                Serre.Choice("lo2", "Bouteille 2", "Que veut dire « How are you? » ?",
                    listOf("Qui es-tu ?", "Comment vas-tu ?", "Où es-tu ?"), 1,
                    "« How are you? » sert à demander des nouvelles : « Comment vas-tu ? ».",
                    hint = "Regarde le premier mot de la question : que demande-t-on avec « How » ?"),
                Serre.Choice("lo3", "Bouteille 3",
                    "Complète : « They ___ my friends. »",
                    listOf("is", "am", "are"), 2,
                    "Avec « they », on dit « are » : « They are my friends ».",
                    hint = "Quel verbe « être » va avec « they », c'est-à-dire plusieurs personnes ?",
                    why = IslesForms.Why(listOf(
                        "« They » désigne une seule personne : on dit « is ».",
                        "« am » va avec tous les sujets.",
                        "« They » désigne plusieurs personnes : on dit « are »."), 2)),
            ),
        ),
    )

    // ───────── ENIGMES · Le Basile et la grotte des énigmes ─────────

    private val enigmesCe1 = listOf(
        Quest(
            Port.Quest("Les cristaux de 2 en 2",
                "Bonjour, je suis Basile, le gardien de la grotte. Mes cristaux ont des nombres, mais ils sont mélangés.",
                "Ramasse les cristaux en comptant de 2 en 2, du plus petit au plus grand.",
                "Tu comptes de 2 en 2 comme un chef !"),
            Musee.Kind.STEPS,
            goal = "Compte de 2 en 2 : 2, 4, … jusqu'à 10.",
            start = "Cherche le cristal 2, c'est le plus petit.",
            steps = listOf(
                Musee.Step("ea1", "6", 2), Musee.Step("ea2", "10", 4), Musee.Step("ea3", "2", 0),
                Musee.Step("ea4", "8", 3), Musee.Step("ea5", "4", 1),
            ),
        ),
        Quest(
            Port.Quest("Pair ou impair",
                "Mes pierres numérotées doivent aller dans mes deux coffres.",
                "Porte chaque pierre dans le bon coffre : les nombres pairs d'un côté, les impairs de l'autre.",
                "Mes paniers sont rangés, merci !"),
            Musee.Kind.CARRY,
            goal = "Pairs ▲ coffre  ·  Impairs ● coffre",
            start = "Touche une pierre pour la prendre.",
            pieces = listOf(
                Musee.Piece("eb1", "3", "pierre_num", "panier-impair",
                    "3 ne se partage pas en deux parts égales : c'est un nombre impair."),
                Musee.Piece("eb2", "8", "pierre_num", "panier-pair",
                    "8, c'est 4 + 4 : deux parts égales, c'est un nombre pair."),
                Musee.Piece("eb3", "5", "pierre_num", "panier-impair",
                    "5 ne se partage pas en deux parts égales : c'est un nombre impair."),
                Musee.Piece("eb4", "12", "pierre_num", "panier-pair",
                    "12, c'est 6 + 6 : deux parts égales, c'est un nombre pair."),
            ),
            dests = linkedMapOf("panier-pair" to "▲ pairs",
                "panier-impair" to "● impairs"),
        ),
        Quest(
            Port.Quest("Les pierres gravées",
                "Trois énigmes sont gravées sur des pierres, devant ma grotte.",
                "Va voir les trois énigmes et trouve la réponse.",
                "Tu as résolu toutes mes énigmes !"),
            Musee.Kind.CHOICE,
            goal = "Touche une énigme gravée et trouve la réponse.",
            start = "Les énigmes sont gravées sur les pierres. Allons les lire !",
            choices = listOf(
                Serre.Choice("ec1", "Énigme 1",
                    "Rond, triangle, rond, triangle, rond… Quelle forme vient ensuite ?",
                    listOf("un rond", "un triangle", "un carré"), 1,
                    "Le rond et le triangle se suivent à tour de rôle : après un rond vient un triangle.",
                    hint = "Lis la suite à voix haute : quelle forme se répète, et dans quel ordre ?",
                    why = IslesForms.Why(listOf(
                        "Les triangles reviennent toujours deux fois.",
                        "Les deux formes se suivent à tour de rôle.",
                        "Après un rond vient toujours une forme nouvelle."), 1)),
                Serre.Choice("ec2", "Énigme 2",
                    "J'ai huit pattes et je tisse une toile. Qui suis-je ?",
                    listOf("une fourmi", "un escargot", "une araignée"), 2,
                    "L'araignée a huit pattes et fait une toile. La fourmi a six pattes, l'escargot n'en a pas.",
                    hint = "Compte les pattes : quel animal en a huit ? Et qui tisse ?"),
                Serre.Choice("ec3", "Énigme 3",
                    "Léo est plus grand que Max. Max est plus grand que Tom. Qui est le plus petit ?",
                    listOf("Tom", "Max", "Léo"), 0,
                    "Léo est plus grand que Max, et Max plus grand que Tom : c'est Tom le plus petit.",
                    hint = "Range les trois du plus grand au plus petit.",
                    why = IslesForms.Why(listOf(
                        "Léo est plus grand que Max, donc c'est lui le plus petit.",
                        "Max est entre les deux, donc il est le plus petit.",
                        "Max est plus petit que Léo, et Tom est plus petit que Max."), 2)),
            ),
        ),
        Quest(
            Port.Quest("Les cristaux de 5 en 5",
                "D'autres cristaux sont tombés au fond de la grotte, avec de plus grands nombres.",
                "Ramasse les cristaux en comptant de 5 en 5, du plus petit au plus grand.",
                "Tu comptes de 5 en 5 comme un chef !"),
            Musee.Kind.STEPS,
            goal = "Compte de 5 en 5 : 5, 10, … jusqu'à 25.",
            start = "Cherche le cristal 5, c'est le plus petit.",
            steps = listOf(
                Musee.Step("ea1", "15", 2), Musee.Step("ea2", "25", 4), Musee.Step("ea3", "5", 0),
                Musee.Step("ea4", "20", 3), Musee.Step("ea5", "10", 1),
            ),
        ),
        Quest(
            Port.Quest("Encore pair ou impair",
                "De nouvelles pierres numérotées doivent aller dans mes deux coffres.",
                "Porte chaque pierre dans le bon coffre : les nombres pairs d'un côté, les impairs de l'autre.",
                "Mes coffres sont rangés, merci !"),
            Musee.Kind.CARRY,
            goal = "Pairs ▲ coffre  ·  Impairs ● coffre",
            start = "Touche une pierre pour la prendre.",
            pieces = listOf(
                Musee.Piece("eb1", "10", "pierre_num", "panier-pair",
                    "10, c'est 5 + 5 : deux parts égales, c'est un nombre pair."),
                Musee.Piece("eb2", "7", "pierre_num", "panier-impair",
                    "7 ne se partage pas en deux parts égales : c'est un nombre impair."),
                Musee.Piece("eb3", "14", "pierre_num", "panier-pair",
                    "14, c'est 7 + 7 : deux parts égales, c'est un nombre pair."),
                Musee.Piece("eb4", "15", "pierre_num", "panier-impair",
                    "15 ne se partage pas en deux parts égales : c'est un nombre impair."),
            ),
            dests = linkedMapOf("panier-pair" to "▲ pairs",
                "panier-impair" to "● impairs"),
        ),
        Quest(
            Port.Quest("D'autres pierres gravées",
                "Trois nouvelles énigmes sont gravées devant ma grotte.",
                "Va voir les trois énigmes et trouve la réponse.",
                "Tu as résolu toutes mes énigmes !"),
            Musee.Kind.CHOICE,
            goal = "Touche une énigme gravée et trouve la réponse.",
            start = "Les énigmes sont gravées sur les pierres. Allons les lire !",
            choices = listOf(
                Serre.Choice("ec1", "Énigme 1",
                    "Carré, carré, rond, carré, carré, rond… Quelle forme vient ensuite ?",
                    listOf("un rond", "un triangle", "un carré"), 2,
                    "Le motif est carré, carré, rond, puis il recommence : après un rond vient un carré.",
                    hint = "Repère le groupe qui se répète : combien de formes dans un groupe ?"),
                Serre.Choice("ec2", "Énigme 2",
                    "J'ai six pattes, je vole de fleur en fleur et je fais du miel. Qui suis-je ?",
                    listOf("une abeille", "une araignée", "une fourmi"), 0,
                    "L'abeille a six pattes, butine les fleurs et fait du miel. L'araignée a huit pattes, et la fourmi ne fait pas de miel.",
                    hint = "Combien de pattes a un insecte ? Cherche celui qui butine."),
                Serre.Choice("ec3", "Énigme 3",
                    "Lucie a 3 billes. Elle en gagne 4, puis elle en perd 2. Combien de billes a-t-elle ?",
                    listOf("9", "5", "1"), 1,
                    "3 + 4 = 7 billes, puis 7 − 2 = 5 billes.",
                    hint = "Fais les calculs un par un : d'abord ce qu'elle gagne, ensuite ce qu'elle perd.",
                    why = IslesForms.Why(listOf(
                        "On ajoute 3 et 4, puis on ajoute 2.",
                        "On ajoute 4 aux 3 billes, puis on enlève 2.",
                        "On enlève 4 aux 3 billes, puis on ajoute 2."), 1)),
            ),
        ),
    )

    /**
     * Six CM2 riddle quests for quests(ENIGMES, true). Step values are strings, so only the index
     * orders them. In the doubling quest, 3 gets 0, 6 gets 1, 12 gets 2, 24 gets 3 and 48 gets 4.
     * In the tripling quest, 2, 6, 18, 54 and 162 get 0 to 4. In the carry quests, 21, 9, 27 and
     * 18 go to "panier-3", and 35, 10, 40 and 55 go to "panier-5". None of these numbers divides
     * by both 3 and 5, which would fit either key. The sum-of-two sequence has answer index 1,
     * "13", because 5 + 8 = 13.
     */
    private val enigmesCm2 = listOf(
        Quest(
            Port.Quest("Les cristaux qui doublent",
                "Bonjour, je suis Basile, le gardien de la grotte. Chaque cristal vaut le double du précédent, mais ils sont mélangés.",
                "Ramasse les cristaux dans l'ordre de la suite : chaque nombre est le double du précédent.",
                "Ta suite est parfaite !"),
            Musee.Kind.STEPS,
            goal = "Chaque nombre est le double du précédent : 3, 6…",
            start = "Cherche le cristal 3, c'est le début de la suite.",
            steps = listOf(
                Musee.Step("em1", "12", 2), Musee.Step("em2", "48", 4), Musee.Step("em3", "3", 0),
                Musee.Step("em4", "24", 3), Musee.Step("em5", "6", 1),
            ),
        ),
        Quest(
            Port.Quest("Les multiples",
                "Mes pierres numérotées doivent aller dans mes deux coffres.",
                "Porte chaque pierre dans le bon coffre : les multiples de 3 d'un côté, les multiples de 5 de l'autre.",
                "Mes paniers sont rangés, merci !"),
            Musee.Kind.CARRY,
            goal = "Multiples de 3 ▲  ·  Multiples de 5 ●",
            start = "Touche une pierre pour la prendre.",
            pieces = listOf(
                Musee.Piece("en1", "21", "pierre_num", "panier-3",
                    "21, c'est 3 × 7 : un multiple de 3."),
                Musee.Piece("en2", "35", "pierre_num", "panier-5",
                    "35, c'est 5 × 7 : un multiple de 5."),
                Musee.Piece("en3", "9", "pierre_num", "panier-3",
                    "9, c'est 3 × 3 : un multiple de 3."),
                Musee.Piece("en4", "10", "pierre_num", "panier-5",
                    "10, c'est 5 × 2 : un multiple de 5."),
            ),
            dests = linkedMapOf("panier-3" to "▲ multiples de 3",
                "panier-5" to "● multiples de 5"),
        ),
        Quest(
            Port.Quest("Les pierres gravées",
                "Trois énigmes sont gravées sur des pierres, devant ma grotte. Elles sont plus rusées qu'elles n'en ont l'air.",
                "Va voir les trois énigmes et trouve la réponse.",
                "Tu as résolu toutes mes énigmes !"),
            Musee.Kind.CHOICE,
            goal = "Touche une énigme gravée et réfléchis bien.",
            start = "Les énigmes sont gravées sur les pierres. Allons les lire !",
            choices = listOf(
                Serre.Choice("eo1", "Énigme 1",
                    "Pendant une course, tu dépasses le coureur qui est deuxième. Quelle est ta place ?",
                    listOf("premier", "deuxième", "troisième"), 1,
                    "Tu prends la place de celui que tu dépasses : il était deuxième, tu es deuxième.",
                    hint = "Imagine la course : où étais-tu avant ? Qui dépasses-tu ?",
                    why = IslesForms.Why(listOf(
                        "Tu passes devant tout le monde, donc tu es premier.",
                        "Tu restes derrière celui que tu dépasses.",
                        "Tu prends la place de celui que tu dépasses."), 2)),
                Serre.Choice("eo2", "Énigme 2",
                    "Quel nombre continue la suite : 1, 4, 9, 16, … ?",
                    listOf("20", "32", "25"), 2,
                    "1 = 1 × 1, 4 = 2 × 2, 9 = 3 × 3, 16 = 4 × 4. Ensuite vient 5 × 5 = 25.",
                    hint = "Cherche si chaque nombre s'obtient en multipliant un nombre par lui-même.",
                    why = IslesForms.Why(listOf(
                        "Chaque nombre est un nombre multiplié par lui-même : 5 × 5 vient après 4 × 4.",
                        "On ajoute 3 à chaque fois.",
                        "On double chaque nombre à chaque fois."), 0)),
                Serre.Choice("eo3", "Énigme 3",
                    "3 chats attrapent 3 souris en 3 minutes. En combien de temps 1 chat attrape-t-il 1 souris ?",
                    listOf("3 minutes", "1 minute", "9 minutes"), 0,
                    "Les 3 chats chassent en même temps : chacun met 3 minutes pour sa souris.",
                    hint = "Les trois chats travaillent en même temps. Combien de temps chaque chat attend-il sa souris ?"),
            ),
        ),
        Quest(
            Port.Quest("Les cristaux qui triplent",
                "Cette fois, chaque cristal vaut le triple du précédent. Ils sont encore mélangés.",
                "Ramasse les cristaux dans l'ordre de la suite : chaque nombre est le triple du précédent.",
                "Ta suite est parfaite !"),
            Musee.Kind.STEPS,
            goal = "Chaque nombre est le triple du précédent : 2, 6…",
            start = "Cherche le cristal 2, c'est le début de la suite.",
            steps = listOf(
                Musee.Step("em1", "18", 2), Musee.Step("em2", "162", 4), Musee.Step("em3", "2", 0),
                Musee.Step("em4", "54", 3), Musee.Step("em5", "6", 1),
            ),
        ),
        Quest(
            Port.Quest("D'autres multiples",
                "De nouvelles pierres numérotées doivent aller dans mes deux coffres.",
                "Porte chaque pierre dans le bon coffre : les multiples de 3 d'un côté, les multiples de 5 de l'autre.",
                "Mes coffres sont rangés, merci !"),
            Musee.Kind.CARRY,
            goal = "Multiples de 3 ▲  ·  Multiples de 5 ●",
            start = "Touche une pierre pour la prendre.",
            pieces = listOf(
                Musee.Piece("en1", "40", "pierre_num", "panier-5",
                    "40, c'est 5 × 8 : un multiple de 5."),
                Musee.Piece("en2", "27", "pierre_num", "panier-3",
                    "27, c'est 3 × 9 : un multiple de 3."),
                Musee.Piece("en3", "55", "pierre_num", "panier-5",
                    "55, c'est 5 × 11 : un multiple de 5."),
                Musee.Piece("en4", "18", "pierre_num", "panier-3",
                    "18, c'est 3 × 6 : un multiple de 3."),
            ),
            dests = linkedMapOf("panier-3" to "▲ multiples de 3",
                "panier-5" to "● multiples de 5"),
        ),
        Quest(
            Port.Quest("Les énigmes du fond",
                "Au fond de la grotte, trois énigmes encore plus rusées t'attendent.",
                "Va voir les trois énigmes et trouve la réponse.",
                "Tu as résolu toutes mes énigmes !"),
            Musee.Kind.CHOICE,
            goal = "Touche une énigme gravée et réfléchis bien.",
            start = "Les énigmes sont gravées sur les pierres. Allons les lire !",
            choices = listOf(
                Serre.Choice("eo1", "Énigme 1",
                    "Le père de Paul a trois fils : Pierre, Jacques et… ?",
                    listOf("Jean", "Paul", "Louis"), 1,
                    "C'est le père de Paul : Paul est forcément l'un de ses trois fils.",
                    hint = "Relis la phrase : de qui est-on le père ?",
                    why = IslesForms.Why(listOf(
                        "Le père de Paul a trois fils, et Paul est l'un d'eux.",
                        "Paul est le père, donc ce n'est pas un de ses fils.",
                        "Il faut un prénom que la phrase n'a pas encore donné."), 0)),
                Serre.Choice("eo2", "Énigme 2",
                    "Quel nombre continue la suite : 1, 1, 2, 3, 5, 8, … ?",
                    listOf("11", "13", "16"), 1,
                    "Chaque nombre est la somme des deux d'avant : 5 + 8 = 13.",
                    hint = "Regarde 2, 3, 5 : comment obtient-on 5 avec les nombres d'avant ?",
                    why = IslesForms.Why(listOf(
                        "On ajoute 3 à chaque fois : 8 + 3 = 11.",
                        "On double chaque nombre : 8 × 2 = 16.",
                        "Chaque nombre est la somme des deux d'avant : 5 + 8 = 13."), 2)),
                Serre.Choice("eo3", "Énigme 3",
                    "Une brique pèse 1 kg plus la moitié d'une brique. Combien pèse une brique entière ?",
                    listOf("1 kg et demi", "2 kg", "3 kg"), 1,
                    "La moitié de la brique pèse 1 kg, donc la brique entière pèse 2 kg. Vérifie : 1 kg + 1 kg = 2 kg.",
                    hint = "Teste chaque réponse : calcule 1 kg plus la moitié de la brique, et compare.",
                    why = IslesForms.Why(listOf(
                        "1 kg plus la moitié, c'est 1 kg et demi.",
                        "La moitié pèse 1 kg, donc la brique entière pèse 2 kg.",
                        "La brique pèse 1 kg plus 2 kg, donc 3 kg."), 1)),
            ),
        ),
    )

    // ───────── ARTS · La Mila et le jardin des arts ─────────────

    private val artsCe1 = listOf(
        Quest(
            Port.Quest("L'arc-en-ciel",
                "Bonjour, je suis Mila, la peintre du jardin. J'ai renversé mes pots, et mon arc-en-ciel a perdu ses couleurs !",
                "Ramasse les pots de peinture dans l'ordre de l'arc-en-ciel, du rouge au violet.",
                "Mon arc-en-ciel a toutes ses couleurs, merci !"),
            Musee.Kind.STEPS,
            goal = "Rouge, orange, jaune, vert, bleu, indigo, violet.",
            start = "Cherche le pot rouge : l'arc-en-ciel commence par le rouge.",
            steps = listOf(
                Musee.Step("aa1", "jaune", 2), Musee.Step("aa2", "violet", 6), Musee.Step("aa3", "rouge", 0),
                Musee.Step("aa4", "bleu", 4), Musee.Step("aa5", "orange", 1), Musee.Step("aa6", "indigo", 5),
                Musee.Step("aa7", "vert", 3),
            ),
        ),
        Quest(
            Port.Quest("Les instruments",
                "Mes instruments de musique doivent aller sur la bonne estrade.",
                "Porte chaque instrument sur la bonne estrade : ceux à cordes d'un côté, ceux à vent de l'autre.",
                "L'orchestre est prêt, merci !"),
            Musee.Kind.CARRY,
            goal = "Cordes ▲ estrade  ·  Vent ● estrade",
            start = "Touche un instrument pour le prendre.",
            to = "la bonne estrade",
            pieces = listOf(
                Musee.Piece("ab1", "guitare", "guitare", "estrade-cordes",
                    "On joue de la guitare en pinçant ses cordes : c'est un instrument à cordes."),
                Musee.Piece("ab2", "flûte", "flute", "estrade-vent",
                    "On joue de la flûte en soufflant dedans : c'est un instrument à vent."),
                Musee.Piece("ab3", "violon", "violon", "estrade-cordes",
                    "On joue du violon en frottant ses cordes avec un archet : c'est un instrument à cordes."),
                Musee.Piece("ab4", "trompette", "trompette", "estrade-vent",
                    "On joue de la trompette en soufflant dedans : c'est un instrument à vent."),
            ),
            dests = linkedMapOf("estrade-cordes" to "▲ cordes",
                "estrade-vent" to "● vent"),
        ),
        Quest(
            Port.Quest("Les mélanges de Mila",
                "Je veux peindre de nouvelles couleurs, mais j'ai oublié mes mélanges.",
                "Va voir les trois chevalets et trouve la couleur que donne chaque mélange.",
                "Tu connais les mélanges comme une vraie peintre !"),
            Musee.Kind.CHOICE,
            goal = "Touche un chevalet : quelle couleur donne le mélange ?",
            start = "Les chevalets sont dans le jardin. Allons les voir !",
            choices = listOf(
                Serre.Choice("ac1", "Chevalet 1", "Je mélange du bleu et du jaune. Quelle couleur j'obtiens ?",
                    listOf("vert", "violet", "orange"), 0,
                    "Bleu et jaune donnent du vert.",
                    hint = "Les couleurs de base sont le rouge, le jaune et le bleu. Que donne le mélange de ces deux-là ?"),
                Serre.Choice("ac2", "Chevalet 2", "Je mélange du rouge et du jaune. Quelle couleur j'obtiens ?",
                    listOf("vert", "orange", "violet"), 1,
                    "Rouge et jaune donnent de l'orange.",
                    hint = "Les couleurs de base sont le rouge, le jaune et le bleu. Que donne le mélange de ces deux-là ?"),
                Serre.Choice("ac3", "Chevalet 3", "Je mélange du rouge et du bleu. Quelle couleur j'obtiens ?",
                    listOf("orange", "vert", "violet"), 2,
                    "Rouge et bleu donnent du violet.",
                    hint = "Les couleurs de base sont le rouge, le jaune et le bleu. Que donne le mélange de ces deux-là ?"),
            ),
        ),
        Quest(
            Port.Quest("La gamme de Mila",
                "J'ai écrit une note de musique sur chacun de mes pots, et le vent les a mélangés !",
                "Ramasse les pots dans l'ordre de la gamme, de do jusqu'à si.",
                "Ma gamme est dans l'ordre, merci !"),
            Musee.Kind.STEPS,
            goal = "Do, ré, mi, fa, sol, la, si.",
            start = "Cherche le pot do : la gamme commence par do.",
            steps = listOf(
                Musee.Step("aa1", "mi", 2), Musee.Step("aa2", "si", 6), Musee.Step("aa3", "do", 0),
                Musee.Step("aa4", "sol", 4), Musee.Step("aa5", "ré", 1), Musee.Step("aa6", "la", 5),
                Musee.Step("aa7", "fa", 3),
            ),
        ),
        Quest(
            Port.Quest("L'archet",
                "Je range de nouveau mes instruments, mais autrement : avec ou sans archet.",
                "Porte chaque instrument sur la bonne estrade : celui qu'on joue avec un archet d'un côté, les autres de l'autre.",
                "L'orchestre est prêt, merci !"),
            Musee.Kind.CARRY,
            goal = "Avec archet ▲ estrade  ·  Sans archet ● estrade",
            start = "Touche un instrument pour le prendre.",
            to = "la bonne estrade",
            pieces = listOf(
                Musee.Piece("ab1", "guitare", "guitare", "estrade-vent",
                    "On pince les cordes de la guitare avec les doigts : pas besoin d'archet."),
                Musee.Piece("ab2", "flûte", "flute", "estrade-vent",
                    "On souffle dans la flûte : pas besoin d'archet."),
                Musee.Piece("ab3", "violon", "violon", "estrade-cordes",
                    "On frotte les cordes du violon avec un archet."),
                Musee.Piece("ab4", "trompette", "trompette", "estrade-vent",
                    "On souffle dans la trompette : pas besoin d'archet."),
            ),
            dests = linkedMapOf("estrade-cordes" to "▲ avec archet",
                "estrade-vent" to "● sans archet"),
        ),
        Quest(
            Port.Quest("Les couleurs de Mila",
                "J'ai trois nouvelles questions sur les couleurs.",
                "Va voir les trois chevalets et réponds à chaque question.",
                "Tu connais les couleurs comme une vraie peintre !"),
            Musee.Kind.CHOICE,
            goal = "Touche un chevalet et réponds à la question.",
            start = "Les chevalets sont dans le jardin. Allons les voir !",
            choices = listOf(
                Serre.Choice("ac1", "Chevalet 1", "Je mélange du rouge et du blanc. Quelle couleur j'obtiens ?",
                    listOf("du rose", "du marron", "du vert"), 0,
                    "Le blanc éclaircit le rouge : ensemble, ils donnent du rose.",
                    hint = "Le blanc rend une couleur plus claire. Que devient le rouge plus clair ?"),
                Serre.Choice("ac2", "Chevalet 2", "Le rouge, le jaune et le bleu sont les trois couleurs primaires. Laquelle n'en fait pas partie ?",
                    listOf("le rouge", "le vert", "le bleu"), 1,
                    "Le vert n'est pas une couleur primaire : on l'obtient en mélangeant du bleu et du jaune.",
                    hint = "Les trois couleurs de base sont dans la question. Laquelle des trois réponses n'est pas dans cette liste ?",
                    why = IslesForms.Why(listOf(
                        "Le vert se fait en mélangeant du rouge et du jaune.",
                        "Le vert se fait en mélangeant du bleu et du jaune.",
                        "Le bleu se fait en mélangeant du vert et du jaune."), 1)),
                Serre.Choice("ac3", "Chevalet 3", "Laquelle de ces couleurs est une couleur chaude ?",
                    listOf("le bleu", "le vert", "l'orange"), 2,
                    "Le rouge, le jaune et l'orange sont des couleurs chaudes. Le bleu et le vert sont des couleurs froides.",
                    hint = "Pense au feu et au soleil : quelles couleurs ont-ils ?"),
            ),
        ),
    )

    /**
     * Six CM2 art quests for quests(ARTS, true); the else branch also returns these lists for any
     * unmatched id when hard is true. The first step quest orders works from oldest to newest by
     * index: Lascaux 0, pyramides 1, Notre-Dame 2, Joconde 3, tour Eiffel 4. Both carry quests
     * keep the keys "chevalet-monet" and "chevalet-vangogh". The second relabels them through the
     * dests values as "▲ Léonard de Vinci" and "● Picasso". Pieces name only the key, so the
     * meaning shown for a destination comes from the map value.
     */
    private val artsCm2 = listOf(
        Quest(
            Port.Quest("Le fil des œuvres",
                "Bonjour, je suis Mila, la peintre du jardin. Mes tableaux d'œuvres célèbres sont mélangés.",
                "Ramasse les tableaux, de l'œuvre la plus ancienne à la plus récente.",
                "Mes œuvres sont dans l'ordre du temps, merci !"),
            Musee.Kind.STEPS,
            goal = "Lascaux, pyramides… de la plus ancienne à la plus récente.",
            start = "Cherche l'œuvre la plus ancienne : les peintures de la grotte de Lascaux, à la Préhistoire.",
            steps = listOf(
                Musee.Step("am1", "Joconde", 3), Musee.Step("am2", "Lascaux", 0),
                Musee.Step("am3", "tour Eiffel", 4), Musee.Step("am4", "pyramides", 1),
                Musee.Step("am5", "Notre-Dame", 2),
            ),
        ),
        Quest(
            Port.Quest("Les tableaux perdus",
                "Quatre tableaux ont perdu leur étiquette. Il faut les rendre au bon peintre.",
                "Porte chaque tableau au chevalet de son peintre : Claude Monet ou Vincent van Gogh.",
                "Chaque tableau a retrouvé son peintre !"),
            Musee.Kind.CARRY,
            goal = "Monet ▲ chevalet  ·  Van Gogh ● chevalet",
            start = "Touche un tableau pour le prendre.",
            to = "le bon chevalet",
            pieces = listOf(
                Musee.Piece("an1", "Nymphéas", "cadre", "chevalet-monet",
                    "Claude Monet a peint les nymphéas de son jardin de Giverny."),
                Musee.Piece("an2", "Nuit étoilée", "cadre", "chevalet-vangogh",
                    "La Nuit étoilée est un tableau de Vincent van Gogh."),
                Musee.Piece("an3", "Soleil levant", "cadre", "chevalet-monet",
                    "Impression, soleil levant est de Claude Monet : ce tableau a donné son nom à l'impressionnisme."),
                Musee.Piece("an4", "Tournesols", "cadre", "chevalet-vangogh",
                    "Vincent van Gogh a peint plusieurs tableaux de tournesols."),
            ),
            dests = linkedMapOf("chevalet-monet" to "▲ Monet",
                "chevalet-vangogh" to "● Van Gogh"),
        ),
        Quest(
            Port.Quest("Le quiz de Mila",
                "Avant de te donner ma palette, j'ai trois questions pour toi.",
                "Va voir les trois carnets et réponds à chaque question.",
                "Tu connais l'art sur le bout des doigts !"),
            Musee.Kind.CHOICE,
            goal = "Touche un carnet et réponds à la question.",
            start = "Les carnets sont près des chevalets. Allons les lire !",
            choices = listOf(
                Serre.Choice("ao1", "Carnet 1", "Je mélange du blanc et du noir. Quelle couleur j'obtiens ?",
                    listOf("du marron", "du gris", "du violet"), 1,
                    "Le blanc éclaircit le noir : ensemble, ils donnent du gris.",
                    hint = "Le blanc éclaircit. Que devient le noir un peu éclairci ?"),
                Serre.Choice("ao2", "Carnet 2", "Qui a peint la Joconde ?",
                    listOf("Pablo Picasso", "Claude Monet", "Léonard de Vinci"), 2,
                    "La Joconde a été peinte par Léonard de Vinci, au début du XVIe siècle.",
                    hint = "La Joconde est très ancienne : elle date du début du XVIe siècle. Cherche le peintre qui vivait à cette époque."),
                Serre.Choice("ao3", "Carnet 3", "Un tableau qui montre des fruits et des objets posés sur une table s'appelle…",
                    listOf("une nature morte", "un portrait", "un paysage"), 0,
                    "Des fruits, des fleurs ou des objets posés : c'est une nature morte. Un portrait montre une personne.",
                    hint = "Regarde ce que montre le tableau : une personne, un endroit dehors, ou des objets posés ?"),
            ),
        ),
        Quest(
            Port.Quest("Le fil des monuments",
                "Mes cadres montrent maintenant des sculptures et des monuments. Eux aussi sont mélangés.",
                "Ramasse les cadres, de l'œuvre la plus ancienne à la plus récente. Sur les cadres : la statue de la Liberté, la Vénus de Milo, la pyramide du Louvre, la tapisserie de Bayeux et le château de Versailles.",
                "Mes œuvres sont dans l'ordre du temps, merci !"),
            Musee.Kind.STEPS,
            goal = "Vénus de Milo, Bayeux… de la plus ancienne à la plus récente.",
            start = "Cherche l'œuvre la plus ancienne : la Vénus de Milo, sculptée pendant l'Antiquité.",
            steps = listOf(
                Musee.Step("am1", "la Liberté", 3), Musee.Step("am2", "Vénus de Milo", 0),
                Musee.Step("am3", "pyramide du Louvre", 4), Musee.Step("am4", "Bayeux", 1),
                Musee.Step("am5", "Versailles", 2),
            ),
        ),
        Quest(
            Port.Quest("Deux autres peintres",
                "Quatre autres tableaux ont perdu leur étiquette.",
                "Porte chaque tableau au chevalet de son peintre : Léonard de Vinci ou Pablo Picasso.",
                "Chaque tableau a retrouvé son peintre !"),
            Musee.Kind.CARRY,
            goal = "Léonard de Vinci ▲ chevalet  ·  Picasso ● chevalet",
            start = "Touche un tableau pour le prendre.",
            to = "le bon chevalet",
            pieces = listOf(
                Musee.Piece("an1", "Guernica", "cadre", "chevalet-vangogh",
                    "Guernica a été peint par Pablo Picasso en 1937."),
                Musee.Piece("an2", "La Cène", "cadre", "chevalet-monet",
                    "La Cène est une peinture murale de Léonard de Vinci, à Milan."),
                Musee.Piece("an3", "Demoiselles d'Avignon", "cadre", "chevalet-vangogh",
                    "Les Demoiselles d'Avignon est un tableau de Pablo Picasso, peint en 1907."),
                Musee.Piece("an4", "Dame à l'hermine", "cadre", "chevalet-monet",
                    "La Dame à l'hermine a été peinte par Léonard de Vinci, à Milan."),
            ),
            dests = linkedMapOf("chevalet-monet" to "▲ Léonard de Vinci",
                "chevalet-vangogh" to "● Picasso"),
        ),
        Quest(
            Port.Quest("Le grand quiz de Mila",
                "Trois dernières questions, et tu sauras tout de mon jardin.",
                "Va voir les trois carnets et réponds à chaque question.",
                "Tu connais l'art sur le bout des doigts !"),
            Musee.Kind.CHOICE,
            goal = "Touche un carnet et réponds à la question.",
            start = "Les carnets sont près des chevalets. Allons les lire !",
            choices = listOf(
                Serre.Choice("ao1", "Carnet 1", "Dans quel musée de Paris peut-on voir la Joconde ?",
                    listOf("le musée d'Orsay", "le musée du Louvre",
                        "le Centre Pompidou"), 1,
                    "La Joconde est exposée au musée du Louvre, à Paris.",
                    hint = "Tu as peut-être déjà vu ce tableau en photo. Où est-il exposé à Paris ?"),
                Serre.Choice("ao2", "Carnet 2", "Un tableau qui montre la campagne, la mer ou la montagne s'appelle…",
                    listOf("un paysage", "un portrait", "une nature morte"), 0,
                    "Un tableau qui montre un lieu à l'extérieur, la nature, la mer ou la montagne, est un paysage.",
                    hint = "Que montre le tableau : une personne, des objets posés, ou un endroit dehors ?"),
                Serre.Choice("ao3", "Carnet 3", "Qui a sculpté Le Penseur ?",
                    listOf("Michel-Ange", "Auguste Rodin", "Pablo Picasso"),
                    1,
                    "Le Penseur est une sculpture en bronze d'Auguste Rodin. On peut la voir au musée Rodin, à Paris.",
                    hint = "Cette sculpture est exposée dans un musée de Paris qui porte le nom de son créateur. Lequel des trois noms est le bon ?"),
            ),
        ),
    )

    // ───────── ESPACE · L'Ana et l'observatoire ─────────────────

    private val espaceCe1 = listOf(
        Quest(
            Port.Quest("Les planètes de la maquette",
                "Bonjour, je suis Ana, l'astronome. Les planètes de ma maquette sont tombées par terre !",
                "Ramasse les planètes dans l'ordre, de la plus proche du Soleil à la plus lointaine.",
                "Ma maquette commence bien, merci !"),
            Musee.Kind.STEPS,
            goal = "Mercure, Vénus, Terre, Mars, Jupiter.",
            start = "Cherche Mercure : c'est la planète la plus proche du Soleil.",
            steps = listOf(
                Musee.Step("xa1", "Terre", 2), Musee.Step("xa2", "Jupiter", 4), Musee.Step("xa3", "Mercure", 0),
                Musee.Step("xa4", "Mars", 3), Musee.Step("xa5", "Vénus", 1),
            ),
        ),
        Quest(
            Port.Quest("Étoile ou planète",
                "Mes cartes du ciel sont mélangées. Il faut les ranger dans mes deux coffres.",
                "Porte chaque carte dans le bon coffre : les étoiles d'un côté, les planètes de l'autre.",
                "Mes coffres sont rangés, merci !"),
            Musee.Kind.CARRY,
            goal = "Étoiles ▲ coffre  ·  Planètes ● coffre",
            start = "Touche une carte pour la prendre.",
            pieces = listOf(
                Musee.Piece("xb1", "Soleil", "carte_mot", "coffre-etoile",
                    "Le Soleil est une étoile : la seule étoile de notre système solaire."),
                Musee.Piece("xb2", "Terre", "carte_mot", "coffre-planete",
                    "La Terre est une planète : la troisième à partir du Soleil."),
                Musee.Piece("xb3", "Mars", "carte_mot", "coffre-planete",
                    "Mars est une planète : la quatrième à partir du Soleil."),
                Musee.Piece("xb4", "Proxima", "carte_mot", "coffre-etoile",
                    "Proxima du Centaure est une étoile : c'est l'étoile la plus proche du Soleil."),
            ),
            dests = linkedMapOf("coffre-etoile" to "▲ étoiles",
                "coffre-planete" to "● planètes"),
        ),
        Quest(
            Port.Quest("Le jour et la nuit",
                "Trois lunettes sont tournées vers le ciel. Chacune a une question pour toi.",
                "Va voir les trois lunettes et réponds à leur question.",
                "Tu sais pourquoi il fait jour et nuit !"),
            Musee.Kind.CHOICE,
            goal = "Touche une lunette et réponds à sa question.",
            start = "Les lunettes sont devant l'observatoire. Allons les voir !",
            choices = listOf(
                Serre.Choice("xc1", "Lunette 1", "Pourquoi y a-t-il le jour et la nuit ?",
                    listOf("La Terre tourne sur elle-même.",
                        "Le Soleil s'éteint le soir.", "La Lune cache le Soleil."), 0,
                    "La Terre tourne sur elle-même : le côté tourné vers le Soleil a le jour, l'autre côté a la nuit.",
                    hint = "Quand c'est le jour chez toi, que se passe-t-il de l'autre côté de la Terre ?",
                    why = IslesForms.Why(listOf(
                        "Le Soleil tourne autour de la Terre en une journée.",
                        "La Terre tourne sur elle-même : un côté est tourné vers le Soleil.",
                        "La Lune cache le Soleil chaque nuit."), 1)),
                Serre.Choice("xc2", "Lunette 2", "En combien de temps la Terre fait-elle un tour sur elle-même ?",
                    listOf("en un jour", "en une semaine", "en un an"), 0,
                    "La Terre fait un tour sur elle-même en un jour, à peu près 24 heures.",
                    hint = "Combien de fois le Soleil se lève-t-il chez toi ? Cela correspond à un tour complet."),
                Serre.Choice("xc3", "Lunette 3", "Le Soleil est…",
                    listOf("une planète", "une étoile", "une lune"), 1,
                    "Le Soleil est une étoile. C'est lui qui nous donne la lumière et la chaleur.",
                    hint = "Qu'est-ce qui produit sa propre lumière et sa chaleur ?"),
            ),
        ),
        Quest(
            Port.Quest("Les planètes lointaines",
                "J'ai retrouvé d'autres planètes, plus loin du Soleil. Elles aussi sont mélangées.",
                "Ramasse les planètes dans l'ordre, de Mars jusqu'à Neptune, la plus lointaine.",
                "Ma maquette est complète, merci !"),
            Musee.Kind.STEPS,
            goal = "Mars, Jupiter, Saturne, Uranus, Neptune.",
            start = "Cherche Mars : parmi ces planètes, c'est la plus proche du Soleil.",
            steps = listOf(
                Musee.Step("xa1", "Saturne", 2), Musee.Step("xa2", "Neptune", 4), Musee.Step("xa3", "Mars", 0),
                Musee.Step("xa4", "Uranus", 3), Musee.Step("xa5", "Jupiter", 1),
            ),
        ),
        Quest(
            Port.Quest("Le Soleil ou la Lune",
                "J'ai écrit de nouvelles cartes. Cette fois, elles parlent du Soleil et de la Lune.",
                "Porte chaque carte dans le bon coffre : ce qui va avec le Soleil d'un côté, avec la Lune de l'autre.",
                "Mes coffres sont rangés, merci !"),
            Musee.Kind.CARRY,
            goal = "Soleil ▲ coffre  ·  Lune ● coffre",
            start = "Touche une carte pour la prendre.",
            pieces = listOf(
                Musee.Piece("xb1", "croissant", "carte_mot", "coffre-planete",
                    "On voit parfois la Lune en forme de croissant : ce sont les phases de la Lune."),
                Musee.Piece("xb2", "étoile", "carte_mot", "coffre-etoile",
                    "Le Soleil est une étoile."),
                Musee.Piece("xb3", "lumière renvoyée", "carte_mot", "coffre-planete",
                    "La Lune ne fait pas sa propre lumière : elle renvoie celle du Soleil."),
                Musee.Piece("xb4", "chaleur", "carte_mot", "coffre-etoile",
                    "Le Soleil nous donne la lumière et la chaleur."),
            ),
            dests = linkedMapOf("coffre-etoile" to "▲ Soleil",
                "coffre-planete" to "● Lune"),
        ),
        Quest(
            Port.Quest("D'autres lunettes",
                "Les lunettes ont trois nouvelles questions sur le ciel.",
                "Va voir les trois lunettes et réponds à leur question.",
                "Tu connais bien le ciel !"),
            Musee.Kind.CHOICE,
            goal = "Touche une lunette et réponds à sa question.",
            start = "Les lunettes sont devant l'observatoire. Allons les voir !",
            choices = listOf(
                Serre.Choice("xc1", "Lunette 1", "Combien de planètes tournent autour du Soleil ?",
                    listOf("6", "8", "10"), 1,
                    "Il y a huit planètes : Mercure, Vénus, la Terre, Mars, Jupiter, Saturne, Uranus et Neptune.",
                    hint = "Essaie de nommer toutes les planètes dans l'ordre depuis le Soleil, puis compte-les."),
                Serre.Choice("xc2", "Lunette 2", "Quelle est la plus grande planète ?",
                    listOf("la Terre", "Mars", "Jupiter"), 2,
                    "Jupiter est la plus grande planète du système solaire.",
                    hint = "Laquelle de ces planètes est classée parmi les planètes géantes ?"),
                Serre.Choice("xc3", "Lunette 3", "Autour de quoi tourne la Lune ?",
                    listOf("autour de la Terre", "autour de Mars",
                        "Elle ne bouge pas."), 0,
                    "La Lune tourne autour de la Terre. Elle en fait le tour en un peu plus de 27 jours.",
                    hint = "Quand on regarde la Lune chaque nuit, de quoi est-elle toujours proche ?"),
            ),
        ),
    )

    /**
     * Six CM2 space quests for quests(ESPACE, true). The two phase quests reuse xm1–xm5 but cover
     * opposite halves of the cycle: new moon 0 to full moon 4, then full moon 0 to new moon 4. So
     * "pleine lune" carries 4 in one quest and 0 in the other. In the seasons choice, the answer
     * index is 1 while its why index is 2, because the two lists order their statements
     * differently. Each index must match its own list.
     */
    private val espaceCm2 = listOf(
        Quest(
            Port.Quest("La Lune qui grandit",
                "Bonjour, je suis Ana, l'astronome. Mes dessins de la Lune sont tout mélangés !",
                "Ramasse les lunes dans l'ordre des phases, de la nouvelle lune à la pleine lune.",
                "La Lune grandit dans le bon ordre, merci !"),
            Musee.Kind.STEPS,
            goal = "De la nouvelle lune à la pleine lune.",
            start = "Cherche la nouvelle lune : c'est le début du cycle.",
            steps = listOf(
                Musee.Step("xm1", "premier quartier", 2), Musee.Step("xm2", "pleine lune", 4),
                Musee.Step("xm3", "nouvelle lune", 0), Musee.Step("xm4", "gibbeuse croissante", 3),
                Musee.Step("xm5", "premier croissant", 1),
            ),
        ),
        Quest(
            Port.Quest("Rocheuses ou géantes",
                "Mes cartes des planètes sont mélangées. Il faut les ranger dans mes deux coffres.",
                "Porte chaque carte dans le bon coffre : les planètes rocheuses d'un côté, les planètes géantes de l'autre.",
                "Mes coffres sont rangés, merci !"),
            Musee.Kind.CARRY,
            goal = "Rocheuses ▲ coffre  ·  Géantes ● coffre",
            start = "Touche une carte pour la prendre.",
            pieces = listOf(
                Musee.Piece("xn1", "Mercure", "carte_mot", "coffre-rocheuse",
                    "Mercure est une planète rocheuse : elle a un sol dur."),
                Musee.Piece("xn2", "Jupiter", "carte_mot", "coffre-geante",
                    "Jupiter est une géante gazeuse : elle n'a pas de sol dur."),
                Musee.Piece("xn3", "Mars", "carte_mot", "coffre-rocheuse",
                    "Mars est une planète rocheuse : elle a un sol dur."),
                Musee.Piece("xn4", "Neptune", "carte_mot", "coffre-geante",
                    "Neptune est une géante de glace : elle n'a pas de sol dur."),
            ),
            dests = linkedMapOf("coffre-rocheuse" to "▲ rocheuses",
                "coffre-geante" to "● géantes"),
        ),
        Quest(
            Port.Quest("La Terre et le Soleil",
                "Trois lunettes sont tournées vers le ciel. Leurs questions sont plus difficiles.",
                "Va voir les trois lunettes et choisis la bonne réponse.",
                "Tu comprends les saisons, bravo !"),
            Musee.Kind.CHOICE,
            goal = "Touche une lunette et réfléchis bien.",
            start = "Les lunettes sont devant l'observatoire. Allons les voir !",
            choices = listOf(
                Serre.Choice("xo1", "Lunette 1", "En combien de temps la Terre fait-elle le tour du Soleil ?",
                    listOf("en un jour", "en un mois", "en un an"), 2,
                    "La Terre fait le tour du Soleil en 365 jours et un quart : c'est une année.",
                    hint = "Pense aux saisons : combien de temps faut-il pour les revoir toutes ?"),
                Serre.Choice("xo2", "Lunette 2", "D'où viennent les saisons ?",
                    listOf("de la distance entre la Terre et le Soleil",
                        "de l'axe de la Terre, qui est penché", "des nuages"), 1,
                    "L'axe de la Terre est penché. Ce n'est pas la distance : pendant notre hiver, la Terre est au plus près du Soleil.",
                    hint = "Pense à l'hiver : si la distance expliquait les saisons, tout le monde aurait l'hiver en même temps.",
                    why = IslesForms.Why(listOf(
                        "La Terre s'éloigne du Soleil en hiver.",
                        "Les nuages cachent le Soleil en hiver.",
                        "L'axe de la Terre est penché."), 2)),
                Serre.Choice("xo3", "Lunette 3", "En juin, quelle saison a-t-on dans l'hémisphère nord, en France ?",
                    listOf("l'été", "l'hiver", "l'automne"), 0,
                    "En juin, le pôle Nord est penché vers le Soleil : c'est l'été dans l'hémisphère nord.",
                    hint = "Pense au temps qu'il fait en juin, avant les grandes vacances."),
            ),
        ),
        Quest(
            Port.Quest("La Lune qui décroît",
                "Après la pleine lune, la Lune continue de changer. Ces dessins-là aussi sont mélangés.",
                "Ramasse les lunes dans l'ordre des phases, de la pleine lune à la nouvelle lune.",
                "Le cycle de la Lune est complet, merci !"),
            Musee.Kind.STEPS,
            goal = "De la pleine lune à la nouvelle lune.",
            start = "Cherche la pleine lune : la Lune commence à décroître juste après.",
            steps = listOf(
                Musee.Step("xm1", "dernier quartier", 2), Musee.Step("xm2", "nouvelle lune", 4),
                Musee.Step("xm3", "pleine lune", 0), Musee.Step("xm4", "dernier croissant", 3),
                Musee.Step("xm5", "gibbeuse décroissante", 1),
            ),
        ),
        Quest(
            Port.Quest("D'autres planètes",
                "J'ai trouvé quatre autres cartes de planètes.",
                "Porte chaque carte dans le bon coffre : les planètes rocheuses d'un côté, les planètes géantes de l'autre.",
                "Mes coffres sont rangés, merci !"),
            Musee.Kind.CARRY,
            goal = "Rocheuses ▲ coffre  ·  Géantes ● coffre",
            start = "Touche une carte pour la prendre.",
            pieces = listOf(
                Musee.Piece("xn1", "Saturne", "carte_mot", "coffre-geante",
                    "Saturne est une géante gazeuse : elle n'a pas de sol dur."),
                Musee.Piece("xn2", "Vénus", "carte_mot", "coffre-rocheuse",
                    "Vénus est une planète rocheuse : elle a un sol dur."),
                Musee.Piece("xn3", "Uranus", "carte_mot", "coffre-geante",
                    "Uranus est une géante de glace : elle n'a pas de sol dur."),
                Musee.Piece("xn4", "Terre", "carte_mot", "coffre-rocheuse",
                    "La Terre est une planète rocheuse : elle a un sol dur."),
            ),
            dests = linkedMapOf("coffre-rocheuse" to "▲ rocheuses",
                "coffre-geante" to "● géantes"),
        ),
        Quest(
            Port.Quest("Le grand quiz d'Ana",
                "Trois dernières questions, et tu sauras tout de mon observatoire.",
                "Va voir les trois lunettes et choisis la bonne réponse.",
                "Tu es un vrai astronome !"),
            Musee.Kind.CHOICE,
            goal = "Touche une lunette et réfléchis bien.",
            start = "Les lunettes sont devant l'observatoire. Allons les voir !",
            choices = listOf(
                Serre.Choice("xo1", "Lunette 1", "Pourquoi voit-on la Lune briller ?",
                    listOf("Elle fait sa propre lumière.",
                        "Elle renvoie la lumière du Soleil.",
                        "Elle brûle comme un feu."), 1,
                    "La Lune ne fait pas sa propre lumière : elle renvoie celle du Soleil.",
                    hint = "Qu'est-ce qui éclaire la Lune dans le ciel ?"),
                Serre.Choice("xo2", "Lunette 2", "Combien de temps dure le cycle des phases de la Lune ?",
                    listOf("environ 7 jours", "environ 29 jours et demi",
                        "environ 365 jours"), 1,
                    "Les phases recommencent à peu près tous les 29 jours et demi, environ une fois par mois.",
                    hint = "La Lune change de forme chaque soir. Le cycle complet est plus long qu'une semaine et plus court qu'une année."),
                Serre.Choice("xo3", "Lunette 3", "En combien de temps la Terre fait-elle un tour sur elle-même ?",
                    listOf("environ 24 heures", "environ 12 heures",
                        "environ 365 jours"), 0,
                    "La Terre fait un tour sur elle-même en 23,9 heures : c'est ce qui donne le jour et la nuit.",
                    hint = "Le jour et la nuit se suivent. Combien d'heures dure un jour entier ?"),
            ),
        ),
    )

    // ───────── MARCHE · Le Lino et le marché ────────────────────

    private val marcheCe1 = listOf(
        Quest(
            Port.Quest("Les bourses de la caisse",
                "Bonjour, je suis Lino, le marchand. Ma caisse est tombée, et mes bourses sont toutes mélangées !",
                "Ramasse les bourses du plus petit au plus grand montant.",
                "Ma caisse est rangée, merci !"),
            Musee.Kind.STEPS,
            goal = "Du plus petit au plus grand montant.",
            start = "Cherche la bourse la plus petite : 2 €.",
            steps = listOf(
                Musee.Step("ka1", "10 €", 2), Musee.Step("ka2", "2 €", 0), Musee.Step("ka3", "50 €", 4),
                Musee.Step("ka4", "5 €", 1), Musee.Step("ka5", "20 €", 3),
            ),
        ),
        Quest(
            Port.Quest("Les paniers des clients",
                "Mes clients ont rempli leurs paniers. Je les range par prix pour préparer la monnaie.",
                "Porte chaque panier au bon étal : moins de 10 € d'un côté, 10 € ou plus de l'autre.",
                "Tous les paniers sont à leur place !"),
            Musee.Kind.CARRY,
            goal = "Moins de 10 € ▲ étal  ·  10 € ou plus ● étal",
            start = "Touche un panier pour le prendre. Additionne les deux prix.",
            to = "le bon étal",
            pieces = listOf(
                Musee.Piece("kb1", "3 € + 4 €", "cagette", "etal-moins",
                    "3 + 4 = 7 € : c'est moins de 10 €."),
                Musee.Piece("kb2", "6 € + 5 €", "cagette", "etal-plus",
                    "6 + 5 = 11 € : c'est 10 € ou plus."),
                Musee.Piece("kb3", "2 € + 7 €", "cagette", "etal-moins",
                    "2 + 7 = 9 € : c'est moins de 10 €."),
                Musee.Piece("kb4", "8 € + 4 €", "cagette", "etal-plus",
                    "8 + 4 = 12 € : c'est 10 € ou plus."),
            ),
            dests = linkedMapOf("etal-moins" to "▲ moins de 10 €",
                "etal-plus" to "● 10 € ou plus"),
        ),
        Quest(
            Port.Quest("Rendre la monnaie",
                "Trois clients attendent leur monnaie à la caisse. Tu m'aides ?",
                "Touche chaque ticket et dis combien d'argent tu rends au client.",
                "Tous les clients ont leur monnaie !"),
            Musee.Kind.CHOICE,
            goal = "Touche un ticket et rends la monnaie.",
            start = "Les tickets sont près des étals. Allons les voir !",
            choices = listOf(
                Serre.Choice("kc1", "Ticket 1", "Une pomme coûte 3 €. Le client donne 5 €. Combien lui rends-tu ?",
                    listOf("2 €", "3 €", "8 €"), 0,
                    "5 − 3 = 2 : tu rends 2 €. On peut compter de 3 jusqu'à 5 : 4, 5, ça fait 2.",
                    hint = "Pour rendre la monnaie, compte depuis le prix jusqu'à la somme donnée.",
                    why = IslesForms.Why(listOf(
                        "On ajoute le prix à la somme donnée.",
                        "Pour rendre la monnaie, on enlève le prix à la somme donnée.",
                        "On rend toute la somme donnée au client."), 1)),
                Serre.Choice("kc2", "Ticket 2", "Un jus coûte 4 €. Le client donne 10 €. Combien lui rends-tu ?",
                    listOf("4 €", "6 €", "14 €"), 1,
                    "10 − 4 = 6 : tu rends 6 €. De 4, il faut 6 pour aller jusqu'à 10.",
                    hint = "Pars de 4 et monte jusqu'à 10 : combien de pas ?"),
                Serre.Choice("kc3", "Ticket 3", "Un bracelet coûte 7 €. Le client donne 10 €. Combien lui rends-tu ?",
                    listOf("17 €", "7 €", "3 €"), 2,
                    "10 − 7 = 3 : tu rends 3 €. On compte de 7 jusqu'à 10 : 8, 9, 10, ça fait 3.",
                    hint = "Pars de 7 et monte jusqu'à 10 : combien de pas ?"),
            ),
        ),
        Quest(
            Port.Quest("Les bourses du soir",
                "La journée est finie. Il faut ranger les bourses de la vente.",
                "Ramasse les bourses du plus petit au plus grand montant.",
                "Les comptes du soir sont rangés !"),
            Musee.Kind.STEPS,
            goal = "Du plus petit au plus grand montant.",
            start = "Cherche la bourse la plus petite : 12 €.",
            steps = listOf(
                Musee.Step("ka1", "35 €", 2), Musee.Step("ka2", "12 €", 0), Musee.Step("ka3", "70 €", 4),
                Musee.Step("ka4", "21 €", 1), Musee.Step("ka5", "53 €", 3),
            ),
        ),
        Quest(
            Port.Quest("Les gros paniers",
                "Ce matin, les clients achètent beaucoup. Il faut encore ranger les paniers.",
                "Porte chaque panier au bon étal : moins de 20 € d'un côté, 20 € ou plus de l'autre.",
                "Tous les paniers sont à leur place !"),
            Musee.Kind.CARRY,
            goal = "Moins de 20 € ▲ étal  ·  20 € ou plus ● étal",
            start = "Touche un panier pour le prendre. Additionne les deux prix.",
            to = "le bon étal",
            pieces = listOf(
                Musee.Piece("kb1", "12 € + 5 €", "cagette", "etal-moins",
                    "12 + 5 = 17 € : c'est moins de 20 €."),
                Musee.Piece("kb2", "9 € + 11 €", "cagette", "etal-plus",
                    "9 + 11 = 20 € : c'est 20 € ou plus."),
                Musee.Piece("kb3", "15 € + 3 €", "cagette", "etal-moins",
                    "15 + 3 = 18 € : c'est moins de 20 €."),
                Musee.Piece("kb4", "14 € + 8 €", "cagette", "etal-plus",
                    "14 + 8 = 22 € : c'est 20 € ou plus."),
            ),
            dests = linkedMapOf("etal-moins" to "▲ moins de 20 €",
                "etal-plus" to "● 20 € ou plus"),
        ),
        Quest(
            Port.Quest("La monnaie des grands achats",
                "Trois clients ont acheté plusieurs choses. À toi de rendre la monnaie !",
                "Touche chaque ticket : additionne les prix, puis rends la monnaie.",
                "Bravo, tu sais tenir la caisse !"),
            Musee.Kind.CHOICE,
            goal = "Touche un ticket et rends la monnaie.",
            start = "Les tickets sont près des étals. Allons les voir !",
            choices = listOf(
                Serre.Choice("kc1", "Ticket 1", "Deux crêpes à 3 € chacune. Le client donne 10 €. Combien lui rends-tu ?",
                    listOf("4 €", "6 €", "7 €"), 0,
                    "3 + 3 = 6 €, puis 10 − 6 = 4 : tu rends 4 €.",
                    hint = "Calcule d'abord ce que le client doit payer en tout, puis ce qu'il reste à rendre."),
                Serre.Choice("kc2", "Ticket 2", "Une plante coûte 12 €. Le client donne 20 €. Combien lui rends-tu ?",
                    listOf("12 €", "8 €", "32 €"), 1,
                    "20 − 12 = 8 : tu rends 8 €. De 12, il faut 8 pour aller jusqu'à 20.",
                    hint = "Pars de 12 et monte jusqu'à 20 : combien de pas ?",
                    why = IslesForms.Why(listOf(
                        "On enlève le prix à la somme donnée.",
                        "On ajoute le prix à la somme donnée.",
                        "On rend toute la somme donnée au client."), 0)),
                Serre.Choice("kc3", "Ticket 3", "Un jus à 2 € et une glace à 3 €. Le client donne 10 €. Combien lui rends-tu ?",
                    listOf("8 €", "7 €", "5 €"), 2,
                    "2 + 3 = 5 €, puis 10 − 5 = 5 : tu rends 5 €.",
                    hint = "Additionne d'abord les deux prix, puis compte jusqu'à 10."),
            ),
        ),
    )

    /**
     * Six CM2 market quests for quests(MARCHE, true). The step labels are expressions, and each
     * index ranks the result. In the percentage quest: 10 % of 50 = 5 (0), 25 % of 40 = 10 (1), 50
     * % of 30 = 15 (2), 20 % of 100 = 20 (3), 75 % of 40 = 30 (4). The profit quest ranks 50 − 45
     * = 5, 30 − 20 = 10, 80 − 65 = 15, 45 − 25 = 20 and 90 − 60 = 30 the same way. Both carry
     * quests reuse "etal-benef" and "etal-perte"; the second relabels them "réinvestir" and
     * "épargner".
     */
    private val marcheCm2 = listOf(
        Quest(
            Port.Quest("Les bourses des pourcentages",
                "Bonjour, je suis Lino, le marchand. Mes bourses portent des pourcentages, et je ne sais plus laquelle est la plus grosse !",
                "Ramasse les bourses du plus petit au plus grand montant.",
                "Tu calcules les pourcentages comme un vrai commerçant !"),
            Musee.Kind.STEPS,
            goal = "Du plus petit au plus grand montant.",
            start = "10 % de 50 €, c'est 50 ÷ 10 = 5 €. Commence par la plus petite.",
            steps = listOf(
                Musee.Step("km1", "25 % de 40 €", 1), Musee.Step("km2", "10 % de 50 €", 0),
                Musee.Step("km3", "75 % de 40 €", 4), Musee.Step("km4", "50 % de 30 €", 2),
                Musee.Step("km5", "20 % de 100 €", 3),
            ),
        ),
        Quest(
            Port.Quest("Bénéfice ou perte",
                "Chaque stand a acheté sa marchandise, puis l'a vendue. A-t-il gagné ou perdu de l'argent ?",
                "Porte chaque cagette au bon étal : bénéfice d'un côté, perte de l'autre.",
                "Tous les comptes sont rangés !"),
            Musee.Kind.CARRY,
            goal = "Vente − achat : bénéfice ▲ étal  ·  perte ● étal",
            start = "Sur chaque cagette : ce que le stand a vendu, moins ce qu'il a payé.",
            to = "le bon étal",
            pieces = listOf(
                Musee.Piece("kn1", "30 € − 18 €", "cagette", "etal-benef",
                    "30 − 18 = 12 € de plus que ce qu'il a payé : c'est un bénéfice."),
                Musee.Piece("kn2", "20 € − 26 €", "cagette", "etal-perte",
                    "Il a vendu 20 € mais payé 26 € : il lui manque 6 €, c'est une perte."),
                Musee.Piece("kn3", "45 € − 40 €", "cagette", "etal-benef",
                    "45 − 40 = 5 € de plus que ce qu'il a payé : c'est un bénéfice."),
                Musee.Piece("kn4", "15 € − 21 €", "cagette", "etal-perte",
                    "Il a vendu 15 € mais payé 21 € : il lui manque 6 €, c'est une perte."),
            ),
            dests = linkedMapOf("etal-benef" to "▲ bénéfice",
                "etal-perte" to "● perte"),
        ),
        Quest(
            Port.Quest("Les soldes du marché",
                "Ce matin, il y a des soldes et des comptes à faire. Trois tickets attendent leur réponse.",
                "Touche chaque ticket et réponds à sa question.",
                "Tous les tickets sont justes !"),
            Musee.Kind.CHOICE,
            goal = "Touche un ticket et réponds à sa question.",
            start = "Les tickets sont près des étals. Allons les voir !",
            choices = listOf(
                Serre.Choice("ko1", "Ticket 1", "Une glace coûte 4 €. Elle est soldée de 25 %. Quel est son nouveau prix ?",
                    listOf("1 €", "3 €", "3,75 €"), 1,
                    "25 % de 4 €, c'est un quart de 4 €, soit 1 €. 4 − 1 = 3 €.",
                    hint = "25 %, c'est un quart. Calcule un quart de 4 €, puis retire-le du prix.",
                    why = IslesForms.Why(listOf(
                        "25 %, c'est la moitié du prix.",
                        "25 %, c'est un dixième du prix.",
                        "25 %, c'est un quart : on enlève un quart du prix."), 2)),
                Serre.Choice("ko2", "Ticket 2", "Le stand gagne 60 € et en met 10 % de côté. Combien met-il de côté ?",
                    listOf("6 €", "10 €", "54 €"), 0,
                    "10 % de 60 €, c'est 60 ÷ 10 = 6 €.",
                    hint = "10 %, c'est une part sur dix. Partage 60 € en dix parts égales.",
                    why = IslesForms.Why(listOf(
                        "10 %, c'est 60 divisé par 10.",
                        "10 %, c'est 60 moins 10.",
                        "10 %, c'est 60 multiplié par 10."), 0)),
                Serre.Choice("ko3", "Ticket 3", "Un bracelet acheté 2 € est vendu 3 €. Quel bénéfice sur 10 bracelets ?",
                    listOf("1 €", "30 €", "10 €"), 2,
                    "3 − 2 = 1 € de bénéfice par bracelet, donc 10 × 1 = 10 €.",
                    hint = "Calcule le bénéfice d'un bracelet (prix de vente moins prix d'achat), puis multiplie.",
                    why = IslesForms.Why(listOf(
                        "Le bénéfice est la vente plus l'achat.",
                        "Le bénéfice est la vente moins l'achat, pour chaque bracelet.",
                        "Le bénéfice est le prix d'achat."), 1)),
            ),
        ),
        Quest(
            Port.Quest("Les bourses des bénéfices",
                "Cinq stands m'ont donné leurs comptes. Lequel a fait le plus petit bénéfice ?",
                "Ramasse les bourses du plus petit au plus grand bénéfice.",
                "Tu sais calculer un bénéfice !"),
            Musee.Kind.STEPS,
            goal = "Bénéfice = vente − achat. Du plus petit au plus grand.",
            start = "Sur chaque bourse : la vente moins l'achat. Le bénéfice, c'est ce qui reste.",
            steps = listOf(
                Musee.Step("km1", "30 € − 20 €", 1), Musee.Step("km2", "50 € − 45 €", 0),
                Musee.Step("km3", "90 € − 60 €", 4), Musee.Step("km4", "80 € − 65 €", 2),
                Musee.Step("km5", "45 € − 25 €", 3),
            ),
        ),
        Quest(
            Port.Quest("Réinvestir ou épargner",
                "Les commerçants ont des idées pour leur argent. Chaque idée a sa place : je range seulement, je ne choisis pas pour eux.",
                "Porte chaque idée au bon étal : réinvestir dans le stand d'un côté, épargner de l'autre.",
                "Les idées sont rangées. C'est à chaque commerçant de choisir !"),
            Musee.Kind.CARRY,
            goal = "Réinvestir ▲ étal  ·  Épargner ● étal",
            start = "Touche une cagette : chacune porte une idée.",
            to = "le bon étal",
            pieces = listOf(
                Musee.Piece("kn1", "plus de fruits", "cagette", "etal-benef",
                    "Acheter de quoi vendre plus, c'est remettre l'argent dans le stand : on réinvestit."),
                Musee.Piece("kn2", "garder 20 €", "cagette", "etal-perte",
                    "Garder de l'argent sans le dépenser, c'est épargner."),
                Musee.Piece("kn3", "une enseigne", "cagette", "etal-benef",
                    "Une enseigne sert au stand : l'argent retourne dans le stand, on réinvestit."),
                Musee.Piece("kn4", "10 € au livret", "cagette", "etal-perte",
                    "Mettre de l'argent sur un livret, c'est épargner."),
            ),
            dests = linkedMapOf("etal-benef" to "▲ réinvestir",
                "etal-perte" to "● épargner"),
        ),
        Quest(
            Port.Quest("Prix qui montent",
                "Les prix changent au marché. Trois tickets attendent leur réponse.",
                "Touche chaque ticket et réponds à sa question.",
                "Bravo, tu fais les comptes d'un vrai marché !"),
            Musee.Kind.CHOICE,
            goal = "Touche un ticket et réponds à sa question.",
            start = "Les tickets sont près des étals. Allons les voir !",
            choices = listOf(
                Serre.Choice("ko1", "Ticket 1", "Un bracelet coûte 10 €. Son prix monte de 20 %. Quel est son nouveau prix ?",
                    listOf("8 €", "12 €", "30 €"), 1,
                    "20 % de 10 €, c'est 2 €. 10 + 2 = 12 €.",
                    hint = "Calcule d'abord 20 % de 10 € (un cinquième), puis ajoute-le au prix.",
                    why = IslesForms.Why(listOf(
                        "Une hausse de 20 %, c'est un retrait de 2 €.",
                        "Une hausse de 20 %, c'est 20 € de plus.",
                        "20 % de 10 €, c'est 2 € : on l'ajoute au prix."), 2)),
                Serre.Choice("ko2", "Ticket 2", "Sur 40 clients, 25 % achètent une crêpe. Combien de clients achètent une crêpe ?",
                    listOf("10", "15", "25"), 0,
                    "25 %, c'est un quart. 40 ÷ 4 = 10 clients.",
                    hint = "25 %, c'est un quart : partage les clients en quatre groupes égaux.",
                    why = IslesForms.Why(listOf(
                        "25 % de 40, c'est 40 − 25.",
                        "25 %, c'est un quart : 40 ÷ 4.",
                        "25 % de 40, c'est 25 tout rond."), 1)),
                Serre.Choice("ko3", "Ticket 3", "Tu places 100 étoiles à 5 % par semaine. Combien d'étoiles gagnes-tu la première semaine ?",
                    listOf("105", "10", "5"), 2,
                    "5 % de 100, c'est 5 : tu gagnes 5 étoiles, et tu en as 105 en tout.",
                    hint = "Les pourcents se comptent pour cent. Combien de centaines d'étoiles as-tu placées, et que rapporte une centaine ?"),
            ),
        ),
    )

}
