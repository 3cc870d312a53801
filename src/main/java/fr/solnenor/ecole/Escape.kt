package fr.solnenor.ecole

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import kotlin.random.Random

// Le manoir : trois salles à quitter. Dans chaque salle il y a trois objets à toucher,
// chacun ouvre une énigme ; le chiffre des unités de la réponse donne un chiffre du
// code de la porte, rangé selon l'ordre des couleurs de la salle.

object Escape {

    const val GAME = "escape"
    const val ROOMS = 3
    const val STARS = 3
    const val W = 9         // grille 9 colonnes
    const val H = 7         // 7 lignes
    const val WALL = 2f

    data class Riddle(val text: String, val answer: Int, val hint: String, val why: String)

    // Un objet : son sprite, son emoji, son nom, l'index de sa couleur et son énigme
    // à réponse entière — seul le chiffre des unités va dans le code.
    data class Thing(val sprite: String, val emoji: String, val name: String,
                     val color: Int, val riddle: Riddle) {
        /**
         * Every riddle below has a non-negative answer, so the digit is 0 to 9. For example, 573
         * gives 3.
         */
        val digit: Int get() = riddle.answer % 10          // le chiffre secret de l'objet
    }

    // Une salle : trois objets sur trois couleurs distinctes, et l'ordre des couleurs dans le code.
    data class Room(val title: String, val things: List<Thing>, val order: List<Int>) {
        val code: String get() = order.joinToString("") {
            // Colors are 0, 1 and 2 from mapIndexed, and order is a permutation of them, so first
            // always finds one object. With order [2, 0, 1] and digits 7, 3, 5 for colors 0, 1, 2,
            // the code is "573".
            things.first { thing -> thing.color == it }.digit.toString()
        }
    }

    // Le décor d'une salle : son titre, son sol, la couleur de ses murs et ses trois objets.
    class Look(val title: String, val floor: String, val wall: Color,
               // sprite, emoji, nom de l'objet
               val things: List<Triple<String, String, String>>)

    /**
     * The index of a look is its room number. The index of an object in its list becomes its
     * color, so the first object is always red.
     */
    val LOOKS = listOf(
        Look("La réserve", "quai", Color(0xFF7A4A2A), listOf(          // brun
            Triple("coffre", "🧰", "Le coffre"), Triple("tonneau", "🛢️", "Le tonneau"),
            Triple("caisse", "📦", "La caisse"))),
        Look("Le musée", "chemin", Color(0xFF4A5A7A), listOf(          // bleu-gris
            Triple("tableau", "🖼️", "Le tableau"), Triple("buste", "🗿", "La statue"),
            Triple("vitrine", "🏺", "La vitrine"))),
        Look("La salle du trésor", "quai", Color(0xFF5B3A7A), listOf(  // violet
            Triple("sablier_or", "⏳", "Le sablier"), Triple("lampe_huile", "🪔", "La lampe"),
            Triple("parchemin", "📜", "Le parchemin")))
    )

    // Les 3 couleurs, leur pastille et leur nom (rouge, bleu, vert).
    val COLORS = listOf(Color(0xFFE5383B), Color(0xFF2D7BE9), Color(0xFF16A369))
    /**
     * These lists are indexed by Thing.color like COLORS, so all three keep the same order and
     * length.
     */
    val DOTS = listOf("🔴", "🔵", "🟢")
    val COLOR_NAMES = listOf("rouge", "bleu", "vert")

    // Où se trouve chaque objet (centres, en cases) ; la porte ; le départ.
    val SPOTS = listOf(Offset(1.6f, 3.6f), Offset(7.4f, 3.6f), Offset(4.5f, 5.4f))
    val DOOR = Offset(4.5f, 2f)
    val START = Offset(4.5f, 6.6f)

    // Une partie tirée avec la graine : énigmes de CE1 pour les jeunes, de CM2 sinon.
    fun game(kid: Kid, young: Boolean, seed: Long): List<Room> {
        /**
         * Every draw comes from this one generator in a fixed sequence: the pool shuffle, then
         * each riddle in room and object order, then each door order. Reordering these calls
         * changes the game a given seed produces.
         */
        val r = Random(seed)
        val pool = (if (young) CE1 else CM2).shuffled(r)
        /**
         * LOOKS must hold at least ROOMS entries. Nine draws from a pool of 8 make index 8 wrap to
         * pool[0], which reuses the first generator with fresh numbers.
         */
        return List(ROOMS) { ri ->
            val things = LOOKS[ri].things.mapIndexed { k, (spr, emo, name) ->
                Thing(spr, emo, name, k, pool[(ri * 3 + k) % pool.size].invoke(r))
            }
            Room(LOOKS[ri].title, things, run {
                // on mélange jusqu'à quitter l'ordre naturel
                var order: List<Int>
                // Five of the six permutations are accepted, so this loop takes 1.2 tries on
                // average.
                do {
                    order = listOf(0, 1, 2).shuffled(r)
                } while (order == listOf(0, 1, 2))
                order
            })
        }
    }

    // Le petit mot avant le départ.
    fun intro(kid: Kid): String =
        "Tu es enfermé${if (kid.young) "e" else ""} dans le vieux manoir ! Trois " +
        "salles, trois portes. Touche un objet : ton personnage y va et l'énigme s'ouvre. " +
        "Résous-la pour trouver un chiffre, puis tape le code de la porte."

    // Là où le personnage se tient près de l'objet : devant, un peu plus bas.
    fun front(o: Offset) = Offset(o.x, (o.y + 0.7f).coerceAtMost(H - 0.2f))

    // Énigmes du CE1.
    val CE1: List<(Random) -> Riddle> = listOf(
        { r -> val c = r.nextInt(1, 10); val d = r.nextInt(0, 10); val u = r.nextInt(0, 10)
            Riddle("Je suis un nombre. J'ai $c centaines, $d dizaines et $u unités. " +
                   "Qui suis-je ?", c * 100 + d * 10 + u,
                "Écris les centaines, puis les dizaines, puis les unités.",
                "$c centaines, $d dizaines, $u unités : ${c * 100 + d * 10 + u}.") },
        { r -> val a = r.nextInt(12, 46); val b = r.nextInt(5, 31)
            Riddle("Il y a $a perles dans la boîte. Tu en ajoutes $b. Combien de perles en tout ?",
                a + b, "On ajoute : c'est une addition.", "$a + $b = ${a + b}.") },
        { r -> val a = r.nextInt(30, 80); val b = r.nextInt(6, 26)
            Riddle("Il y avait $a bonbons dans le coffre. Le fantôme en a mangé $b. " +
                   "Combien en reste-t-il ?",
                a - b, "On enlève : c'est une soustraction.", "$a − $b = ${a - b}.") },
        { r -> val q = r.nextInt(2, 6); val n = r.nextInt(2, 6)
            Riddle("Il y a $q boîtes. Dans chaque boîte, il y a $n crayons. Combien de crayons en tout ?",
                q * n, "Compte $n, $q fois.", "$q fois $n crayons : ${List(q) { n }.joinToString(" + ")} = ${q * n}.") },
        { r -> val s = listOf(2, 3, 5, 10).random(r); val start = r.nextInt(1, 20)
            val suite = List(4) { start + it * s }
            Riddle("Quel nombre vient ensuite ? ${suite.joinToString(", ")}, ?", start + s * 4,
                "Regarde de combien on avance à chaque fois.",
                "On avance de $s à chaque fois : ${suite.last()} + $s = ${start + s * 4}.") },
        { r -> val n = r.nextInt(3, 26)
            Riddle("Le double de $n, c'est combien ?", n * 2, "Le double, c'est le nombre ajouté à lui-même.",
                "$n + $n = ${n * 2}.") },
        { r -> val d = (1..9).shuffled(r).take(3); val num = d.sortedDescending().joinToString("")
            Riddle("Avec les chiffres ${d.joinToString(", ")}, écris le plus grand nombre possible. Chaque chiffre une seule fois.",
                num.toInt(), "Mets le plus grand chiffre aux centaines.", "On range les chiffres du plus grand au plus petit : $num.") },
        { r -> val bill = listOf(5, 10).random(r); val coins = r.nextInt(1, 5)
            Riddle("Tu as un billet de $bill € et $coins pièces de 2 €. Combien d'euros as-tu ?",
                bill + coins * 2, "Compte d'abord les pièces : 2 €, $coins fois.",
                "$coins pièces de 2 € font ${coins * 2} € ; $bill + ${coins * 2} = ${bill + coins * 2} €.") }
    )

    // Énigmes du CM2.
    val CM2: List<(Random) -> Riddle> = listOf(
        { r -> val d = (0..9).shuffled(r).take(4); val s = d.sorted()
            // The digits are distinct, so there is at most one 0. It moves to second place: 3, 0,
            // 7, 1 sorts to 0, 1, 3, 7 and gives "1037".
            val num = (if (s[0] == 0) listOf(s[1], 0) + s.drop(2) else s).joinToString("")
            Riddle("Avec les chiffres ${d.joinToString(", ")}, écris le plus petit nombre à 4 chiffres. Chaque chiffre une seule fois.",
                num.toInt(), "Un nombre à 4 chiffres ne commence jamais par 0.",
                "Le plus petit chiffre devant, mais pas le 0 : $num.") },
        { r -> val a = r.nextInt(12, 26); val b = r.nextInt(3, 10)  // 2 chiffres × 1 chiffre
            // Here a is 12 to 25, so h is 10 or 20. For example, 23 × 4 = 80 + 12 = 92.
            val h = a / 10 * 10; val u = a % 10
            Riddle("Une équipe a $a joueurs. Il y a $b équipes au tournoi. Combien de joueurs en tout ?",
                a * b, "$a × $b : calcule $b × $h, puis $b × $u.",
                "$a × $b = ${h * b} + ${u * b} = ${a * b}.") },
        { r -> val b = r.nextInt(4, 13); val d = r.nextInt(3, 9); val n = b * d
            Riddle("$n joueurs font des équipes de $d. Combien d'équipes ?", b,
                "Combien de fois $d dans $n ?", "$n ÷ $d = $b, car $b × $d = $n.") },
        { r -> val den = listOf(2, 3, 4, 5).random(r); val num = r.nextInt(1, den)
            // tot is a multiple of den, so unit is exact, and num < den keeps the fraction below
            // 1. For example, 3/4 of 20 gives 5 × 3 = 15.
            val tot = r.nextInt(4, 13) * den; val unit = tot / den
            Riddle("Il y a $tot places dans le car. Les $num/$den sont prises. Combien de places sont prises ?",
                unit * num, "Cherche d'abord 1/$den de $tot.",
                "1/$den de $tot = $unit ; $num/$den = $unit × $num = ${unit * num}.") },
        { r -> val a = r.nextInt(2, 6); val seq = List(4) { a shl it }
            Riddle("Quel nombre vient ensuite ? ${seq.joinToString(", ")}, ?", a shl 4,
                "Compare chaque nombre au précédent : on n'ajoute pas toujours la même chose.",
                "On double à chaque fois : ${seq.last()} × 2 = ${a shl 4}.") },
        { r -> val l = r.nextInt(8, 31); val w = r.nextInt(3, l)
            Riddle("Le terrain mesure $l m de long et $w m de large. Quel est son périmètre, en mètres ?",
                2 * (l + w), "Le périmètre, c'est le tour : deux longueurs et deux largeurs.",
                "2 × $l + 2 × $w = ${2 * l} + ${2 * w} = ${2 * (l + w)} m.") },
        { r -> val dep = r.nextInt(2, 6) * 10; val endM = r.nextInt(1, 12) * 5
            // départ à 15 h dep ; il faut 60 − dep minutes pour arriver à 16 h, puis endM minutes
            val toHour = 60 - dep
            // dep is 20 to 50 and endM is 5 to 55, so the match always ends within the 16 h hour.
            // %02d writes 16 h 05.
            Riddle("Le match commence à 15 h $dep et dure ${toHour + endM} minutes. Il finit à 16 h et combien de minutes ?",
                endM, "Combien de minutes jusqu'à 16 h ? Puis ajoute le reste.",
                "De 15 h $dep à 16 h : $toHour min. Il reste $endM min : 16 h ${"%02d".format(endM)}.") },
        { r -> val a = r.nextInt(3, 13); val b = r.nextInt(2, 6); val c = r.nextInt(1, 10)
            val res = a * b + c
            Riddle("Je pense à un nombre. Je le multiplie par $b, puis j'ajoute $c. J'obtiens $res. Quel est mon nombre ?",
                a, "Fais le chemin à l'envers : enlève $c, puis divise par $b.",
                "$res − $c = ${a * b} ; ${a * b} ÷ $b = $a.") }
    )
}
