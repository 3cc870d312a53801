/*
 * Serves as the fixed content source for the greenhouse science area at two levels, each with two
 * rounds: quest texts, one-line goals, bin titles, items to sort, pot questions, thermometer tasks
 * with their checks, and labels to put in order. Every builder takes the hard flag and a round.
 * Round 1 switches to a private second-round builder, and any other round gives the first. The
 * middle activity depends on the level: choices returns items only on the simple level, and thermo
 * only on the hard one. Lists are rebuilt on each call, and the object holds no mutable state.
 */
package fr.solnenor.ecole

/**
 * SCIENCES — « La Serre de Rose ».
 *
 * Au niveau simple : trier le vivant et le non-vivant, puis les plantes et les
 * animaux ; trouver ce qui manque à une plante ; remettre dans l'ordre le cycle
 * de vie du haricot puis de la grenouille.
 * Au niveau difficile : trier les ressources renouvelables et celles qui
 * s'épuisent ; régler un thermomètre aux changements d'état de l'eau ;
 * remettre dans l'ordre une chaîne alimentaire dont une étiquette est un piège.
 *
 * Chaque quête a deux manches (round 0 et round 1). [Item.bin] vaut
 * [BIN_GREEN] ou [BIN_GREY].
 */
object Serre {

    // ── Identité du lieu ───────────────────────────────────────────────────────
    const val ID = "sciences"
    const val KEEPER = "Rose"
    /**
     * Item.bin holds one of these two strings. binLabel compares only against BIN_GREEN, so any
     * other value, not just BIN_GREY, gets the grey title.
     */
    const val BIN_GREEN = "bac-vert"
    const val BIN_GREY = "bac-gris"

    const val STARS = 5

    /** Les trois réponses possibles aux questions sur les pots. */
    private val POTS = listOf("de la chaleur", "de la lumière", "de la terre")

    /**
     * Passes both arguments straight to Port.hard and returns its result unchanged; nothing else
     * in this object uses the store or the kid.
     */
    fun hard(store: Store, kid: Kid) = Port.hard(store, kid)

    // ═══════════════════════════════════════════════════════════════════════
    // Quêtes
    // ═══════════════════════════════════════════════════════════════════════
    fun quests(hard: Boolean): List<Port.Quest> = if (!hard) listOf(
        Port.Quest(
            "Trier le vivant",
            "Bonjour, je suis Rose, la jardinière. Tout s'est mélangé dans ma serre !",
            "Porte chaque panier dans le bon bac : ce qui est vivant dans le bac vert \u25CF, ce qui n'est pas vivant dans le bac gris \u25B2.",
            "Tout est bien trié, merci !"
        ),
        Port.Quest(
            "Les besoins des plantes",
            "Trois de mes plantes vont mal. Il leur manque quelque chose.",
            "Va voir les trois pots et choisis ce qui manque à chaque plante : de la chaleur, de la lumière ou de la terre.",
            "Mes plantes reprennent des forces, bravo !"
        ),
        Port.Quest(
            "La vie du haricot",
            "J'ai planté un haricot. Les étiquettes de sa vie sont tombées par terre.",
            "Ramasse les étiquettes dans l'ordre, de la graine jusqu'à la gousse.",
            "La vie du haricot est dans l'ordre !"
        ),
        Port.Quest(
            "Plante ou animal",
            "Mes paniers sont de nouveau mélangés. Cette fois, il faut ranger les plantes et les animaux.",
            "Porte chaque panier dans le bon bac : les plantes dans le bac vert \u25CF, les animaux dans le bac gris \u25B2.",
            "Plantes et animaux sont bien rangés, merci !"
        ),
        Port.Quest(
            "Les plantes malades",
            "Trois autres plantes vont mal. Il leur manque encore quelque chose.",
            "Va voir les trois pots et choisis ce qui manque à chaque plante : de la chaleur, de la lumière ou de la terre.",
            "Mes plantes vont mieux, bravo !"
        ),
        Port.Quest(
            "La vie de la grenouille",
            "Dans la mare de la serre, une grenouille a pondu. Les étiquettes de sa vie sont tombées par terre.",
            "Ramasse les étiquettes dans l'ordre, de l'œuf jusqu'à la grenouille.",
            "La vie de la grenouille est dans l'ordre !"
        )
    ) else listOf(
        // ── Niveau difficile ────────────────────────────────────────────────
        Port.Quest(
            "Les ressources",
            "Bonjour, je suis Rose, la jardinière. Ma serre doit marcher avec de l'énergie qui ne s'épuise pas.",
            "Porte chaque panier dans le bon bac : les ressources renouvelables dans le bac vert \u25CF, celles qui s'épuisent dans le bac gris \u25B2.",
            "Tout est bien trié, merci !"
        ),
        Port.Quest(
            "Les changements d'état",
            "Dans ma serre, l'eau change d'état : elle gèle, elle fond, elle bout.",
            "Touche le bac à glaçons, le verre et la bouilloire. Pour chacun, règle le thermomètre à la bonne température.",
            "Tu connais les changements d'état de l'eau, bravo !"
        ),
        Port.Quest(
            "La chaîne alimentaire",
            "Les étiquettes de ma chaîne alimentaire sont tombées. Attention, l'une d'elles n'en fait pas partie.",
            "Ramasse les étiquettes dans l'ordre : celui qui est mangé d'abord, puis celui qui le mange.",
            "La chaîne alimentaire est complète !"
        ),
        Port.Quest(
            "Les énergies de la côte",
            "Ma serre a besoin d'électricité. Il faut trier les ressources qui la produisent.",
            "Porte chaque panier dans le bon bac : les ressources renouvelables dans le bac vert \u25CF, celles qui s'épuisent dans le bac gris \u25B2.",
            "Tout est bien trié, merci !"
        ),
        Port.Quest(
            "La glace et la vapeur",
            "L'eau de la serre gèle, fond et s'évapore. Il faut régler mes thermomètres.",
            "Touche le bac à glaçons, le verre et la bouilloire. Pour chacun, règle le thermomètre à la bonne température.",
            "Tu sais à quelle température l'eau change d'état, bravo !"
        ),
        Port.Quest(
            "La chaîne du potager",
            "Au potager, quatre êtres vivants forment une chaîne alimentaire. Attention, l'une des étiquettes n'en fait pas partie.",
            "Ramasse les étiquettes dans l'ordre : celui qui est mangé d'abord, puis celui qui le mange.",
            "La chaîne du potager est complète !"
        )
    )

    /** L'objectif de la quête en une ligne. */
    fun shortGoal(hard: Boolean, quest: Int): String {
        // The round is read once and only matters on the simple level, where the two rounds sort
        // or order different things; the hard texts are shared by both rounds.
        val round = IsleQuests.round(quest)
        // On the simple level the slot picks the activity: 0 is the sorting bins, 1 the pots, and
        // any other slot the labels to pick up in order.
        if (!hard) return when (IsleQuests.slot(quest)) {
            // Round 0 sorts living against non-living and round 1 plants against animals, matching
            // binLabel and the two simple item lists.
            0 -> if (round == 0) "Vivant \u25CF bac vert  ·  Non vivant \u25B2 bac gris"
                 else "Plante \u25CF bac vert  ·  Animal \u25B2 bac gris"
            // One text serves both rounds, since both pot rounds offer the same three POTS
            // answers.
            1 -> "Touche un pot : chaleur, lumière ou terre ?"
            // Le haricot part de la graine ; la grenouille part de l'œuf.
            else -> if (round == 0) "Ramasse les étiquettes, de la graine à la gousse."
                    else "Ramasse les étiquettes, de l'œuf à la grenouille."
        }
        // On the hard level slot 0 is sorting resources, 1 the thermometers, and any other slot
        // the food chain with a trap.
        return when (IsleQuests.slot(quest)) {
            // Green stands for renewable and grey for depleting, the same split binLabel uses when
            // hard is true.
            0 -> "Renouvelable \u25CF bac vert  ·  S'épuise \u25B2 bac gris"
            1 -> "Règle le thermomètre : glaçons, verre, bouilloire."
            else -> "Ramasse la chaîne dans l'ordre. Une étiquette est un piège."
        }
    }

    // ═══════════════════════════════════════════════════════════════════════
    // TRI — les deux bacs
    // ═══════════════════════════════════════════════════════════════════════

    /** Le titre du bac. */
    fun binLabel(hard: Boolean, bin: String, round: Int = 0): String =
        if (bin == BIN_GREEN) {
            // The hard level ignores round: both hard rounds sort renewable against depleting
            // resources, so the green title is the same.
            if (hard) "\u25CF renouvelable"
            else if (round == 0) "\u25CF vivant" else "\u25CF plante"
        } else {
            // Reached for every bin that is not BIN_GREEN; the same round rule applies as for the
            // green title.
            if (hard) "\u25B2 s'épuise"
            else if (round == 0) "\u25B2 non vivant" else "\u25B2 animal"
        }

    /** L'indice de départ des étiquettes à ramasser. */
    fun startHint(hard: Boolean, round: Int = 0): String =
        if (hard) "Commence par ce qui ne mange personne."
        else if (round == 0) "Tout commence par une graine." else "Tout commence par un œuf."

    /**
     * Only round 1 switches to the second list; round 0 and any other value, such as 2 or -1, give
     * the first. The ids o1 to o4 repeat in every list, so an id names an item only together with
     * its level and round.
     */
    fun items(hard: Boolean, round: Int = 0): List<Item> = if (round == 1) items2(hard)
    else if (!hard) listOf(
        Item(
            "o1", "escargot", BIN_GREEN,
            "Un escargot naît, se nourrit, grandit et meurt : il est vivant."
        ),
        Item(
            "o2", "caillou", BIN_GREY,
            "Un caillou ne se nourrit pas et ne grandit pas : il n'est pas vivant."
        ),
        Item(
            "o3", "graine", BIN_GREEN,
            "Une graine est vivante : semée, elle germe et devient une plante."
        ),
        Item(
            "o4", "bouteille", BIN_GREY,
            "Une bouteille est fabriquée par l'homme : elle n'est pas vivante."
        )
    ) else listOf(
        // ── Niveau difficile : les ressources ─────────────────────────────────
        Item(
            "o1", "soleil", BIN_GREEN,
            "Le soleil brille chaque jour : son énergie se renouvelle."
        ),
        Item(
            "o2", "pétrole", BIN_GREY,
            "Le pétrole a mis des millions d'années à se former : une fois brûlé, il ne revient pas."
        ),
        Item(
            "o3", "vent", BIN_GREEN,
            "Le vent souffle toujours de nouveau : c'est une énergie renouvelable."
        ),
        Item(
            "o4", "charbon", BIN_GREY,
            "Le charbon vient de très vieilles forêts : on l'utilise plus vite qu'il ne se forme."
        )
    )

    // ── Deuxième manche ──────────────────────────────────────────────────────
    private fun items2(hard: Boolean): List<Item> = if (!hard) listOf(
        Item(
            "o1", "lapin", BIN_GREY,
            "Le lapin court, mange de l'herbe et respire : c'est un animal."
        ),
        Item(
            "o2", "chêne", BIN_GREEN,
            "Le chêne est un arbre : c'est une plante."
        ),
        Item(
            "o3", "papillon", BIN_GREY,
            "Le papillon est un insecte : c'est un animal."
        ),
        Item(
            "o4", "pissenlit", BIN_GREEN,
            "Le pissenlit est une fleur des prés : c'est une plante."
        )
    ) else listOf(
        // ── Niveau difficile : les ressources qui produisent l'électricité ──
        Item(
            "o1", "gaz naturel", BIN_GREY,
            "Le gaz naturel est une énergie fossile : il s'est formé sous terre en des millions d'années, et il s'épuise."
        ),
        Item(
            "o2", "marée", BIN_GREEN,
            "La marée monte et descend chaque jour : son énergie se renouvelle, comme à l'usine de la Rance, en Bretagne."
        ),
        Item(
            "o3", "uranium", BIN_GREY,
            "L'uranium des centrales nucléaires est une ressource en quantité limitée : il ne se renouvelle pas."
        ),
        Item(
            "o4", "chute d'eau", BIN_GREEN,
            "L'eau des rivières revient sans cesse avec la pluie : l'énergie d'une chute d'eau est renouvelable."
        )
    )

    /** Un objet à poser dans un bac. */
    data class Item(val id: String, val word: String, val bin: String, val hint: String)

    // ═══════════════════════════════════════════════════════════════════════
    // CHOIX — quel besoin manque aux 3 plantes (niveau simple)
    // ═══════════════════════════════════════════════════════════════════════

    /** Une plante malade : la question, les options, l'index de la bonne
     * réponse, un indice et, parfois, un « pourquoi » ([why]). */
    data class Choice(
        val id: String,
        val title: String,
        val question: String,
        val options: List<String>,
        val answer: Int,
        val explain: String,
        val picture: String? = null,
        val hint: String = "",
        val why: IslesForms.Why? = null
    )

    /**
     * Returns an empty list on the hard level, where slot 1 uses thermo instead. answer is an
     * index into POTS (0 heat, 1 light, 2 soil). In both pots that carry a why (round 1's third
     * pot and round 0's first), the second argument of Why points at the reason that matches the
     * explain text: 1 and 2 respectively.
     */
    fun choices(hard: Boolean, round: Int = 0): List<Choice> = if (hard) emptyList() else if (round == 1) listOf(
        Choice(
            "p1", "Pot 1",
            "Ce pot est resté sur le balcon pendant une nuit de gel. " +
                    "La plante ne pousse plus. Que lui manque-t-il ?",
            POTS,
            0,
            "Une plante a besoin de chaleur pour pousser : le gel l'arrête.",
            hint = "La nuit dernière, le pot est resté dehors quand il gelait. " +
                    "Qu'est-ce qui change dehors à ce moment-là ?"
        ),
        Choice(
            "p2", "Pot 2",
            "On a posé une plante dans un pot vide. " +
                    "Ses racines ne tiennent dans rien. Que lui manque-t-il ?",
            POTS,
            2,
            "Les racines doivent être dans la terre : c'est là que la plante tient et trouve sa nourriture.",
            hint = "Regarde ce que contient le pot. Les racines tiennent la plante : " +
                    "que doivent-elles avoir autour d'elles ?"
        ),
        Choice(
            "p3", "Pot 3",
            "Ce pot est rangé sous l'escalier de la cave, où il fait toujours noir. " +
                    "La plante est toute pâle. Que lui manque-t-il ?",
            POTS,
            1,
            "Dans le noir, une plante pâlit : il lui faut de la lumière pour fabriquer sa nourriture.",
            hint = "À la cave, il fait toujours noir. Qu'est-ce qu'une plante reçoit " +
                    "près d'une fenêtre, et pas ici ?",
            why = IslesForms.Why(
                listOf(
                    "Elle a trop chaud dans le noir.",
                    "Elle fabrique sa nourriture avec la lumière.",
                    "Elle ne boit pas dans le noir."
                ), 1
            )
        )
    ) else listOf(
        // Première manche : trois pots, les mêmes réponses possibles.
        Choice(
            "p1", "Pot 1",
            "Ce pot est resté au fond du placard. La plante est toute pâle et penchée. " +
                    "Que lui manque-t-il ?",
            POTS,
            1,
            "Dans le noir, une plante pâlit : il lui faut de la lumière pour fabriquer sa nourriture.",
            hint = "Au fond d'un placard, la porte est fermée. " +
                    "Qu'est-ce qui n'arrive pas jusqu'à la plante ?",
            why = IslesForms.Why(
                listOf(
                    "Elle a trop chaud dans le placard.",
                    "Elle ne boit pas dans le placard.",
                    "Elle fabrique sa nourriture avec la lumière."
                ), 2
            )
        ),
        Choice(
            "p2", "Pot 2",
            "Ce pot est resté dehors, devant la porte, en plein hiver. " +
                    "La plante a froid et ne pousse plus. Que lui manque-t-il ?",
            POTS,
            0,
            "Une plante a besoin de chaleur pour pousser : dans le froid de l'hiver, elle s'arrête.",
            hint = "On est en plein hiver, dehors. Pense à la température : " +
                    "est-ce bon pour faire pousser une plante ?"
        ),
        Choice(
            "p3", "Pot 3",
            "La graine est posée au fond d'un pot vide, sans rien autour. " +
                    "Que lui manque-t-il ?",
            POTS,
            2,
            "Pour tenir et trouver sa nourriture, la graine doit être dans la terre.",
            hint = "Il n'y a rien autour de la graine. " +
                    "Où une graine pousse-t-elle dans un jardin ?"
        )
    )

    // ═══════════════════════════════════════════════════════════════════════
    // NOMBRE — niveau difficile : l'eau au thermomètre (0 °C et 100 °C)
    // ═══════════════════════════════════════════════════════════════════════

    /** Les thermomètres à régler ; le dernier lambda de chaque tâche renvoie
     * null si la valeur est juste, sinon l'explication de l'erreur. */
    fun thermo(hard: Boolean, round: Int = 0): List<Numbers.Task> = if (!hard) emptyList() else if (round == 1)
        /**
         * The simple level gets no thermometer tasks; round 1 goes to thermo2 and every other
         * round to the list below. In each task the lambda before the last builds a text from s[0]
         * with the degree sign, and the last one returns null for a right setting or an
         * explanation otherwise.
         */
        thermo2()
    else listOf(
        Numbers.Task(
            "r1", "Bac à glaçons",
            "Les glaçons commencent à fondre. Règle le thermomètre à la " +
                    "température où la glace fond.",
            listOf(Numbers.Slot("Thermomètre (\u00b0C)", listOf(10, 1), 20, 120, -30)),
            { s -> "${Numbers.signe(s[0])} \u00b0C" }
        ) { s ->
            val t = s[0]
            // Branch order matters: 0 is tested before the negative and boiling cases, so only
            // exactly 0 passes. For example 5 misses all three tests and gets the already-melted
            // text, while 120 gets the boiling text.
            when {
                t == 0 -> null
                // Every negative setting lands here, with the value passed through Numbers.signe
                // into the message.
                t < 0 -> "\u00c0 ${Numbers.signe(t)} \u00b0C, la glace reste solide : elle ne fond pas encore. Elle fond juste au point de fusion."
                // Checked before the else, so 100 and above get the boiling text rather than the
                // melted one.
                t >= 100 -> "\u00c0 ${Numbers.signe(t)} \u00b0C, l'eau bout depuis longtemps. La glace fond bien plus t\u00f4t, au point de fusion."
                else -> "\u00c0 ${Numbers.signe(t)} \u00b0C, les glaçons auraient déjà fondu. Ils commencent à fondre juste au point de fusion."
            }
        },
        Numbers.Task(
            "r2", "Verre d'eau",
            "L'eau de ce verre est liquide. Règle le thermomètre à une " +
                    "température où elle reste liquide.",
            listOf(Numbers.Slot("Thermomètre (\u00b0C)", listOf(10, 1), -10, 120, -30)),
            { s -> "${Numbers.signe(s[0])} \u00b0C" }
        ) { s ->
            val t = s[0]
            // Liquid is accepted on 1..99 only, so the edges count as wrong answers: 0 falls to
            // the freezing text and 100 to the boiling one.
            when {
                t in 1..99 -> null
                // Covers 0 and every negative; what is left after the two tests is 100 and above.
                t <= 0 -> "À ${Numbers.signe(t)} °C, l'eau gèle : elle deviendrait de la glace, un solide. Liquide, c'est au-dessus de 0 °C."
                else -> "À ${Numbers.signe(t)} °C, l'eau bout : elle deviendrait de la vapeur, un gaz. Liquide, c'est en dessous de 100 °C."
            }
        },
        Numbers.Task(
            "r3", "Bouilloire",
            "L'eau de la bouilloire se met à bouillir. Règle le thermomètre " +
                    "à sa température d'ébullition.",
            listOf(Numbers.Slot("Thermomètre (\u00b0C)", listOf(10, 1), 20, 120, -30)),
            { s -> "${Numbers.signe(s[0])} \u00b0C" }
        ) { s ->
            val t = s[0]
            // Only exactly 100 passes. Any lower setting, negative ones included, gets the
            // not-yet-boiling text, and any higher one the already-boiling text.
            when {
                t == 100 -> null
                t < 100 -> "\u00c0 ${Numbers.signe(t)} \u00b0C, l'eau ne bout pas encore : elle reste liquide. Elle bout \u00e0 100 \u00b0C au niveau de la mer."
                else -> "\u00c0 ${Numbers.signe(t)} \u00b0C, elle bouillait d\u00e9j\u00e0. L'eau commence \u00e0 bouillir juste \u00e0 100 \u00b0C."
            }
        }
    )

    /** Deuxième manche : geler l'eau, garder la glace solide, ne garder que
     * la vapeur. */
    private fun thermo2(): List<Numbers.Task> {
        // g and u hold the same two values that round 0 writes inline as listOf(10, 1), and all
        // three tasks below share them.
        val g = 10; val u = 1
        return listOf(
        Numbers.Task(
            "r1", "Bac à glaçons",
            "J'ai mis de l'eau dans le bac. Règle le thermomètre à la " +
                    "température où l'eau se met à geler.",
            listOf(Numbers.Slot("Thermomètre (\u00b0C)", listOf(g, u), 20, 120, -30)),
            { s -> "${Numbers.signe(s[0])} \u00b0C" }
        ) { s ->
            val t = s[0]
            // Freezing is checked like melting in round 0: only 0 passes, negatives get the
            // already-frozen text and positives the still-liquid one.
            when {
                t == 0 -> null
                // Every setting above 0 lands here, as no separate boiling case is tested in this
                // task.
                t < 0 -> "À ${Numbers.signe(t)} °C, l'eau a déjà gelé. Elle se met à geler juste à la température où la glace fond."
                else -> "À ${Numbers.signe(t)} °C, l'eau reste liquide : elle ne gèle pas encore. Elle gèle à la température où la glace fond."
            }
        },
        Numbers.Task(
            "r2", "Verre au congélateur",
            "L'eau de ce verre est devenue de la glace, un solide. Règle le " +
                    "thermomètre à une température où elle reste solide.",
            listOf(Numbers.Slot("Thermomètre (\u00b0C)", listOf(g, u), 20, 120, -30)),
            { s -> "${Numbers.signe(s[0])} \u00b0C" }
        ) { s ->
            val t = s[0]
            // Here any negative passes, so -1 and -30 are both right. 0 is caught next with its
            // own text, because ice starts to melt there.
            when {
                t < 0 -> null
                t == 0 -> "À 0 °C, la glace commence à fondre. Pour qu'elle reste bien solide, il faut descendre en dessous."
                // Must come before the else, so that 100 and above get the vapour text; 1 to 99
                // fall to the melting text.
                t >= 100 -> "À ${Numbers.signe(t)} °C, l'eau bout : ce serait de la vapeur, un gaz. La glace reste solide en dessous de 0 °C."
                else -> "À ${Numbers.signe(t)} °C, la glace fondrait : l'eau serait liquide. Elle reste solide en dessous de 0 °C."
            }
        },
        Numbers.Task(
            "r3", "Bouilloire",
            "Toute l'eau de la bouilloire est partie en vapeur, un gaz. Règle " +
                    "le thermomètre à une température où l'eau ne peut être que de la vapeur.",
            listOf(Numbers.Slot("Thermomètre (\u00b0C)", listOf(g, u), 20, 120, -30)),
            { s -> "${Numbers.signe(s[0])} \u00b0C" }
        ) { s ->
            val t = s[0]
            // Only settings strictly above 100 pass, for example 101 or 120. 100 itself is
            // rejected, because liquid water is still present while it boils.
            when {
                t > 100 -> null
                t == 100 -> "À 100 °C, l'eau bout : il reste de l'eau liquide qui se change en vapeur. Seule la vapeur tient au-dessus de 100 °C."
                // Tested after the 100 case, so the else is left with 1 to 99, where water can
                // stay liquid.
                t <= 0 -> "À ${Numbers.signe(t)} °C, l'eau serait de la glace, un solide. La vapeur seule, c'est au-dessus de 100 °C."
                else -> "À ${Numbers.signe(t)} °C, l'eau peut rester liquide. Au niveau de la mer, seule la vapeur tient au-dessus de 100 °C."
            }
        })
    }

    // ═══════════════════════════════════════════════════════════════════════
    // ÉTAPES — cycles de vie et chaînes alimentaires
    // ═══════════════════════════════════════════════════════════════════════

    /** Une étiquette à ramasser ; [order] vaut -1 pour un piège. */
    data class Step(val id: String, val word: String, val order: Int, val hint: String)

    /**
     * Round 1 goes to steps2, and any other round to the lists below. order counts from 0 with no
     * gaps along the right sequence, while the list itself is shuffled: for the bean, graine 0,
     * germination 1, jeune plant 2, fleur 3, gousse 4. On the hard level the order is herbe 0,
     * criquet 1, grenouille 2, serpent 3, and the trap carries -1 and the only non-empty hint.
     */
    fun steps(hard: Boolean, round: Int = 0): List<Step> = if (round == 1) steps2(hard)
    else if (!hard) listOf(
        // Cycle de vie du haricot.
        Step("e1", "fleur", 3, ""),
        Step("e2", "graine", 0, ""),
        Step("e3", "gousse", 4, ""),
        Step("e4", "germination", 1, ""),
        Step("e5", "jeune plant", 2, "")
    ) else listOf(
        // ── Niveau difficile : une chaîne alimentaire et un piège ───────────
        Step("e1", "serpent", 3, ""),
        Step("e2", "herbe", 0, ""),
        Step("e3", "grenouille", 2, ""),
        Step(
            "e4", "caillou", -1,
            "Piège ! Un caillou ne se mange pas : il ne fait pas partie de la chaîne alimentaire."
        ),
        Step("e5", "criquet", 1, "")
    )

    /** Deuxième manche : la vie de la grenouille, ou la chaîne du potager. */
    private fun steps2(hard: Boolean): List<Step> = if (!hard) listOf(
        Step("e1", "tétard à pattes", 2, ""),
        Step("e2", "grenouille", 4, ""),
        Step("e3", "œuf", 0, ""),
        Step("e4", "jeune grenouille", 3, ""),
        Step("e5", "tétard", 1, "")
    ) else listOf(
        // ── Niveau difficile : la chaîne alimentaire d'un potager ──────────
        Step("e1", "mésange", 2, ""),
        Step(
            "e2", "rocher", -1,
            "Piège ! Un rocher ne se mange pas : il ne fait pas partie de la chaîne alimentaire."
        ),
        Step("e3", "chou", 0, ""),
        Step("e4", "épervier", 3, ""),
        Step("e5", "chenille", 1, "")
    )

    /**
     * The hard flag is not used: both levels give the same trophy text.
     */
    fun trophy(hard: Boolean): String =
        "une loupe dorée"

    /** La chaîne en texte : dans l'ordre de [ids] s'ils sont donnés, sinon
     * dans le bon ordre, pièges écartés. */
    fun chain(hard: Boolean, ids: List<String>? = null, round: Int = 0): String {
        // Rebuilds the steps for the same level and round, so an id is found only if it comes from
        // that list.
        val all = steps(hard, round)
        // With ids, the caller's order is kept as is: unknown ids are dropped by mapNotNull, a
        // listed trap stays in, and a repeated id repeats its word. Without ids, traps are removed
        // and the rest sorted by order; for hard round 0 that gives herbe → criquet → grenouille →
        // serpent.
        val ordered = if (ids != null)
            ids.mapNotNull { id -> all.find { it.id == id } }
        else all.filter { it.order >= 0 }.sortedBy { it.order }
        // Words are joined with an arrow between them; an empty ids list, or ids that match
        // nothing, give an empty string.
        return ordered.joinToString(" \u2192 ") { it.word }
    }
}
