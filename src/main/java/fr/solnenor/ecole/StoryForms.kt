package fr.solnenor.ecole

import kotlin.random.Random
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Formes des questions de lecture : démarches, aides, reformulations et choix de la phrase-preuve. */
object StoryForms {

    const val TOUCH = "Touche la phrase qui le prouve."

    val TYPES = listOf("litteral", "inference", "mot")

    /** Le nom de la démarche. */
    val NAME = mapOf(
        "litteral" to "retrouver dans le texte",
        "inference" to "deviner avec des indices",
        "mot" to "comprendre un mot")

    private val TASK = mapOf(
        "litteral" to "C'est écrit",
        "inference" to "Je dois deviner avec des indices",
        "mot" to "Le sens d'un mot")

    private val HINT = mapOf(
        "litteral" to
            "La réponse est écrite dans le texte. Cherche-la.",
        "inference" to
            "La réponse n'est pas écrite. Un indice dans le texte aide à la deviner.",
        "mot" to
            "La question parle d'un mot. Que veut-il dire dans l'histoire ?")

    private val AFTER = mapOf(
        "litteral" to "retrouver ce qui est écrit",
        "inference" to "deviner avec un indice",
        "mot" to "comprendre le sens d'un mot")

    fun valid(type: String): Boolean = type in TYPES

    /** La notion associée à une démarche. */
    fun notion(type: String): String = "lire-$type"

    /** La question « Qu'est-ce qu'on te demande ? » pour la question `i` de l'histoire, posée
     *  seulement à la première question de chaque démarche. L'ordre des choix dépend de
     *  `story.id` et de `i`. null si la question n'existe pas, n'a pas une démarche connue ou
     *  n'est pas la première de sa démarche. */
    fun askFor(story: Story, i: Int): Raisonner.Ask? {
        val q = story.questions.getOrNull(i) ?: return null
        if (!valid(q.type)) return null
        if (story.questions.indexOfFirst { it.type == q.type } != i) return null
        // A fixed seed gives the same order each time for a given story and question.
        val options = TYPES.shuffled(Random(story.id.hashCode() * 31 + i)).map { TASK.getValue(it) }
        return Raisonner.Ask(
            "Qu'est-ce qu'on te demande ?",
            options,
            options.indexOf(TASK.getValue(q.type)),
            HINT.getValue(q.type),
            "On te demande de ${AFTER.getValue(q.type)}.")
    }

    /** Les démarches présentes dans les questions de CETTE histoire, sans doublon. */
    fun did(story: Story): List<String> = story.questions.map { it.type }.filter { valid(it) }.distinct()

    /** Les phrases d'un texte, la ponctuation finale comprise : pas de coupe à l'intérieur de
     *  « … », et une ponctuation finale ne coupe que si elle est suivie d'une espace ou de la fin
     *  du texte. */
    fun sentences(p: String): List<String> {
        val out = mutableListOf<String>()
        var cur = StringBuilder()
        var q = 0 // profondeur dans « … » : coupe interdite à l'intérieur
        var k = 0
        while (k < p.length) {
            val c = p[k]; cur.append(c)
            // maxOf keeps a stray » from making the depth negative.
            if (c == '«') q++ else if (c == '»') q = maxOf(0, q - 1)
            if (c in ".!?…" && q == 0) {
                // Keeps runs like "?!" and a closing » or quote inside the sentence.
                while (k + 1 < p.length && p[k + 1] in ".!?…»\"") cur.append(p[++k])
                // "3.5" is not split because the dot is not followed by a space.
                if (k + 1 >= p.length || p[k + 1] == ' ') { out += cur.toString().trim(); cur = StringBuilder() }
            }
            k++
        }
        if (cur.isNotBlank()) out += cur.toString().trim()
        return out
    }

    class Touch(val options: List<String>, val right: Int)

    /** « Touche la phrase qui le prouve » — une fois sur deux, seulement pour une question
     *  « c'est écrit » avec une preuve. Les deux leurres sont d'autres phrases du texte, prises
     *  de préférence hors du paragraphe qui contient la preuve. */
    fun touchFor(story: Story, i: Int): Touch? {
        val q = story.questions.getOrNull(i) ?: return null
        if (q.type != "litteral" || q.proof.isEmpty()) return null
        /**
         * Only every second eligible question gets this: the first "litteral" question with a
         * proof has 0 such before it and gets null, the second has 1 and is shown.
         */
        if (story.questions.take(i).count { it.type == "litteral" && it.proof.isNotEmpty() } % 2 != 1) return null
        val card = story.paragraphs.indexOfFirst { it.contains(q.proof) }
        val phrases = story.paragraphs.flatMapIndexed { pi, p -> sentences(p).map { pi to it } }
            .filter { (_, s) -> s.length in 25..200 && s !in q.proof && q.proof !in s }
            .distinctBy { it.second }
        /**
         * Same seed as askFor. The one rng is drawn from in order, so reordering these shuffles
         * changes the options.
         */
        val rng = Random(story.id.hashCode() * 31 + i)
        /**
         * Decoys from other paragraphs come first and those from the proof's paragraph only fill
         * in. If the proof is not found verbatim, card is -1 and every sentence counts as outside.
         */
        val before = phrases.filter { it.first != card }.shuffled(rng) + phrases.filter { it.first == card }.shuffled(rng)
        val wrongs = before.map { it.second }.take(2)
        if (wrongs.size < 2) return null
        val options = (wrongs + q.proof).shuffled(rng)
        return Touch(options, options.indexOf(q.proof))
    }
}

// Carte « Ce que tu as fait » : liste les exercices faits et affiche le bouton consigne avec ce bilan.
@Composable
fun DidCard(kid: Kid, types: List<String>) {
    // getValue throws if a type has no entry in StoryForms.NAME. An empty list gives "Ce que tu as
    // fait : .".
    val consigne = "Ce que tu as fait : " + types.joinToString(", ") {
        StoryForms.NAME.getValue(it)
    } + "."
    Row(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(20.dp)).background(Pal.rule).padding(16.dp).testTag("did-card"),
        horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically
    ) {
        // Weight 1f gives the column all width left after the button, so the button stays at the
        // row's end.
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            Text("Ce que tu as fait", color = Pal.ruleLine, fontSize = 20.sp, fontWeight = FontWeight.ExtraBold)
            // Names are capitalised only in this list; the consigne keeps them as stored
            // mid-sentence.
            types.forEach { n ->
                Text("• " + StoryForms.NAME.getValue(n).replaceFirstChar { c -> c.uppercase() }, modifier = Modifier.padding(top = 4.dp), fontSize = 18.sp)
            }
        }
        ConsigneButton(kid, consigne, types)
    }
}
