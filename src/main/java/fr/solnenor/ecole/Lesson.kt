package fr.solnenor.ecole

/** Modèle de cours. */
data class Lesson(
    val id: String,
    val kind: String,
    val level: String,
    val subject: String,
    val title: String,
    val videoId: String?,
    val credit: String?,
    val intro: String,
    val blocks: List<Block>,
    val activities: List<Act>,
    val theme: String? = null,
    val vocab: String? = null,
    val source: String? = null,
    val niveau: String? = null,
    val piste: String? = null,     // "bright" ⇒ cours de la piste Bright
    val words: List<BrightWord> = emptyList(),
) {
    /** Vrai si le cours appartient à la piste Bright. */
    val bright: Boolean get() = piste == BRIGHT

    /**
     * brightLevel gives A1 only for CP, CE1 and CE2. Any other class, unknown or empty included,
     * gets A2: "CE1" gives "A1", "CM2" gives "A2".
     */
    companion object {
        /**
         * Compared exactly with piste, so "Bright" or a null piste does not count as Bright.
         */
        const val BRIGHT = "bright"

        /** Niveau CECRL servi selon la classe : A1 pour CP à CE2, A2 sinon. */
        fun brightLevel(level: String): String =
            if (level in setOf("CP", "CE1", "CE2")) "A1" else "A2"

        /** Titre des cours de langues, avec le niveau CECRL de la classe. */
        fun languagesTitle(level: String) =
            "Anglais ${brightLevel(level)} et portugais"
    }
}
