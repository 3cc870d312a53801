package fr.solnenor.ecole

import kotlin.random.Random

// Choix du pilier à travailler : le moins maîtrisé, autre que 'avoid' si possible.
object Problems {
    const val PER_SESSION = 4   // problèmes par créneau
    val SKILLS = listOf("pA", "pS", "pD")

    /**
     * Throws NullPointerException when Coach.YOUNG holds none of the SKILLS ids.
     */
    fun pick(kid: Kid, store: Store, avoid: String?): Skill {
        val young = Coach.YOUNG.filter { it.id in SKILLS }
        // When 'avoid' is the only candidate, it is used anyway.
        val others = young.filter { it.id != avoid }.ifEmpty { young }
        // la plus faible maîtrise d'abord ; un pilier sans historique compte 0.5
        return others.minByOrNull { s ->
            val h = store.history(kid, s.id)
            val m = if (h.isEmpty()) 0.5f else Coach.mastery(h)
            // Skills within 0.15 mastery of each other may come out in either order.
            m + Random.nextFloat() * 0.15f   // un peu d'imprévu
        }!!
    }
}
