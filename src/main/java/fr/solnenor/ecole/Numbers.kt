/*
 * Defines the exercises of the numbers module, in two sets of six quests chosen by a hard flag.
 * quests gives each quest's story text and shortGoal its short instruction. tasks builds, for a
 * quest index, the exercises behind the "a1".."a3" arch targets or the "k1"/"k2" cargo targets.
 * Each Task holds value slots, an optional running summary, a worked answer and a check. check
 * takes an IntArray ordered like the slots and returns null when the answer is right, otherwise a
 * feedback sentence. The quest index must match across quests, tasks, targets and cargo.
 */
package fr.solnenor.ecole

/** Module Nombres : les quêtes et les travaux du port de Firmin. */
object Numbers {
    const val ID = "nombres"
    const val KEEPER = "Firmin"
    const val STARS = 5
    /**
     * Only delegates to Port.hard with the same store and child.
     */
    fun hard(store: Store, kid: Kid) = Port.hard(store, kid)

    /**
     * Each list has six quests in the same order as the matching branch of tasks. In easy mode
     * quests 0 and 3 count, 1 and 4 share and 2 and 5 repair. In hard mode the order is dose,
     * convert, prorata, twice.
     */
    fun quests(hard: Boolean): List<Port.Quest> = if (!hard) listOf(
        Port.Quest(
            "Compter les pierres",
            "Bonjour, je suis Firmin, le cantonnier. Les trois arches du chemin sont tombées !",
            "Touche une arche et pose le bon nombre de pierres. Les pierres arrivent par paquets de 2, de 5 ou de 10.",
            "Les trois arches tiennent debout, merci !"
        ),
        Port.Quest(
            "Partager la cargaison",
            "Les barques vont livrer des pierres de l'autre côté. Le partage doit être juste.",
            "Touche une cargaison sur le quai. Partage-la entre les trois barques : autant dans chaque barque, et rien ne reste sur le quai.",
            "Les barques sont chargées pareil, bravo !"
        ),
        Port.Quest(
            "Réparer les arches",
            "Le vent a abîmé les arches : certaines sont trop courtes, d'autres trop longues.",
            "Touche une arche. Ajoute ou retire des pierres pour qu'elle ait juste la bonne longueur.",
            "Les arches ont la bonne longueur, le chemin est réparé !"
        ),
        Port.Quest(
            "Les grandes arches",
            "J'ai agrandi mes arches. Il leur faut beaucoup plus de pierres !",
            "Touche une arche et pose le bon nombre de pierres. Les pierres arrivent par paquets de 2, de 5 ou de 10.",
            "Les grandes arches tiennent debout, merci !"
        ),
        Port.Quest(
            "La livraison du marché",
            "Les barques partent au marché avec des caisses et des paniers.",
            "Touche une cargaison sur le quai. Partage-la entre les trois barques : autant dans chaque barque, et rien ne reste sur le quai.",
            "Les barques partent au marché, bravo !"
        ),
        Port.Quest(
            "Après la tempête",
            "La tempête a encore abîmé les arches : trop courtes ou trop longues.",
            "Touche une arche. Ajoute ou retire des pierres pour qu'elle ait juste la bonne longueur.",
            "Les arches ont retrouvé leur longueur, merci !"
        )
    ) else listOf(
        Port.Quest(
            "Doser les pierres",
            "Bonjour, je suis Firmin, le cantonnier. Mes arches se réparent avec des pierres taillées : des demis, des tiers et des sixièmes.",
            "Touche une arche. Avec des pierres de 1/2, 1/3 et 1/6, atteins exactement la longueur demandée.",
            "Les trois arches ont la longueur exacte, merci !"
        ),
        Port.Quest(
            "Convertir les mesures",
            "J'ai mesuré les arches en mètres, mais mes pierres se posent au centimètre.",
            "Touche une arche. Je te donne sa longueur en mètres : pose-la en centimètres.",
            "Toutes les mesures sont justes au centimètre !"
        ),
        Port.Quest(
            "Charger les barques",
            "Deux barques partent : la barque A porte 2 parts, la barque B en porte 3.",
            "Touche un chargement sur le quai. Répartis-le entre A et B au prorata : 2 parts pour A, 3 parts pour B.",
            "Les barques sont chargées au prorata, bravo !"
        ),
        Port.Quest(
            "Les arches du pont",
            "Le pont a besoin de nouvelles arches, taillées dans les mêmes pierres : des demis, des tiers et des sixièmes.",
            "Touche une arche. Avec des pierres de 1/2, 1/3 et 1/6, atteins exactement la longueur demandée.",
            "Les arches du pont ont la longueur exacte, merci !"
        ),
        Port.Quest(
            "Les petites mesures",
            "J'ai mesuré d'autres arches en mètres. Certaines font moins d'un mètre.",
            "Touche une arche. Je te donne sa longueur en mètres : pose-la en centimètres.",
            "Toutes les mesures sont justes au centimètre !"
        ),
        Port.Quest(
            "Le grand chargement",
            "Les barques A et B repartent. A porte toujours 2 parts, B en porte 3.",
            "Touche un chargement sur le quai. Répartis-le entre A et B au prorata : 2 parts pour A, 3 parts pour B.",
            "Le grand chargement est réparti au prorata, bravo !"
        )
    )

    /** Consigne courte pour la bulle et le panneau. */
    fun shortGoal(hard: Boolean, quest: Int): String = if (!hard) when (IsleQuests.slot(quest)) {
        // The text is picked from the value IsleQuests.slot returns for the quest, not from the
        // quest index itself.
        0 -> "Touche une arche et pose le bon nombre de pierres."
        1 -> "Touche une cargaison et partage-la entre les 3 barques."
        else -> "Touche une arche : ajoute ou retire des pierres."
    } else when (IsleQuests.slot(quest)) {
        0 -> "Touche une arche : longueur exacte avec 1/2, 1/3, 1/6."
        1 -> "Touche une arche : pose sa mesure en centimètres."
        else -> "Touche un chargement : A 2 parts, B 3 parts."
    }

    /**
     * start is the value a slot begins at, and min and max bound it. steps holds the amounts given
     * for that slot, for example the packet size when counting or 100, 10 and 1 for centimetres.
     */
    data class Slot(val label: String, val steps: List<Int>, val start: Int = 0, val max: Int = 999, val min: Int = 0)

    /**
     * total is optional and builds a live summary from the current slot values. check returns null
     * for a right answer, otherwise the message to show.
     */
    class Task(
        val id: String,
        val title: String,
        val prompt: String,
        val slots: List<Slot>,
        val total: ((IntArray) -> String)? = null,
        val solution: String = "",
        val check: (IntArray) -> String?
    )

    /** Cibles des travaux de la quête courante : les 3 arches, ou les 2 cargaisons. */
    fun targets(hard: Boolean, quest: Int): List<String> =
        if (cargo(hard, quest)) listOf("k1", "k2") else listOf("a1", "a2", "a3")

    /**
     * The quest is a cargo quest when its slot is 1 in easy mode or 2 in hard mode. These are the
     * share and prorata quests, whose tasks use the ids k1 and k2.
     */
    fun cargo(hard: Boolean, quest: Int) = IsleQuests.slot(quest) == if (!hard) 1 else 2

    /**
     * Easy mode names three boats and hard mode only two, so "b3" gives null in hard mode, as does
     * any unknown id.
     */
    fun boatLabel(hard: Boolean, id: String): String? = if (!hard) when (id) {
        "b1" -> "1"; "b2" -> "2"; "b3" -> "3"; else -> null
    } else when (id) {
        "b1" -> "A · 2 parts"; "b2" -> "B · 3 parts"; else -> null
    }

    /**
     * Returns null when the id is not among the quest's tasks, which includes every id for a quest
     * outside 0..5.
     */
    fun task(hard: Boolean, quest: Int, id: String): Task? =
        tasks(hard, quest).firstOrNull { it.id == id }

    /**
     * A quest index outside 0..5 gives an empty list.
     */
    fun tasks(hard: Boolean, quest: Int): List<Task> = if (!hard) when (quest) {
        // For a1 the target is 16 in packets of 2, so the slot allows 0 to 16 + 2×5 = 26 stones.
        0 -> listOf(count("a1", 1, 2, 16), count("a2", 2, 5, 35), count("a3", 3, 10, 70))
        1 -> listOf(share("k1", "sacs", 18), share("k2", "tonneaux", 24))
        2 -> listOf(repair("a1", 1, 9, 12), repair("a2", 2, 15, 11), repair("a3", 3, 17, 23))
        3 -> listOf(count("a1", 1, 5, 45), count("a2", 2, 10, 90), count("a3", 3, 2, 18))
        4 -> listOf(share("k1", "caisses", 21), share("k2", "paniers", 27))
        5 -> listOf(repair("a1", 1, 20, 14), repair("a2", 2, 8, 13), repair("a3", 3, 25, 30))
        else -> emptyList()
    } else when (quest) {
        0 -> listOf(dose("a1", 1, 9), dose("a2", 2, 14), dose("a3", 3, 11))
        1 -> listOf(convert("a1", 1, "2,45", 245), convert("a2", 2, "1,8", 180), convert("a3", 3, "3,07", 307))
        2 -> listOf(prorata("k1", "sacs", 30), prorata("k2", "sacs", 45))
        3 -> listOf(dose("a1", 1, 10), dose("a2", 2, 15), dose("a3", 3, 7))
        4 -> listOf(convert("a1", 1, "0,75", 75), convert("a2", 2, "4,2", 420), convert("a3", 3, "1,06", 106))
        5 -> listOf(prorata("k1", "tonneaux", 35), prorata("k2", "sacs", 50))
        else -> emptyList()
    }

    /**
     * Words are singular for 0 or 1 by dropping a trailing "x" and then a trailing "s". So 1
     * "tonneaux" gives "1 tonneau", 0 "sacs" gives "0 sac" and 3 "paniers" stays plural.
     */
    fun qty(n: Int, plural: String) =
        "$n " + if (n <= 1) plural.removeSuffix("x").removeSuffix("s") else plural

    /**
     * The slot can go up to five packets past the target, so overshooting stays possible. The
     * summary counts whole packets by integer division: 16 with packets of 2 reads "8 paquets de
     * 2".
     */
    private fun count(id: String, n: Int, by: Int, target: Int) = Task(
        id = id,
        title = "Arche $n",
        prompt = "Cette arche a besoin de $target pierres. Elles arrivent par paquets de $by.",
        slots = listOf(Slot("Pierres posées", listOf(by), 0, target + by * 5)),
        total = { v -> "${v[0] / by} paquet" + (if (v[0] / by > 1) "s" else "") + " de $by" },
        solution = "$target pierres, c'est ${target / by} paquets de $by.",
        check = { v ->
            when {
                // Only an exact count passes. Counts below or above the target get different
                // hints.
                v[0] == target -> null
                v[0] < target -> "Il manque des pierres : tu en as posé ${v[0]}, il en faut $target. Compte encore de $by en $by."
                else -> "C'est trop : ${v[0]} pierres, il en faut $target. Enlève un paquet de $by et recompte."
            }
        }
    )

    /**
     * Every total used here (18, 24, 21, 27) divides by 3, so the worked answer total / 3 is
     * exact. Each boat is capped at the whole cargo.
     */
    private fun share(id: String, what: String, total: Int) = Task(
        id = id,
        title = "Cargaison de $total $what",
        prompt = "Partage les $total $what entre les trois barques : autant dans chacune, sans rien laisser sur le quai.",
        slots = listOf(
            Slot("Barque 1", listOf(1), 0, total),
            Slot("Barque 2", listOf(1), 0, total),
            Slot("Barque 3", listOf(1), 0, total)
        ),
        total = { v ->
            val rest = total - v.sum()
            if (rest >= 0) "Sur le quai : " + qty(rest, what) else "Il manque " + qty(-rest, what) + " sur le quai !"
        },
        solution = "$total ÷ 3 = ${total / 3} dans chaque barque.",
        check = { v ->
            when {
                // The sum is checked before fairness, so unequal boats are only reported once the
                // whole cargo is loaded. For 24 only 8, 8 and 8 passes.
                v.sum() < total -> "Il reste " + qty(total - v.sum(), what) + " sur le quai. Tout doit partir."
                v.sum() > total -> "Tu as mis ${v.sum()} $what, il n'y en a que $total."
                v[0] != v[1] || v[1] != v[2] ->
                    "Ce n'est pas juste : ${v[0]}, ${v[1]} et ${v[2]}. Chaque barque doit en avoir autant."
                else -> null
            }
        }
    )

    /**
     * The slot starts at the arch's current length, now, within 0..40. The summary reports the
     * change from now rather than the length.
     */
    private fun repair(id: String, n: Int, now: Int, target: Int) = Task(
        id = id,
        title = "Arche $n",
        prompt = "Cette arche doit mesurer $target pierres. Pour l'instant, elle en a $now.",
        slots = listOf(Slot("Pierres de l'arche", listOf(1), now, 40, 0)),
        total = { v ->
            when (val d = v[0] - now) {
                // With now = 9, a value of 12 reads "Tu en as ajouté 3" and 7 reads "Tu en as
                // retiré 2".
                0 -> "Rien de changé"; else -> if (d > 0) "Tu en as ajouté $d" else "Tu en as retiré ${-d}"
            }
        },
        solution = "L'arche a $now pierres et en veut $target : il faut " +
            (if (target > now) "ajouter ${target - now}." else "retirer ${now - target}."),
        check = { v ->
            when {
                v[0] == target -> null
                v[0] < target -> "Trop courte : ${v[0]} pierres, il en faut $target. Ajoute des pierres."
                else -> "Trop longue : ${v[0]} pierres, il en faut $target. Retire des pierres."
            }
        }
    )

    // --- Fractions de mètre (unité = 1/6 m, le mètre vaut 6 en unité) ---

    /** Écrit un entier, avec un vrai signe moins s'il est négatif. */
    fun signe(n: Int) = if (n < 0) "−${-n}" else "$n"

    /** Écrit un nombre de sixièmes en entiers + fractions : 9 → « 1 et 1/2 », 14 → « 2 et 1/3 ». */
    fun sixths(n: Int): String {
        if (n == 0) return "0"
        val i = n / 6
        val r = n % 6
        if (r == 0) return "$i"
        val pgcd = gcd(r, 6)
        val frac = "${r / pgcd}/${6 / pgcd}"
        return if (i == 0) frac else "$i et $frac"
    }

    /**
     * Euclid's algorithm. Here it is only called with r in 1..5 and 6, so the result is 1, 2 or 3.
     */
    private fun gcd(a: Int, b: Int): Int = if (b == 0) a else gcd(b, a % b)

    /** Phrase de corrigé pour une cible exprimée en sixièmes : des demis, puis un tiers ou un sixième pour le reste. */
    private fun doseAnswer(t: Int): String {
        val h = t / 3
        val k = t % 3
        val pieces = listOfNotNull(
            if (h > 0) "$h pierre" + (if (h > 1) "s" else "") + " de 1/2" else null,
            if (k == 2) "1 pierre de 1/3" else null,
            if (k == 1) "1 pierre de 1/6" else null
        )
        return "Par exemple " + pieces.joinToString(" et ") + "."
    }

    /** Consigne et corrigé de doser, dérivés de la cible en sixièmes. */
    private fun dose(id: String, n: Int, target6: Int) = Task(
        id = id,
        title = "Arche $n",
        prompt = "Cette arche doit mesurer exactement ${sixths(target6)} mètre" +
            (if (target6 >= 12) "s" else "") + ". Choisis tes pierres de 1/2, 1/3 et 1/6.",
        slots = listOf(
            Slot("Pierres de 1/2", listOf(1), 0, 12),
            Slot("Pierres de 1/3", listOf(1), 0, 12),
            Slot("Pierres de 1/6", listOf(1), 0, 12)
        ),
        total = { v -> "Longueur : " + sixths(v[0] * 3 + v[1] * 2 + v[2]) + " (il faut " + sixths(target6) + ")" },
        solution = doseAnswer(target6),
        check = { v ->
            val len = v[0] * 3 + v[1] * 2 + v[2]
            when {
                // Each branch passes sixths a positive difference, since the shorter length is
                // always subtracted from the longer one.
                len == target6 -> null
                len < target6 -> "Trop court : tu as ${sixths(len)}, il faut ${sixths(target6)}. " +
                    "Il manque ${sixths(target6 - len)}."
                else -> "Trop long : tu as ${sixths(len)}, il faut ${sixths(target6)}. " +
                    "Il y a ${sixths(len - target6)} de trop."
            }
        }
    )

    /**
     * The metre value is a display string and is never parsed. Only the integer cm is compared.
     */
    private fun convert(id: String, n: Int, meters: String, cm: Int) = Task(
        id = id,
        title = "Arche $n",
        prompt = "J'ai mesuré cette arche : $meters m. Pose sa longueur en centimètres.",
        slots = listOf(Slot("Centimètres", listOf(100, 10, 1), 0, 999)),
        total = { v -> "${v[0]} cm" },
        solution = "$meters m = $cm cm.",
        check = { v ->
            when {
                v[0] == cm -> null
                // This catches a shift of one place either way: 245 cm typed as 24 (245 / 10 by
                // integer division), or 180 cm typed as 18 (18 × 10).
                v[0] == cm / 10 || v[0] * 10 == cm ->
                    "Pas ${v[0]} cm. Tu n'as décalé que d'un rang : 1 m = 100 cm, " +
                        "la virgule de $meters avance de deux rangs."
                // Reached only when the value fits the 999 cap, for example 75 cm typed as 750.
                v[0] == cm * 10 -> "Pas ${v[0]} cm, c'est trop. 1 m = 100 cm : " +
                    "la virgule de $meters avance de deux rangs, pas trois."
                else -> "Pas ${v[0]} cm. 1 m = 100 cm : la virgule de $meters avance de deux rangs vers la droite."
            }
        }
    )

    /**
     * Every total here (30, 45, 35, 50) divides by 5, so one share is total / 5. A takes two
     * shares and B three: for 30 that is 12 and 18.
     */
    private fun prorata(id: String, what: String, total: Int) = Task(
        id = id,
        title = "Chargement de $total $what",
        prompt = "Répartis les $total $what au prorata : la barque A porte 2 parts, la barque B en porte 3.",
        slots = listOf(
            Slot("Barque A (2 parts)", listOf(1, 5), 0, total),
            Slot("Barque B (3 parts)", listOf(1, 5), 0, total)
        ),
        total = { v ->
            val rest = total - v.sum()
            if (rest >= 0) "Sur le quai : " + qty(rest, what) else "Il manque " + qty(-rest, what) + " sur le quai !"
        },
        solution = "${total} ÷ 5 = ${total / 5} par part : A en prend ${total / 5 * 2}, B en prend ${total / 5 * 3}.",
        check = { v ->
            when {
                v.sum() < total -> "Il reste " + qty(total - v.sum(), what) + " sur le quai. Tout doit partir."
                v.sum() > total -> "Tu as mis ${v.sum()} $what, il n'y en a que $total."
                // Cross-multiplying tests the 2:3 ratio without division. Together with the sum
                // check, 12 and 18 for 30 is the only answer that passes (36 = 36).
                v[0] * 3 != v[1] * 2 -> "Ce n'est pas au prorata. A et B font 5 parts en tout : " +
                    "une part vaut $total ÷ 5. A en prend 2, B en prend 3."
                else -> null
            }
        }
    )
}
