package fr.solnenor.ecole

import android.content.Context
import kotlin.random.Random
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.toMutableStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * « Refais tes erreurs » : les erreurs récentes de l'enfant sont reproposées —
 * la même activité si elle existe encore, sinon une question voisine via
 * LessonForms.review.
 * Fenêtre de 14 jours, 5 à la fois max, et une question corrigée n'est plus reproposée.
 */
object Redo {
    const val DAYS = 14
    const val MAX = 5

    /**
     * Identity of a question, both for de-duplication and for the corrected set. Two errors on the
     * same prompt in the same lesson share a key, whatever their times.
     */
    private fun keyOf(e: ErrorRec) = e.lesson + "|" + e.prompt

    /** Erreurs ouvertes à refaire : [erreur → question] */
    fun todo(ctx: Context, store: Store, kid: Kid): List<Pair<ErrorRec, Act>> {
        val content = Content.get(ctx)
        val done = store.redoDone(kid)
        // Only time < since is skipped, so an error exactly at the cutoff is kept.
        val since = store.now() - DAYS * 86_400_000L
        val out = mutableListOf<Pair<ErrorRec, Act>>()
        // une seule fois par question, erreurs les plus récentes d'abord
        val seen = HashSet<String>()
        // De-duplication runs before the age and corrected checks. The newest occurrence claims
        // the key, so if it is then skipped, no older error with that key is tried.
        val recent = store.errors(kid).asReversed()
            .filter { seen.add(keyOf(it)) }
        for (e in recent) {
            if (out.size >= MAX) break
            if (e.time < since || keyOf(e) in done) continue
            // Errors whose lesson is no longer in the content are dropped without notice.
            val les = content.lesson(e.lesson) ?: continue
            // Young children see only activities not flagged older, and this applies before
            // searching for the original question.
            val acts = les.activities.filter { !kid.young || !it.older }
            // First choice is the scored activity with exactly the same prompt. Otherwise it asks
            // for one review question, with the random source seeded by the error's time so the
            // draw is repeatable for that error. If neither exists, the error is skipped.
            val act = LessonForms.tag(les, acts).firstOrNull { it.prompt == e.prompt && it.scored }
                ?: LessonForms.review(kid, store, les, LessonForms.rules(content, les), 1,
                    Random(e.time)).firstOrNull()
                ?: continue
            out += e to act
        }
        return out
    }

    fun fixed(store: Store, kid: Kid, e: ErrorRec) {
        store.addRedoDone(kid, keyOf(e))
    }
}

@Composable
fun ErrorsScreen(kid: Kid, back: () -> Unit) {
    val ctx = LocalContext.current
    val store = LocalStore.current
    // Remembered without keys, so the list is computed once per entry into the screen and is not
    // refreshed as questions get fixed.
    val pairs = remember { Redo.todo(ctx, store, kid) }
    // Holds indices into pairs and can grow, while i walks it. With three pairs it is [0,1,2];
    // missing index 1 appends it, giving [0,1,2,1], and the counter then reads "sur 4".
    val queue = remember { pairs.indices.toList().toMutableStateList() }
    // Records indices already re-appended. add returns false the second time, so each question
    // repeats at most once.
    val queued = remember { mutableSetOf<Int>() }
    var i by remember { mutableIntStateOf(0) }
    var verdict by remember { mutableStateOf<Boolean?>(null) }
    var ans by remember { mutableStateOf(Answer()) }

    if (i >= queue.size) {
        // Keyed on Unit, so the mission mark and celebration run once while this branch stays
        // composed.
        LaunchedEffect(Unit) {
            Mission.mark(ctx, store, kid, "errors")
            Fx.party(true)
        }
        Screen("Erreurs reprises !", kid, back) {
            Column(
                Modifier.padding(it).fillMaxSize().padding(24.dp),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Text(
                    "Erreurs reprises ! Bravo, ${kid.name}.",
                    fontSize = 28.sp, fontWeight = FontWeight.ExtraBold
                )
                Spacer(Modifier.height(24.dp))
                BigButton("Retour", onClick = back)
            }
        }
        return
    }

    // subject is the error passed to Redo.fixed; act is the question shown and checked.
    val (subject, act) = pairs[queue[i]]
    Screen("Je reprends mes erreurs", kid, back) {
        Column(
            Modifier.padding(it).fillMaxSize().padding(horizontal = 20.dp)
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Text("Question ${i + 1} sur ${queue.size}", color = Pal.soft)
            Spacer(Modifier.height(12.dp))
            Text(act.prompt, fontSize = 24.sp, fontWeight = FontWeight.Bold, lineHeight = 32.sp)
            act.example?.let { ex ->
                Text(
                    ex, modifier = Modifier.padding(top = 6.dp),
                    color = Pal.soft, fontSize = 17.sp
                )
            }
            Spacer(Modifier.height(18.dp))
            ActivityView(kid, act, ans, verdict)
            Spacer(Modifier.height(18.dp))

            if (verdict == null) {
                // Validation is enabled only once the answer fits the type. Unknown types can
                // always be submitted, and they count as right.
                val ok = when (act.type) {
                    "choice" -> ans.choice >= 0
                    "sort" -> ans.sorted.size == act.items.size
                    "input" -> ans.text.isNotBlank()
                    else -> true
                }
                BigButton("Valider", Modifier.fillMaxWidth(), enabled = ok) {
                    // For sort, the ok check guaranteed one entry per item, so ans.sorted[idx]
                    // stays in range and must equal that item's bin.
                    val result = when (act.type) {
                        "choice" -> ans.choice == act.answer
                        "sort" -> act.items.indices.all { idx -> ans.sorted[idx] == act.items[idx].bin }
                        "input" -> act.accepts(ans.text)
                        else -> true
                    }
                    // A right answer marks the key corrected even on the repeated pass. A wrong
                    // one unmarks nothing.
                    if (result) {
                        Redo.fixed(store, kid, subject)
                        Fx.party()
                    } else {
                        Sfx.bad()
                        // vu deux fois dans cette session
                        if (queued.add(queue[i])) queue.add(queue[i])
                    }
                    verdict = result
                }
            } else {
                Feedback(act, verdict == true)
                Spacer(Modifier.height(12.dp))
                // Clears verdict and answer before advancing, so the next question starts blank.
                // Once i passes the last queue entry, the end branch takes over.
                BigButton("Continuer ➜", Modifier.fillMaxWidth()) {
                    verdict = null
                    ans = Answer()
                    i++
                }
            }
            Spacer(Modifier.height(40.dp))
        }
    }
}
