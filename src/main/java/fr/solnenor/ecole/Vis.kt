package fr.solnenor.ecole

/** Petites maquettes : rien d'autre qu'un objet qui décrit son état à un instant t. */
sealed class Vis {
    /** Étapes disponibles. Vide par défaut. */
    open val steps: List<Int> get() = emptyList()

    /** Deux quantités nommées face à face ; [unknownB] et [unknownSmall] marquent ce qui reste inconnu. */
    data class Compare(val a: Int, val b: Int, val aName: String, val bName: String,
                       val unknownB: Boolean = false, val unknownSmall: Boolean = false) : Vis()

    /** Un cadre de dix avec [filled] cases déjà remplies : les étapes comptent les cases restantes. */
    data class Frame(val filled: Int) : Vis() {
        // When filled is 10 or more the range is empty, so there are no steps. For example, filled
        // = 7 gives [1, 2, 3].
        override val steps get() = (1..(10 - filled)).toList()
    }

    /** Groupes d'objets. [crossed] = objets barrés, retirés du décompte ; [byGroup] = étapes par sommes cumulées des groupes. */
    data class Groups(val sizes: List<Int>, val crossed: Int = 0, val byGroup: Boolean = false) : Vis() {
        /**
         * In the byGroup branch, crossed is ignored and each step is a running total, so [3, 4, 2]
         * gives [3, 7, 9]. Otherwise, a sum of 9 with 2 crossed gives 1..7.
         */
        override val steps get() = if (byGroup) sizes.runningReduce { acc, s -> acc + s }
            else (1..(sizes.sum() - crossed)).toList()
    }

    /** Droite numérique : depuis [start], [mark] sauts de [step]. */
    data class Line(val start: Int, val step: Int, val mark: Int) : Vis() {
        /**
         * The start itself is never a step, and a mark of 0 or less gives no steps. For example,
         * start 5, step 3, mark 2 gives [8, 11].
         */
        override val steps get() = (1..mark).map { start + it * step }
    }

    /** [n] objets épars : comptés par dizaines puis un à un pour le reste. */
    data class Loose(val n: Int) : Vis() {
        /**
         * For example, n = 23 gives [10, 20, 21, 22, 23], and n = 20 gives [10, 20].
         */
        override val steps get() = (1..(n / 10)).map { it * 10 } + (((n / 10) * 10 + 1)..n).toList()
    }

    /** Plusieurs quantités [values]. */
    data class Many(val values: List<Int>, val numbers: Boolean = false) : Vis()

    /** Schéma en barre : [total] divisé en [parts], avec l'inconnue [unknown]. */
    data class Model(val total: Int, val parts: List<Int>, val unknown: Int) : Vis()

    /** Deux rangées nommées : les étapes comptent l'écart entre [top] et [bottom]. */
    data class Rows(val top: Int, val bottom: Int, val topName: String, val bottomName: String) : Vis() {
        /**
         * Only the gap counts, so swapping top and bottom changes nothing and equal rows give no
         * steps.
         */
        override val steps get() = (1..kotlin.math.abs(top - bottom)).toList()
    }

    /** Un nombre décomposé en centaines [h], dizaines [t] et unités [u]. */
    data class Place(val h: Int, val t: Int, val u: Int) : Vis() {
        /** Chaque centaine, puis chaque dizaine, puis chaque unité, en cumul. */
        override val steps get() = (1..h).map { it * 100 } +
            (1..t).map { h * 100 + it * 10 } +
            (1..u).map { h * 100 + t * 10 + it }
    }

    /** Un montant décomposé en centaines [h], dizaines [t] et unités [u]. */
    data class Money(val h: Int, val t: Int, val u: Int) : Vis() {
        /** Chaque centaine, puis chaque dizaine, puis chaque unité, en cumul. */
        override val steps get() = (1..h).map { it * 100 } +
            (1..t).map { h * 100 + it * 10 } +
            (1..u).map { h * 100 + t * 10 + it }
    }
}
