package fr.solnenor.ecole

import android.content.Context

/** aventures dont [kid] est le héros, triées par identifiant. */
object Heroes {
    /**
     * The trailing dash keeps kid "1" from matching "heros-12-". Ids sort as strings.
     */
    fun stories(ctx: Context, kid: Kid) =
        Stories.all(ctx)
            .filter { it.kind == "heros" && it.id.startsWith("heros-${kid.id}-") }
            .sortedBy { it.id }

    /** les deux enfants, c'est une différence de prénom, pas de mécanique. */
    fun title(kid: Kid) = if (kid.young) "Les aventures de Zoé" else "Les aventures d'Oscar"
}
