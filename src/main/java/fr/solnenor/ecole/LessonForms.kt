package fr.solnenor.ecole

import kotlin.random.Random

/**
 * Formes d'exercices par notion pour les leçons (hors langues) : notions,
 * déclinaisons, révision, épreuve « qu'est-ce qu'on te demande ? » et échantillons.
 */
object LessonForms {

    /** Matières exclues : les langues. */
    private val LANG = setOf("anglais", "portugais")

    fun applies(l: Lesson) = l.subject !in LANG

    /** Leçons suivies par notion : celles d'ici et celles de LangForms. */
    private fun counts(l: Lesson) = applies(l) || fr.solnenor.ecole.LangForms.applies(l)

    fun notionOf(l: Lesson, a: Act): String? {
        // Generators always count; other exercises only when they are scored.
        if (!counts(l) || (!a.scored && a.type != "gen")) return null
        a.notion?.let { return it }
        // Sans notion propre : une notion par leçon, préfixée selon la matière.
        return (if (l.subject == "francais") "fr-" else if (!applies(l)) "lang-" else "lec-") + l.id
    }

    /** La forme de base d'un exercice (avant transformation). */
    fun baseForm(a: Act): String = a.form ?: if (a.type == "input" && a.numeric) "calcul" else "direct"

    /** Les idées à apprendre dans une leçon. */
    fun notions(l: Lesson): List<String> =
        l.activities.mapNotNull { notionOf(l, it) }.distinct()

    /** Étiquette les exercices : idée + sa forme de départ. */
    fun tag(l: Lesson, acts: List<Act>): List<Act> {
        // Lessons not followed by notion are returned unchanged.
        if (!counts(l)) return acts
        return acts.map { a ->
            val n = notionOf(l, a)
            if (n != null) a.copy(notion = n, form = baseForm(a)) else a
        }
    }

    /** Règles de la matière et du niveau de cette leçon, tirées des explications du corpus. */
    fun rules(content: Content, l: Lesson): List<String> =
        content.lessons.filter { it.subject == l.subject && it.level == l.level }
            .flatMap { le -> le.activities.mapNotNull { it.explain } }.distinct()

    /**
     * Déclinaisons d'un exercice de leçon, rattachées à sa notion. Pour un
     * générateur : ses formes spéciales, sinon un tirage et ses reformulations.
     * Pour un exercice fixe : ses reformulations hors « direct ».
     */
    fun variants(l: Lesson, a: Act, older: Boolean, rules: List<String>, rnd: Random): List<Act> {
        // Language lessons get a notion through LangForms but no variants here.
        if (!applies(l)) return emptyList()
        val notion = notionOf(l, a) ?: return emptyList()
        if (a.type == "gen") {
            val gen = a.gen ?: return emptyList()
            // Générateurs inconnus ou de vocabulaire : pas de déclinaison.
            if (!Gen.known(gen) || gen.startsWith("voc")) return emptyList()
            val specs = Gen.specialForms(gen)
            val tirages = if (specs.isEmpty()) {
                // A generator that throws or produces an unscored draw yields no variants.
                val brut = runCatching { Gen.make(gen, rnd) }.getOrNull()
                    ?.takeIf { it.scored } ?: return emptyList()
                val motif = brut.copy(form = baseForm(brut))
                listOf(motif) + Reformule.forms(motif, older)
                    .filter { it != "direct" }
                    .mapNotNull { Reformule.apply(motif, it, rules, rnd) }
            } else {
                specs.mapNotNull { f -> runCatching { Gen.makeForm(gen, f, rnd) }.getOrNull() }
            }
            // Every variant is open to all ages and carries the notion of its source exercise.
            return tirages.filter { it.scored }.map { it.copy(older = false, notion = notion) }
        }
        if (!a.scored) return emptyList()
        val motif = a.copy(form = baseForm(a))
        return Reformule.forms(motif, older)
            .filter { it != "direct" }
            .mapNotNull { Reformule.apply(motif, it, rules, rnd) }
            .map { it.copy(older = false, notion = notion) }
    }

    /** Formes possibles d'une notion : celles des exercices de la leçon, de leurs
     *  déclinaisons et de tirages frais des générateurs. */
    fun formsOf(l: Lesson, notion: String, older: Boolean, rules: List<String> = emptyList()): Set<String> {
        // The fixed seed makes the draws, and so the set of forms, the same on every call, which
        // keeps the threshold in formsOk stable.
        val rnd = Random(7)
        val acts = l.activities.filter { notionOf(l, it) == notion && (older || !it.older) }
        val vues = acts.filter { it.type != "gen" }.map { baseForm(it) }
        val variantes = acts.flatMap { a ->
            // 6 tirages par générateur, 1 pour un exercice fixe.
            val n = if (a.type == "gen") 6 else 1
            List(n) { variants(l, a, older, rules, rnd) }.flatten()
        }.map { baseForm(it) }
        // Raw draws add the forms of generated exercises, which vues leaves out. A failed draw is
        // dropped.
        val critères = acts.filter { it.type == "gen" }.flatMap { a ->
            List(6) {
                runCatching { Gen.make(a.gen ?: "", rnd) }.getOrNull()?.let { b -> baseForm(b) }
            }.filterNotNull()
        }
        return (vues + variantes + critères).toSet()
    }

    private fun key(a: Act) = a.prompt + a.choices + a.items

    /**
     * Révision : des déclinaisons jamais vues des exercices de la leçon, les
     * notions prises à tour de rôle, la forme choisie par Raisonner.
     */
    fun review(kid: Kid, store: Store, l: Lesson, rules: List<String>, count: Int = 6,
               rnd: Random = Random.Default): List<Act> {
        if (!applies(l)) return emptyList()
        // Les plus jeunes ne voient pas les exercices réservés aux grands.
        val lis = !kid.young
        val acts = l.activities.filter { lis || !it.older }
        val parNotion = notions(l).associateWith { notion ->
            acts.filter { notionOf(l, it) == notion }
                .flatMap { a -> List(if (a.type == "gen") 3 else 1) { variants(l, a, lis, rules, rnd) }.flatten() }
        }.filterValues { it.isNotEmpty() }
        // Without this check, the anneau[i % anneau.size] below would divide by zero.
        if (parNotion.isEmpty()) return emptyList()
        // Pas de question déjà vue : ni les exercices fixes de la séance, ni
        // celles déjà servies ici.
        val vus = acts.filter { it.type != "gen" }.map { key(it) }.toMutableSet()
        val deja = mutableMapOf<String, String>()
        val out = mutableListOf<Act>()
        var anneau = parNotion.keys.toList().shuffled(rnd)
        var i = 0
        // The i counter caps the loop at count * 10 turns (60 for the default 6), so it ends even
        // when every notion runs out of unseen variants, and the list can then be shorter than
        // count.
        while (out.size < count && i++ < count * 10) {
            val notion = anneau[i % anneau.size]
            // Notions with nothing unseen are skipped for this turn.
            val disponibles = parNotion.getValue(notion).filter { key(it) !in vus }
                .takeIf { it.isNotEmpty() } ?: continue
            val neuves = disponibles.map { baseForm(it) }.distinct()
            val forme = Raisonner.next(kid, store, notion, neuves, deja[notion], rnd)
            // Raisonner.next must return one of neuves; otherwise this filter is empty and
            // nextInt(0) throws.
            val a = disponibles.filter { baseForm(it) == forme }.let { it[rnd.nextInt(it.size)] }
            // deja keeps the last form served per notion so that Raisonner.next can weigh it on
            // the next turn.
            out += a; vus += key(a); deja[notion] = forme
        }
        return out
    }

    /** Toutes les notions couvertes par des formes très différentes. */
    fun formsOk(kid: Kid, store: Store, l: Lesson): Boolean = notions(l).all { notion ->
        val track = Raisonner.track(kid, store, notion)
        // The threshold is minOf(2, number of forms): a notion with one form needs one mastered
        // form, and a notion with no forms passes.
        val mastered = track.ok
        // Un historique ancien (legacy) ne bloque pas la leçon.
        track.legacy || mastered.size >= minOf(2, formsOf(l, notion, !kid.young).size)
    }

    /** Intitulés des tâches, par forme. */
    private val TASK = mapOf(
        "situation" to "Reconnaître ce qui se passe dans une petite histoire",
        "cause" to "Dire pourquoi",
        "ordre" to "Remettre des faits dans l'ordre",
        "vraifaux" to "Dire si Sam a raison",
        "vfraison" to "Dire si c'est vrai ou faux, et pourquoi",
        "erreur" to "Trouver la bonne réponse après l'erreur de Sam",
        "regle" to "Choisir la phrase qui explique",
        "juger" to "Choisir la phrase bien écrite",
        "predire" to "Dire ce qui va se passer",
        "calcul" to "Faire un calcul",
        "trou" to "Trouver le nombre qui manque",
        "completer" to "Trouver le mot qui manque",
        "rappel" to "Retrouver une information de la leçon",
        "classer" to "Ranger chaque mot dans sa colonne",
    )

    /**
     * Question « qu'est-ce qu'on te demande ? » : la tâche vraie parmi 2
     * distracteurs. null sans notion, pour une consigne courte ou si la forme
     * n'a pas de tâche nommée.
     */
    fun askFor(a: Act, rnd: Random): Raisonner.Ask? {
        a.notion ?: return null
        // Short prompts get no task question.
        if (a.prompt.length < 60) return null // consigne trop courte
        val forme = baseForm(a)
        // An input-type situation is a calculation, so it gets its own task text instead of the
        // table entry.
        val est =
            if (forme == "situation" && a.type == "input") "Calculer ce que demande l'histoire"
            else TASK[forme] ?: return null
        // Distracteurs : 2 autres tâches, hors situation, vfraison et vraifaux.
        val distracteurs = TASK.filter { it.key != forme && it.key != "situation"
            && it.key != "vfraison" && it.key != "vraifaux" }
            .values.filter { it != est }.shuffled(rnd).take(2)
        // TASK leaves at least 2 distracteurs after filtering, so there are always 3 choices.
        val choices = (distracteurs + est).shuffled(rnd)
        val juste = choices.indexOf(est)
        // The task is lowercased to fit inside the sentence "On te demande de : …".
        val indice = est.replaceFirstChar { it.lowercase() }
        return Raisonner.Ask("Qu'est-ce qu'on te demande ?", choices, juste,
            "Relis la fin de la question : qu'est-ce qu'on te demande de faire ?",
            "On te demande de : $indice.")
    }

    /** Échantillon : jusqu'à 3 formes pas encore vues, une question par forme. */
    fun sample(l: Lesson, notion: String, seen: Set<String>, older: Boolean,
               rules: List<String>, rnd: Random = Random.Default): Raisonner.Sample {
        val acts = l.activities.filter { notionOf(l, it) == notion && (older || !it.older) }
        // Leçons de langue : 4 tirages par générateur.
        val dupliquerScafs = !applies(l)
        val samples =
            if (dupliquerScafs)
                acts.filter { it.type == "gen" }.flatMap { a ->
                    List(4) { runCatching { Gen.make(a.gen ?: "", rnd) }.getOrNull() }.filterNotNull()
                }
            else emptyList()
        val byForm = (acts.filter { it.type != "gen" }.map { it.copy(form = baseForm(it)) }
            + acts.flatMap { variants(l, it, older, rules, rnd) }
            + samples.map { it.copy(form = baseForm(it)) })
            .groupBy { baseForm(it) }
            // Leçons de langue : pas de forme « direct ».
            .let { g -> if (dupliquerScafs) g.filterKeys { it != "direct" } else g }
        val inedites = byForm.keys.filter { it !in seen }
        // Once every form has been seen, all forms are offered again.
        val chosen = (inedites.ifEmpty { byForm.keys.toList() }).shuffled(rnd).take(3)
        // The first() call cannot fail, because groupBy only creates non-empty groups.
        return Raisonner.Sample(notion, l.title, chosen.map { f -> f to byForm.getValue(f).first().prompt.replace("\n", " ") })
    }
}
