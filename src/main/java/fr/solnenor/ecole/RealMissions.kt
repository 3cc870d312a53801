/*
 * Keeps two fixed lists of real-world challenges, an easy one and a hard one with eight entries
 * each, and chooses between them per child. forKid asks Defi.hard about the level the store
 * reports for the child and returns the whole matching list. byId searches both lists together, so
 * an id resolves whichever list holds it.
 */
package fr.solnenor.ecole

/**
 * Défis du monde réel, à faire avec un parent.
 * Faciles ou difficiles, choisis selon le niveau de l'enfant.
 */
object RealMissions {
    /**
     * Easy set. No entry passes stars, so every one gets the default of three. An id repeated in
     * HARD would be shadowed here, since byId returns the first match in EASY followed by HARD.
     */
    val EASY = listOf(
        RealMission("prix2", "🏷️", "Le plus petit prix",
            "Au magasin avec un parent, trouve deux paquets de gâteaux différents. Lequel coûte le moins cher ? Lequel préfères-tu ?"),
        RealMission("gouter", "🍎", "Mon goûter avec un budget",
            "Avec un parent, choisissez une somme pour un goûter. Choisis ce que tu achètes sans dépasser."),
        RealMission("dessins", "🖼️", "Ma galerie de dessins",
            "Choisis un prix pour chacun de tes dessins et propose-les à ta famille. Combien en as-tu vendu ?"),
        RealMission("pieces", "🪙", "Les pièces en ordre",
            "Avec un parent, range des pièces de la plus petite à la plus grande valeur. Est-ce la plus grosse pièce qui vaut le plus ?"),
        RealMission("caisse", "🧾", "Je paie moi-même",
            "Paie un petit achat toi-même, avec un parent à côté. Regarde la monnaie qu'on te rend."),
        RealMission("envie", "🤔", "Besoin ou envie ?",
            "Regarde la liste des courses avec un parent. Pour chaque chose, dis si c'est un besoin ou une envie. Vous êtes d'accord ?"),
        RealMission("marchande", "🧸", "La marchande à la maison",
            "Joue à la marchande : un parent achète tes jouets, et tu rends la monnaie."),
        RealMission("tirelire", "🐷", "Compter ma tirelire",
            "Avec un parent, compte ce qu'il y a dans ta tirelire. Que voudrais-tu en faire ?"),
    )

    /**
     * Hard set, parallel to the easy one. Entries that reuse an easy theme carry a "-m" suffix
     * (gouter-m, dessins-m), which keeps their ids distinct for byId.
     */
    val HARD = listOf(
        RealMission("kilo", "⚖️", "Le prix au kilo",
            "Au magasin, compare deux tailles du même produit. Cherche le prix au kilo ou au litre sur l'étiquette : lequel est le moins cher ? Lequel prendrais-tu ?"),
        RealMission("gouter-m", "🍪", "Le goûter de la famille",
            "Un parent te donne un budget. Prépare la liste du goûter avec les prix, le total et ce qui reste."),
        RealMission("dessins-m", "🖼️", "Ma boutique de dessins",
            "Vends tes dessins à ta famille. Choisis tes prix, note ce que tu vends et ce que tu gagnes. Changerais-tu tes prix ?"),
        RealMission("ticket", "🧾", "Lire le ticket de caisse",
            "Après les courses, lis le ticket avec un parent. Quel est l'article le plus cher ? Combien d'articles en tout ?"),
        RealMission("promo", "🏷️", "Promo ou pas ?",
            "Trouve une promotion en magasin (par exemple « le troisième offert »). Calcule si elle fait gagner de l'argent à ta famille, ou pas."),
        RealMission("metier", "👷", "Un métier, trois questions",
            "Pose trois questions à un adulte sur son travail : ce qu'il fait, ce qu'il aime, ce qui est difficile. Est-il salarié ou à son compte ?"),
        RealMission("monnaie", "🪙", "Calculer la monnaie",
            "Paie toi-même un achat et calcule la monnaie avant qu'on te la rende. Tu avais trouvé juste ?"),
        RealMission("projet", "🎯", "Épargner pour un objet",
            "Choisis un objet qui te fait envie et cherche son prix avec un parent. Avec une somme par semaine choisie ensemble, combien de semaines faudrait-il ?"),
    )

    /**
     * Returns the entire list, never a subset. The choice rests only on what Defi.hard answers for
     * store.level(kid).
     */
    fun forKid(store: Store, kid: Kid): List<RealMission> =
        if (Defi.hard(store.level(kid))) HARD else EASY

    /**
     * Concatenates both lists on every call and scans them in order, returning null for an unknown
     * id.
     */
    fun byId(id: String): RealMission? = (EASY + HARD).firstOrNull { it.id == id }
}
