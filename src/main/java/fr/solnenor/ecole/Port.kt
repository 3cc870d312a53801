/*
 * Supplies all the fixed content of the port mini-game: quest texts, word crates to sort between
 * two boats, captain's manifests with a blank to fill, and word crates to put back in sentence
 * order. Every content function takes a `hard` flag, which `hard(store, kid)` derives from the
 * kid's age as `Cine.ageOf(store.level(kid)) >= 9`, and most also take a `round` that picks one of
 * two fixed sets. Nothing is stored between calls: each call builds its lists again with `listOf`.
 * `sentence` derives the expected message from `words`, so the answer always follows the word
 * data.
 */
package fr.solnenor.ecole

/**
 * Le Port : trier les cargaisons des bateaux.
 * Les questions de règle réutilisent [IslesForms.Why] ; les jeux de caisses et messages sont propres au port.
 */
object Port {
    const val ID = "port"
    const val KEEPER = "Gaspard"
    const val STARS = 5

    /** Le niveau difficile s'ouvre à partir de 9 ans. */
    fun hard(store: Store, kid: Kid): Boolean =
        Cine.ageOf(store.level(kid)) >= 9

    /**
     * Four display texts per quest and no id field, so a quest is known only by its position in
     * the list from `quests`.
     */
    data class Quest(val title: String, val intro: String, val goal: String, val done: String)
    /**
     * `boat` holds the key of the correct boat, and every crate defined here uses either
     * "bateau-bleu" or "bateau-rouge". `boatLabel` treats any value other than "bateau-bleu" as
     * the red boat. `hint` defaults to empty, but every crate here supplies one.
     */
    data class Crate(val id: String, val word: String, val boat: String, val explain: String, val hint: String = "")
    /**
     * `answer` indexes into `options`, which has two entries at the easy level and three at the
     * hard level, so it must stay below `options.size`. `why` is set on only some manifests: m1
     * and m3 in easy round 0, and m2 in hard round 1. In each of them, the entry of `why`'s list
     * at the given index matches the manifest's `explain` text. For example, in easy m3 index 0 is
     * "« La mouette » : il n'y en a qu'une…".
     */
    data class Manifest(val id: String, val sentence: String, val options: List<String>, val answer: Int, val explain: String, val hint: String = "", val why: IslesForms.Why? = null)
    /** Une caisse-mot du message : [order] = sa place dans la phrase, ou -1 si c'est un mot en trop. */
    data class WordCrate(val id: String, val word: String, val order: Int, val hint: String)

    /**
     * Both levels return six quests with the same titles in the same order; only the intro, goal
     * and done texts differ. The exercise kinds repeat every three quests: sorting crates,
     * correcting manifests, building the message. The hard texts speak of past/future verbs,
     * agreement and a trap crate, matching the hard data below.
     */
    fun quests(hard: Boolean): List<Quest> = if (!hard) listOf(
        Quest("Les caisses mélangées", "Oh là là, toutes les caisses sont mélangées ! Chaque caisse porte un mot.", "Porte chaque caisse au bon bateau : les noms sur le bateau bleu ●, les verbes sur le bateau rouge ▲.", "Toutes les caisses sont à bord, merci !"),
        Quest("Le manifeste du capitaine", "Le capitaine a écrit trop vite. Il y a une faute sur chacun de ses trois manifestes.", "Va lire les trois manifestes et choisis le bon mot à chaque fois.", "Mes manifestes sont parfaits maintenant."),
        Quest("Le message du départ", "Le bateau rouge attend son message pour partir. Les mots sont sur des caisses.", "Ramasse les caisses dans l'ordre pour écrire la phrase. Elle commence par une majuscule et finit par un point.", "Le message est prêt, le bateau peut partir !"),
        Quest("La nouvelle cargaison", "Un nouveau bateau est arrivé, et ses caisses sont encore mélangées.", "Porte chaque caisse au bon bateau : les noms sur le bateau bleu ●, les verbes sur le bateau rouge ▲.", "La nouvelle cargaison est rangée, merci !"),
        Quest("Le carnet du marin", "Le marin a recopié trois phrases dans son carnet, avec une faute dans chacune.", "Va lire les trois manifestes et choisis le bon mot à chaque fois.", "Le carnet du marin est juste maintenant."),
        Quest("Le message de la mer", "Le bateau bleu veut envoyer un message au phare. Les mots sont sur des caisses.", "Ramasse les caisses dans l'ordre pour écrire la phrase. Elle commence par une majuscule et finit par un point.", "Le message est parti, bravo !"),
    ) else listOf(
        Quest("Les caisses mélangées", "Les caisses sont mélangées, et chacune porte un verbe conjugué.", "Porte chaque caisse au bon bateau : les verbes au passé sur le bateau bleu ●, ceux au futur sur le bateau rouge ▲.", "Toutes les caisses sont à bord, merci !"),
        Quest("Le manifeste du capitaine", "Le capitaine a fait trois fautes d'accord dans ses manifestes.", "Va lire les trois manifestes et corrige l'accord à chaque fois.", "Mes manifestes sont parfaits maintenant."),
        Quest("Le message du départ", "Le bateau rouge attend son message pour partir. Les morceaux de la phrase sont sur des caisses.", "Ramasse les caisses dans l'ordre pour écrire le message au futur. Attention, une caisse est un piège.", "Le message est prêt, le bateau peut partir !"),
        Quest("La nouvelle cargaison", "Un nouveau bateau est arrivé. Ses caisses portent des verbes conjugués.", "Porte chaque caisse au bon bateau : les verbes au passé sur le bateau bleu ●, ceux au futur sur le bateau rouge ▲.", "La nouvelle cargaison est rangée, merci !"),
        Quest("Le carnet du marin", "Le marin a fait trois fautes d'accord dans son carnet.", "Va lire les trois manifestes et corrige l'accord à chaque fois.", "Le carnet du marin est juste maintenant."),
        Quest("Le message de la mer", "Le capitaine prépare le départ du soir. Les morceaux de son message sont sur des caisses.", "Ramasse les caisses dans l'ordre pour écrire le message au futur. Attention, une caisse est un piège.", "Le message est prêt, le bateau peut partir !"),
    )

    /** Libellés des deux bateaux, selon le niveau. */
    fun boatLabel(hard: Boolean, boat: String): String = when (boat) {
        "bateau-bleu" -> if (hard) "● passé" else "● noms"
        else -> if (hard) "▲ futur" else "▲ verbes"
    }

    /** La mission de la quête, en une ligne. */
    fun shortGoal(hard: Boolean, quest: Int): String = when (IsleQuests.slot(quest)) {
        // Slot 0 is crate sorting. The ● and ▲ symbols and the blue/red pairing match the labels
        // that `boatLabel` returns for the same level.
        0 -> if (hard) "Passé ● bateau bleu  ·  Futur ▲ bateau rouge" else "Noms ● bateau bleu  ·  Verbes ▲ bateau rouge"
        // Slot 1 is the manifests, and the count of 3 matches the three manifests in every list
        // from `manifests`. The `else` branch takes every other slot value, including unexpected
        // ones, and gives the message goal.
        1 -> if (hard) "Corrige l'accord sur les 3 manifestes." else "Lis les 3 manifestes et choisis le bon mot."
        else -> if (hard) "Ramasse les morceaux dans l'ordre. Une caisse est un piège." else "Ramasse les mots dans l'ordre de la phrase."
    }

    /** Caisses à trier entre [bateau-bleu] et [bateau-rouge]. */
    fun crates(hard: Boolean, round: Int = 0): List<Crate> = if (!hard) {
        // Only `round == 0` selects the first set; any other value, including negative ones or
        // values above 1, gets the second set. Each set puts two crates on each boat. Ids c1–c4
        // are reused across rounds, so an id is unique only within one returned list.
        if (round == 0) listOf(
            Crate("c1", "chat", "bateau-bleu", "« chat » désigne un animal : c'est un nom.", hint = "Regarde la phrase : « Le chat dort. » Dans cette phrase, « chat » dit-il ce qu'on fait, ou ce dont on parle ?"),
            Crate("c2", "courir", "bateau-rouge", "« courir » dit ce qu'on fait : c'est un verbe.", hint = "Regarde la phrase : « Il aime courir. » Dans cette phrase, « courir » dit-il ce qu'on fait, ou ce dont on parle ?"),
            Crate("c3", "pomme", "bateau-bleu", "« pomme » désigne une chose : c'est un nom.", hint = "Regarde la phrase : « Léa mange une pomme. » Dans cette phrase, « pomme » dit-il ce qu'on fait, ou ce dont on parle ?"),
            Crate("c4", "chanter", "bateau-rouge", "« chanter » dit ce qu'on fait : c'est un verbe.", hint = "Regarde la phrase : « Elle aime chanter. » Dans cette phrase, « chanter » dit-il ce qu'on fait, ou ce dont on parle ?"),
        ) else listOf(
            Crate("c1", "sauter", "bateau-rouge", "« sauter » dit ce qu'on fait : c'est un verbe.", hint = "Regarde la phrase : « Il aime sauter. » Dans cette phrase, « sauter » dit-il ce qu'on fait, ou ce dont on parle ?"),
            Crate("c2", "maison", "bateau-bleu", "« maison » désigne une chose : c'est un nom.", hint = "Regarde la phrase : « La maison est grande. » Dans cette phrase, « maison » dit-il ce qu'on fait, ou ce dont on parle ?"),
            Crate("c3", "manger", "bateau-rouge", "« manger » dit ce qu'on fait : c'est un verbe.", hint = "Regarde la phrase : « Tu vas manger. » Dans cette phrase, « manger » dit-il ce qu'on fait, ou ce dont on parle ?"),
            Crate("c4", "fleur", "bateau-bleu", "« fleur » désigne une chose : c'est un nom.", hint = "Regarde la phrase : « Une fleur pousse. » Dans cette phrase, « fleur » dit-il ce qu'on fait, ou ce dont on parle ?"),
        )
    } else {
        // At the hard level the boat keys stay the same, and only their meaning changes. Blue
        // takes past forms (imparfait or passé composé) and red takes future forms, so sorting
        // code written for the easy level works unchanged, and only `boatLabel` tells the two
        // levels apart.
        if (round == 0) listOf(
            Crate("c1", "il chantait", "bateau-bleu", "« il chantait », c'est déjà arrivé : c'est du passé (imparfait).", hint = "Regarde la fin du verbe « il chantait » : est-ce arrivé avant aujourd'hui, ou pas encore ?"),
            Crate("c2", "tu partiras", "bateau-rouge", "« tu partiras » n'est pas encore arrivé : c'est du futur.", hint = "Regarde la fin du verbe « tu partiras » : est-ce arrivé avant aujourd'hui, ou pas encore ?"),
            Crate("c3", "nous avons ri", "bateau-bleu", "« nous avons ri », c'est déjà arrivé : c'est du passé (passé composé).", hint = "Regarde les deux mots du verbe « nous avons ri » : est-ce arrivé avant aujourd'hui, ou pas encore ?"),
            Crate("c4", "ils viendront", "bateau-rouge", "« ils viendront » n'est pas encore arrivé : c'est du futur.", hint = "Regarde la fin du verbe « ils viendront » : est-ce arrivé avant aujourd'hui, ou pas encore ?"),
        ) else listOf(
            Crate("c1", "je finirai", "bateau-rouge", "« je finirai » n'est pas encore arrivé : c'est du futur.", hint = "Regarde la fin du verbe « je finirai » : est-ce arrivé avant aujourd'hui, ou pas encore ?"),
            Crate("c2", "elle dansait", "bateau-bleu", "« elle dansait », c'est déjà arrivé : c'est du passé (imparfait).", hint = "Regarde la fin du verbe « elle dansait » : est-ce arrivé avant aujourd'hui, ou pas encore ?"),
            Crate("c3", "nous chanterons", "bateau-rouge", "« nous chanterons » n'est pas encore arrivé : c'est du futur.", hint = "Regarde la fin du verbe « nous chanterons » : est-ce arrivé avant aujourd'hui, ou pas encore ?"),
            Crate("c4", "vous êtes partis", "bateau-bleu", "« vous êtes partis », c'est déjà arrivé : c'est du passé (passé composé).", hint = "Regarde les deux mots du verbe « vous êtes partis » : est-ce arrivé avant aujourd'hui, ou pas encore ?"),
        )
    }

    /** Manifestes à corriger : choisir la bonne forme. [Manifest.answer] = index de la bonne option. */
    fun manifests(hard: Boolean, round: Int = 0): List<Manifest> = if (!hard) {
        // Each easy manifest offers the singular form at index 0 and the -nt plural at index 1.
        // `answer` is therefore 0 for a singular subject and 1 for a plural one. For example, m2
        // "Les marins ___ la voile." has answer 1, which gives "hissent".
        if (round == 0) listOf(
            Manifest("m1", "Le bateau ___ sur l'eau.", listOf("flotte", "flottent"), 0, "« Le bateau », il n'y en a qu'un : le verbe ne prend pas -nt.", hint = "Combien y a-t-il de bateaux dans la phrase ? Regarde le début de la phrase.", why = IslesForms.Why(listOf("« Le bateau » finit par -eau, donc le verbe prend -nt.", "« Le bateau » : il n'y en a qu'un, le verbe ne prend pas -nt.", "Le verbe prend toujours -nt."), 1)),
            Manifest("m2", "Les marins ___ la voile.", listOf("hisse", "hissent"), 1, "« Les marins », ils sont plusieurs : le verbe prend -nt.", hint = "Combien de marins font la manœuvre ? Regarde le début de la phrase."),
            Manifest("m3", "La mouette ___ au-dessus du port.", listOf("vole", "volent"), 0, "« La mouette », il n'y en a qu'une : pas de -nt.", hint = "Combien de mouettes volent au-dessus du port ? Regarde le début de la phrase.", why = IslesForms.Why(listOf("« La mouette » : il n'y en a qu'une, le verbe ne prend pas -nt.", "« La mouette » finit par -e, donc le verbe prend toujours -nt.", "Le verbe prend -nt quand on parle d'un oiseau."), 0)),
        ) else listOf(
            Manifest("m1", "Les vagues ___ contre le quai.", listOf("tape", "tapent"), 1, "« Les vagues », elles sont plusieurs : le verbe prend -nt.", hint = "Les vagues, est-ce une seule vague ou plusieurs ? Regarde le début de la phrase."),
            Manifest("m2", "Le marin ___ son bateau.", listOf("lave", "lavent"), 0, "« Le marin », il n'y en a qu'un : le verbe ne prend pas -nt.", hint = "Combien de marins lavent le bateau ? Regarde le début de la phrase."),
            Manifest("m3", "Les poissons ___ sous l'eau.", listOf("nage", "nagent"), 1, "« Les poissons », ils sont plusieurs : le verbe prend -nt.", hint = "Y a-t-il un seul poisson ou plusieurs ? Regarde le début de la phrase."),
        )
    } else {
        // Hard manifests have three options, and `answer` can be 2. In m1, index 2 gives
        // "arrivées", which agrees with "les caisses", feminine plural. In m3, the third option is
        // a present participle, "semblant", offered as a distractor next to the singular and
        // plural forms.
        if (round == 0) listOf(
            Manifest("m1", "Les caisses sont bien ___.", listOf("arrivé", "arrivés", "arrivées"), 2, "Avec « être », le participe s'accorde avec le sujet : « les caisses », féminin pluriel.", hint = "Avec « être », cherche le sujet : de qui parle-t-on ? Est-il masculin ou féminin, au singulier ou au pluriel ?"),
            Manifest("m2", "La voile, le capitaine l'a ___.", listOf("réparé", "réparée", "réparées"), 1, "Avec « avoir », on accorde avec le complément placé avant : « l' » remplace « la voile ».", hint = "Que remplace le petit mot « l' » ? Cherche le mot, et regarde s'il est masculin ou féminin."),
            Manifest("m3", "Ces cordes ___ trop courtes.", listOf("semble", "semblent", "semblant"), 1, "Le sujet « ces cordes » est au pluriel : le verbe prend -nt.", hint = "Quel est le sujet du verbe ? Est-il au singulier ou au pluriel ?"),
        ) else listOf(
            Manifest("m1", "Les voiles sont ___.", listOf("déchiré", "déchirés", "déchirées"), 2, "Avec « être », le participe s'accorde avec le sujet : « les voiles », féminin pluriel.", hint = "Avec « être », cherche le sujet : de qui parle-t-on ? Est-il masculin ou féminin, au singulier ou au pluriel ?"),
            Manifest("m2", "Les cordes, le marin les a ___.", listOf("coupé", "coupés", "coupées"), 2, "Avec « avoir », on accorde avec le complément placé avant : « les » remplace « les cordes », féminin pluriel.", hint = "Que remplace le petit mot « les » ? Regarde s'il est masculin ou féminin, au singulier ou au pluriel.", why = IslesForms.Why(listOf("Avec « avoir », on accorde avec le complément placé avant : « les » remplace « les cordes », féminin pluriel.", "Avec « avoir », on accorde toujours avec le sujet.", "Avec « avoir », le participe ne s'accorde jamais."), 0)),
            Manifest("m3", "Ces marins ___ fatigués.", listOf("paraît", "paraissent", "paraissant"), 1, "Le sujet « ces marins » est au pluriel : le verbe prend -nt.", hint = "Qui est fatigué ? Combien sont-ils ?"),
        )
    }

    /** Reconstituer le message. [order] = index dans la phrase, ou -1 = mot en trop (le piège). */
    fun words(hard: Boolean, round: Int = 0): List<WordCrate> = if (!hard) {
        // At the easy level every crate has an `order` from 0 to 4, each value used once, and an
        // empty hint, since there is no trap. The crates are listed shuffled on purpose: in round
        // 0, the order values read Le(0) bateau(1) part(2) ce(3) soir.(4). The final period stays
        // attached to the last word.
        if (round == 0) listOf(
            WordCrate("w1", "soir.", 4, ""),
            WordCrate("w2", "Le", 0, ""),
            WordCrate("w3", "part", 2, ""),
            WordCrate("w4", "bateau", 1, ""),
            WordCrate("w5", "ce", 3, ""),
        ) else listOf(
            WordCrate("w1", "très", 3, ""),
            WordCrate("w2", "mer", 1, ""),
            WordCrate("w3", "calme.", 4, ""),
            WordCrate("w4", "La", 0, ""),
            WordCrate("w5", "est", 2, ""),
        )
    } else {
        // Each hard set has exactly one crate with `order` -1, the trap, and it is the only crate
        // with a non-empty hint, which explains the wrong conjugation. The other crates use orders
        // 0 to 3, and some carry two words, such as "le navire." or "les marins". Round 0
        // therefore rebuilds "Demain, les marins chargeront le navire."
        if (round == 0) listOf(
            WordCrate("w1", "chargeront", 2, ""),
            WordCrate("w2", "le navire.", 3, ""),
            WordCrate("w3", "Demain,", 0, ""),
            WordCrate("w4", "chargerons", -1, "Piège ! « chargerons » va avec « nous ». Ici, le sujet est « les marins »."),
            WordCrate("w5", "les marins", 1, ""),
        ) else listOf(
            WordCrate("w1", "les voiles.", 3, ""),
            WordCrate("w2", "hisserai", -1, "Piège ! « hisserai » va avec « je ». Ici, le sujet est « le capitaine »."),
            WordCrate("w3", "Ce soir,", 0, ""),
            WordCrate("w4", "hissera", 2, ""),
            WordCrate("w5", "le capitaine", 1, ""),
        )
    }

    /**
     * Builds the expected message by dropping trap crates (`order < 0`), sorting the rest by
     * `order` and joining the words with single spaces. Commas and periods are already attached to
     * their words, so no extra spacing logic is needed. For example, easy round 1 gives "La mer
     * est très calme." Gaps in the order values do not matter. Because `sortedBy` is stable, two
     * crates with the same order would keep their list order.
     */
    fun sentence(hard: Boolean, round: Int = 0): String = words(hard, round).filter { it.order >= 0 }.sortedBy { it.order }.joinToString(" ") { it.word }
}
