/*
 * Turns an activity id of the form variant:lang:theme into a quiz activity built from a
 * three-language word table grouped by theme. valid checks the id, and bankOf narrows a theme to
 * the words that have a non-empty form in the chosen language. make then picks a target word and
 * up to three distractors and builds the activity through Gen.text or Gen.choice. The "voci"
 * variant instead goes through odd, which takes an intruder word from the neighbouring themes
 * listed in ODD. pairs exposes French-to-answer pairs for a lang:theme spec, and every random draw
 * here uses the Random passed in by the caller.
 */
package fr.solnenor.ecole

import kotlin.random.Random

/**
 * Vocabulaire bilingue (français ↔ anglais, français ↔ portugais).
 * Les formulations acceptées sont séparées par « | ».
 */
object Vocab {
    /**
     * Keys are the only language codes accepted in ids and specs, and values are the French labels
     * placed in question text, so "en" yields "Écris en anglais : rouge".
     */
    val LANGS = mapOf("en" to "anglais", "pt" to "portugais")

    /**
     * Any field may hold several accepted forms separated by "|", and pt is empty for words with
     * no Portuguese, which bankOf then drops.
     */
    data class W(val fr: String, val en: String, val pt: String)

    /**
     * Keys are the theme names used as the last id segment; meteo, emotions and formes have an
     * empty pt everywhere, so for "pt" their banks are empty and valid rejects them.
     */
    val THEMES: Map<String, List<W>> = mapOf(
        "couleurs" to listOf(
            W("rouge", "red", "vermelho"), W("bleu", "blue", "azul"), W("vert", "green", "verde"),
            W("jaune", "yellow", "amarelo"), W("noir", "black", "preto"), W("blanc", "white", "branco"),
            W("orange", "orange", "cor de laranja|laranja"), W("rose", "pink", "cor-de-rosa|rosa"),
            W("violet", "purple", "roxo"), W("marron", "brown", "castanho"), W("gris", "grey|gray", "cinzento")
        ),
        "nombres" to listOf(
            W("un", "one", "um"), W("deux", "two", "dois"), W("trois", "three", "três"),
            W("quatre", "four", "quatro"), W("cinq", "five", "cinco"), W("six", "six", "seis"),
            W("sept", "seven", "sete"), W("huit", "eight", "oito"), W("neuf", "nine", "nove"),
            W("dix", "ten", "dez"), W("onze", "eleven", "onze"), W("douze", "twelve", "doze"),
            W("treize", "thirteen", "treze"), W("quatorze", "fourteen", "catorze"), W("quinze", "fifteen", "quinze"),
            W("seize", "sixteen", "dezasseis"), W("dix-sept", "seventeen", "dezassete"),
            W("dix-huit", "eighteen", "dezoito"), W("dix-neuf", "nineteen", "dezanove"), W("vingt", "twenty", "vinte")
        ),
        "jours" to listOf(
            W("lundi", "Monday", "segunda-feira"), W("mardi", "Tuesday", "terça-feira"),
            W("mercredi", "Wednesday", "quarta-feira"), W("jeudi", "Thursday", "quinta-feira"),
            W("vendredi", "Friday", "sexta-feira"), W("samedi", "Saturday", "sábado"),
            W("dimanche", "Sunday", "domingo")
        ),
        "mois" to listOf(
            W("janvier", "January", "janeiro"), W("février", "February", "fevereiro"),
            W("mars", "March", "março"), W("avril", "April", "abril"), W("mai", "May", "maio"),
            W("juin", "June", "junho"), W("juillet", "July", "julho"), W("août", "August", "agosto"),
            W("septembre", "September", "setembro"), W("octobre", "October", "outubro"),
            W("novembre", "November", "novembro"), W("décembre", "December", "dezembro")
        ),
        "famille" to listOf(
            W("la mère", "mother", "mãe"), W("le père", "father", "pai"), W("le frère", "brother", "irmão"),
            W("la sœur", "sister", "irmã"), W("le grand-père", "grandfather", "avô"),
            W("la grand-mère", "grandmother", "avó"), W("l'oncle", "uncle", "tio"), W("la tante", "aunt", "tia"),
            W("le fils", "son", "filho"), W("la fille", "daughter", "filha"),
            W("les parents", "parents", "pais"), W("le bébé", "baby", "bebé")
        ),
        "animaux" to listOf(
            W("le chien", "dog", "cão"), W("le chat", "cat", "gato"), W("le cheval", "horse", "cavalo"),
            W("la vache", "cow", "vaca"), W("le cochon", "pig", "porco"), W("l'oiseau", "bird", "pássaro"),
            W("le poisson", "fish", "peixe"), W("le lapin", "rabbit", "coelho"), W("la souris", "mouse", "rato"),
            W("le lion", "lion", "leão"), W("le singe", "monkey", "macaco"), W("l'éléphant", "elephant", "elefante"),
            W("le mouton", "sheep", "ovelha"), W("la poule", "hen", "galinha"), W("le canard", "duck", "pato")
        ),
        "corps" to listOf(
            W("la tête", "head", "cabeça"), W("la main", "hand", "mão"), W("le pied", "foot", "pé"),
            W("le bras", "arm", "braço"), W("la jambe", "leg", "perna"), W("l'œil", "eye", "olho"),
            W("le nez", "nose", "nariz"), W("la bouche", "mouth", "boca"), W("l'oreille", "ear", "orelha"),
            W("les cheveux", "hair", "cabelo"), W("la dent", "tooth", "dente"), W("le dos", "back", "costas"),
            W("le genou", "knee", "joelho")
        ),
        "nourriture" to listOf(
            W("le pain", "bread", "pão"), W("l'eau", "water", "água"), W("le lait", "milk", "leite"),
            W("la pomme", "apple", "maçã"), W("la banane", "banana", "banana"),
            W("le fromage", "cheese", "queijo"), W("le riz", "rice", "arroz"), W("la viande", "meat", "carne"),
            W("l'œuf", "egg", "ovo"), W("le gâteau", "cake", "bolo"), W("la fraise", "strawberry", "morango"),
            W("le raisin", "grapes", "uvas"), W("le poulet", "chicken", "frango"), W("la soupe", "soup", "sopa")
        ),
        "ecole" to listOf(
            W("l'école", "school", "escola"), W("le livre", "book", "livro"), W("le cahier", "notebook|exercise book", "caderno"),
            W("le crayon", "pencil", "lápis"), W("le stylo", "pen", "caneta"), W("la gomme", "rubber|eraser", "borracha"),
            W("la règle", "ruler", "régua"), W("le cartable", "schoolbag|school bag", "mochila"),
            W("la table", "table", "mesa"), W("la chaise", "chair", "cadeira"),
            W("le professeur", "teacher", "professor"), W("l'élève", "pupil|student", "aluno")
        ),
        "vetements" to listOf(
            W("la chemise", "shirt", "camisa"), W("le pantalon", "trousers", "calças"),
            W("les chaussures", "shoes", "sapatos"), W("la robe", "dress", "vestido"),
            W("le manteau", "coat", "casaco"), W("le chapeau", "hat", "chapéu"),
            W("les chaussettes", "socks", "meias"), W("la jupe", "skirt", "saia"), W("le pull", "jumper|sweater", "camisola")
        ),
        "maison" to listOf(
            W("la maison", "house", "casa"), W("la chambre", "bedroom", "quarto"),
            W("la cuisine", "kitchen", "cozinha"), W("la salle de bain", "bathroom", "casa de banho"),
            W("le salon", "living room", "sala"), W("la porte", "door", "porta"),
            W("la fenêtre", "window", "janela"), W("le lit", "bed", "cama"), W("le jardin", "garden", "jardim")
        ),
        "politesse" to listOf(
            W("bonjour (le matin)", "good morning", "bom dia"), W("bon après-midi", "good afternoon", "boa tarde"),
            W("bonne nuit", "good night", "boa noite"), W("salut", "hello|hi", "olá"),
            W("au revoir", "goodbye|bye", "adeus"), W("s'il te plaît", "please", "por favor"),
            W("merci", "thank you|thanks", "obrigado|obrigada"), W("oui", "yes", "sim"), W("non", "no", "não"),
            W("pardon", "sorry", "desculpa"), W("à bientôt", "see you soon", "até logo")
        ),
        // Présentation et phrases utiles.
        "presenter" to listOf(
            W("Comment t'appelles-tu ?", "What's your name?|What is your name?", "Como te chamas?"),
            W("Je m'appelle Léa.", "My name is Léa.", "Chamo-me Léa."),
            W("Quel âge as-tu ?", "How old are you?", "Quantos anos tens?"),
            W("J'ai dix ans.", "I am ten years old.|I'm ten years old.|I am ten.|I'm ten.", "Tenho dez anos."),
            W("Comment vas-tu ?", "How are you?", "Como estás?"),
            W("Je vais bien.", "I'm fine.|I am fine.", "Estou bem."),
            W("Où habites-tu ?", "Where do you live?", "Onde moras?"),
            W("J'habite en France.", "I live in France.", "Moro em França."),
            W("J'aime le football.", "I like football.", "Gosto de futebol."),
            W("J'aime dessiner.", "I like drawing.", "Gosto de desenhar.")
        ),
        // Temps qu'il fait (sans portugais).
        "meteo" to listOf(
            W("Il y a du soleil.", "It's sunny.", ""), W("Il pleut.", "It's raining.|It's rainy.", ""),
            W("Il y a des nuages.", "It's cloudy.", ""), W("Il y a du vent.", "It's windy.", ""),
            W("Il neige.", "It's snowing.|It's snowy.", ""), W("Il fait chaud.", "It's hot.", ""),
            W("Il fait froid.", "It's cold.", "")
        ),
        // Émotions (sans portugais).
        "emotions" to listOf(
            W("content", "happy", ""), W("triste", "sad", ""), W("en colère", "angry", ""),
            W("fatigué", "tired", ""), W("effrayé", "scared", ""), W("affamé (j'ai faim)", "hungry", ""),
            W("assoiffé (j'ai soif)", "thirsty", "")
        ),
        // Formes.
        "formes" to listOf(
            W("le cercle", "circle", ""), W("le carré", "square", ""), W("le triangle", "triangle", ""),
            W("le rectangle", "rectangle", ""), W("l'étoile", "star", ""), W("le cœur", "heart", "")
        )
    )

    /**
     * Any code other than "en" falls through to pt; each caller reaches this only after the code
     * has been checked against LANGS.
     */
    private fun word(x: W, lang: String) = if (lang == "en") x.en else x.pt
    /** Première formulation acceptée pour la réponse (avant « | »). */
    private fun first(x: W, lang: String) = word(x, lang).substringBefore("|")
    /**
     * An unknown theme gives an empty list rather than an error, and bankOf("pt", "formes") is
     * also empty because every pt there is "".
     */
    private fun bankOf(lang: String, theme: String) =
        (THEMES[theme] ?: emptyList()).filter { word(it, lang).isNotEmpty() }

    /**
     * A spec such as "en:couleurs" gives ("rouge", "red") … ("gris", "grey"), keeping only the
     * first form; a wrong number of colons or an unknown language returns an empty list, and an
     * unknown theme also ends empty through bankOf.
     */
    fun pairs(spec: String): List<Pair<String, String>> {
        val parts = spec.split(":")
        if (parts.size != 2 || !LANGS.containsKey(parts[0])) return emptyList()
        return bankOf(parts[0], parts[1]).map { it.fr to first(it, parts[0]) }
    }

    /**
     * Needs exactly three segments, a known variant and language, and at least four usable words,
     * one answer plus three distractors; "voc:pt:meteo" fails on the empty bank, while a "voci" id
     * is not checked against ODD here.
     */
    fun valid(id: String): Boolean {
        val p = id.split(":")
        return p.size == 3 && p[0] in setOf("voc", "vocw", "voci") && LANGS.containsKey(p[1]) &&
                bankOf(p[1], p[2]).size >= 4
    }

    /**
     * Returns null for an id that valid rejects, and can still return null on the "voci" path when
     * odd finds no question or no intruder.
     */
    fun make(id: String, rnd: Random): Act? {
        if (!valid(id)) return null
        val p = id.split(":")
        val variant = p[0]; val lang = p[1]; val theme = p[2]
        val bank = bankOf(lang, theme)
        // The target is drawn uniformly from the filtered bank.
        val t = bank[rnd.nextInt(bank.size)]
        // Distractors exclude the target by identity and any word sharing its first answer or its
        // French text, so no two options read the same; because more than the target can be
        // removed, fewer than three may remain even when the bank holds four or more.
        val others = bank.filter { it !== t && first(it, lang) != first(t, lang) && it.fr != t.fr }.shuffled(rnd).take(3)
        // The !! holds because valid has already confirmed that lang is a LANGS key.
        val lab = LANGS[lang]!!
        val ans = first(t, lang)
        // Combines code and answer, for example "en|red", and is passed as say to the sens and
        // ecoute forms.
        val tag = "$lang|$ans"
        // Correction text shared by every form, for example "rouge = red".
        val cor = "${t.fr} = $ans"

        // "vocw" accepts every form split on "|", so "grey|gray" takes both and exactCase is set;
        // "voci" is handed to odd; any other valid variant, that is "voc", picks one of three
        // forms through rnd.nextInt(3).
        return when (variant) {
            "vocw" -> Gen.text(
                "Écris en $lab : ${t.fr}",
                word(t, lang).split("|"), cor, "Attention à chaque lettre."
            ).copy(visual = null, exactCase = true, form = "ecrire")

            "voci" -> odd(lang, theme, bank, rnd)

            else -> when (rnd.nextInt(3)) {
                // Shows the French word and offers the target-language first forms, the answer
                // among the distractors' forms.
                0 -> Gen.choice(
                    "Comment dit-on « ${t.fr} » en $lab ?",
                    ans, others.map { first(it, lang) }, cor, rnd
                ).copy(form = "traduire")
                // Reverse direction: the foreign answer is shown and the options are French texts.
                1 -> Gen.choice(
                    "Que veut dire « $ans » ?",
                    t.fr, others.map { it.fr }, cor, rnd, say = tag
                ).copy(form = "sens")
                else -> Gen.choice(
                    "Écoute bien. Que veut dire ce que tu entends ?",
                    t.fr, others.map { it.fr }, cor, rnd,
                    visual = "listen:$ans", say = tag
                ).copy(form = "ecoute")
            }
        }
    }

    /** Correspondance thème → (phrase-question, thèmes où puiser l'intrus). */
    private val ODD: Map<String, Pair<String, List<String>>> = mapOf(
        "couleurs" to ("Lequel n'est pas une couleur ?" to listOf("animaux", "corps", "maison", "ecole")),
        "nombres" to ("Lequel n'est pas un nombre ?" to listOf("animaux", "corps", "maison")),
        "jours" to ("Lequel n'est pas un jour de la semaine ?" to listOf("animaux", "couleurs", "corps")),
        "mois" to ("Lequel n'est pas un mois ?" to listOf("animaux", "corps", "couleurs")),
        "famille" to ("Lequel n'est pas dans la famille ?" to listOf("animaux", "couleurs", "maison")),
        "animaux" to ("Lequel n'est pas un animal ?" to listOf("couleurs", "corps", "ecole", "maison")),
        "corps" to ("Lequel n'est pas une partie du corps ?" to listOf("animaux", "couleurs", "maison")),
        "nourriture" to ("Lequel ne se mange pas et ne se boit pas ?" to listOf("ecole", "maison", "vetements")),
        "ecole" to ("Lequel n'est pas un mot de l'école ?" to listOf("animaux", "nourriture", "corps", "vetements")),
        "vetements" to ("Lequel n'est pas un vêtement ?" to listOf("animaux", "nourriture", "maison")),
        "maison" to ("Lequel n'est pas dans la maison ?" to listOf("animaux", "couleurs", "corps"))
    )
    /**
     * Exposes the themes that have an intruder question; a "voci" id on any other theme passes
     * valid, but odd then returns null.
     */
    fun oddThemes() = ODD.keys

    /**
     * Builds an "odd one out" question: three words from the theme are the wrong choices and one
     * word from a neighbouring theme is the answer, so for couleurs/en the options could be red,
     * blue, green and dog.
     */
    private fun odd(lang: String, theme: String, bank: List<W>, rnd: Random): Act? {
        val (q, near) = ODD[theme] ?: return null
        // valid guaranteed at least four words, so this always yields three.
        val right = bank.shuffled(rnd).take(3)
        val rightAns = right.map { first(it, lang) }
        // Drops neighbouring-theme words whose answer equals one of the three theme answers, so
        // the intruder cannot also read as a word of the theme.
        val pool = near.flatMap { bankOf(lang, it) }.filter { first(it, lang) !in rightAns }
        // No usable intruder left means no activity.
        if (pool.isEmpty()) return null
        val x = pool[rnd.nextInt(pool.size)]
        // The intruder's first form is the correct answer and the three theme answers are the
        // wrong options; the correction reads like "le chien = dog".
        return Gen.choice(q, first(x, lang), rightAns, "${x.fr} = ${first(x, lang)}", rnd)
            .copy(form = "intrus")
    }
}
