/*
 * Builds and runs a daily five-question arithmetic challenge for each child, with a team bonus
 * when the child and their partner both pass. Defi.questions seeds a Random from the day, the kid
 * id and the attempt count, then draws questions from a rotating pool of generators, and qu adds
 * the answer choices. DefiCard and DefiScreen both read store.version so they recompose when the
 * store changes. DefiScreen keeps its per-attempt progress in state keyed on the try counter: a
 * retry bumps the counter in the store, which regenerates the questions and resets that progress.
 * A pass is recorded with setDefiOk, and checkBonus is called afterwards.
 */
package fr.solnenor.ecole

import kotlin.random.Random
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/* --------------------------------------------------------------------------------
   DÉFI
   Un petit test de calcul chaque jour, différent d'un jour à l'autre, d'un enfant
   et d'un essai à l'autre.
   --------------------------------------------------------------------------------
*/

object Defi {
    /**
     * questions() keeps drawing until it holds this many questions with distinct texts.
     */
    const val QUESTIONS = 5
    const val PASS = 4

    /**
     * answer is the index of the correct value inside options, not the value itself; say is the
     * spoken prompt passed to ConsigneButton, and explain is shown after a wrong pick.
     */
    data class Q(val text: String, val say: String, val options: List<Int>, val answer: Int, val explain: String)

    /** Plus de 8 ans ? */
    fun hard(level: String): Boolean = Cine.ageOf(level) >= 9

    /**
     * Each generator draws its numbers from the shared Random (upper bounds are exclusive) and
     * passes them to qu; the subtraction uses a ≥ 20 and b ≤ 9, so the result is at least 11.
     */
    private val EASY: List<(Random) -> Q> = listOf(
        { r -> val a = r.nextInt(12, 70); val b = r.nextInt(3, 10)
            qu(r, "$a + $b = ?", "Combien font $a plus $b ?", a + b, "$a + $b = ${a + b}") },
        { r -> val a = r.nextInt(20, 100); val b = r.nextInt(3, 10)
            qu(r, "$a − $b = ?", "Combien font $a moins $b ?", a - b, "$a − $b = ${a - b}") },
        { r -> val a = r.nextInt(6, 26)
            qu(r, "Le double de $a ?", "Quel est le double de $a ?", a * 2, "$a + $a = ${a * 2}") },
        { r -> val a = 10 * r.nextInt(1, 10)
            // a is a multiple of 10 from 10 to 90, so the missing addend is 10 to 90.
            qu(r, "$a + ? = 100", "Combien faut-il ajouter à $a pour faire 100 ?", 100 - a, "$a + ${100 - a} = 100") },
        { r -> val a = 10 * r.nextInt(2, 9); val b = 10 * r.nextInt(1, 10 - a / 10)
            // b's upper bound shrinks with a so the sum stays at or below 90; for example, a = 70
            // gives b in {10, 20}.
            qu(r, "$a + $b = ?", "Combien font $a plus $b ?", a + b, "$a + $b = ${a + b}") }
    )

    /**
     * Used when hard() is true, so for an age of 9 or more according to Cine.ageOf.
     */
    private val HARD: List<(Random) -> Q> = listOf(
        { r -> val a = r.nextInt(3, 10); val b = r.nextInt(3, 10)
            qu(r, "$a × $b = ?", "Combien font $a fois $b ?", a * b, "$a × $b = ${a * b}") },
        { r -> val a = r.nextInt(3, 10); val b = r.nextInt(3, 13)
            // The dividend is built as a product, so the division is always exact: a = 6 and b = 7
            // show "42 : 6 = ?" with answer 7.
            qu(r, "${a * b} : $a = ?", "Combien font ${a * b} divisé par $a ?", b, "$a × $b = ${a * b}, donc ${a * b} : $a = $b") },
        { r -> val a = r.nextInt(120, 500); val b = r.nextInt(101, 500)
            qu(r, "$a + $b = ?", "Combien font $a plus $b ?", a + b, "$a + $b = ${a + b}") },
        { r -> val a = r.nextInt(12, 100); val b = if (r.nextBoolean()) 10 else 100
            qu(r, "$a × $b = ?", "Combien font $a fois $b ?", a * b, "$a × $b = ${a * b}") },
        { r -> val a = 2 * r.nextInt(21, 200)
            // a is even, from 42 to 398, so the half is a whole number.
            qu(r, "La moitié de $a ?", "Quelle est la moitié de $a ?", a / 2, "${a / 2} + ${a / 2} = $a") }
    )

    /** Le jeu du jour : dépend du jour, de l'enfant, de l'essai et du niveau. */
    fun questions(hard: Boolean, day: Long, kidId: String, attempt: Int): List<Q> {
        // The same day, kid and attempt always give the same seed and so the same questions; each
        // retry adds 104729 to the seed and yields new numbers.
        val r = Random(day * 1000003L + kidId.hashCode() * 7919L + attempt * 104729L)
        val pool = if (hard) HARD else EASY
        // The starting generator rotates with the day; floorMod keeps it non-negative. With 5
        // generators, day 12 starts at index 2 and goes 2, 3, 4, 0, 1.
        val start = Math.floorMod(day, pool.size.toLong()).toInt()
        val out = ArrayList<Q>()
        var i = 0
        // A question whose text repeats an earlier one is dropped, and the next generator is
        // tried; the Random has moved on, so a repeated generator draws new numbers.
        while (out.size < QUESTIONS) {
            val q = pool[(start + i) % pool.size](r)
            i++
            if (out.none { it.text == q.text }) out.add(q)
        }
        return out
    }

    /**
     * Wrong choices come from answer ±1, ±2 and ±10, with negatives, the answer itself and
     * duplicates removed, and two are kept. For answer 1, the candidates left are 2, 0, 11 and 3.
     */
    private fun qu(r: Random, text: String, say: String, answer: Int, explain: String): Q {
        // trois réponses au plus, dont une juste ; les autres non négatives et distinctes
        val pool = listOf(answer + 1, answer - 1, answer + 10, answer - 10, answer + 2, answer - 2)
            .filter { it >= 0 && it != answer }.distinct().shuffled(r).take(2)
        // Shuffling with the seeded Random places the correct value in a position that repeats for
        // the same seed; indexOf then records that position.
        val options = (pool + answer).shuffled(r)
        return Q(text, say, options, options.indexOf(answer), explain)
    }

    /** Le partenaire a réussi le défi aujourd'hui. */
    fun peerOk(store: Store, kid: Kid): Boolean {
        val a = Room.partner(kid)
        // The partner counts as passed either through the store or when RoomHub.peerDefi holds
        // today's day number.
        return store.defiOk(a) || RoomHub.peerDefi.longValue == store.dayNumber()
    }

    /** Bonus si l'enfant et son partenaire ont réussi le défi, 0 sinon. */
    fun checkBonus(store: Store, kid: Kid): Int {
        // Returns 0 without calling the store unless both have passed today; otherwise the result
        // comes from earnDefiBonus.
        if (!store.defiOk(kid) || !peerOk(store, kid)) return 0
        return store.earnDefiBonus(kid)
    }
}

/** Carte du défi du jour ; ouvre l'écran du défi. */
@Composable
fun DefiCard(kid: Kid, go: (Dest) -> Unit) {
    val store = LocalStore.current
    // Read only so that this composable recomposes when the store's version changes.
    store.version.intValue
    val already = store.defiOk(kid)
    val brother = Room.partner(kid)
    val bonus = Defi.peerOk(store, kid)
    // Quand le bonus d'équipe est accordé (les deux ont réussi), on déclenche les paillettes.
    LaunchedEffect(already, bonus) {
        // The effect is keyed on both flags, so the bonus is checked again whenever either one
        // changes; a positive result starts the party effect.
        if (Defi.checkBonus(store, kid) > 0) Fx.party()
    }
    val teamStarToday = store.defiBonusToday(kid)
    val shape = RoundedCornerShape(26.dp)
    Column(
        Modifier
            .fillMaxWidth()
            .padding(top = 12.dp)
            .shadow(8.dp, shape)
            .clip(shape)
            .background(
                Brush.linearGradient(listOf(Color(0xFFF08A24), Color(0xFFE0533D)))
            )
            .bouncy { go(Dest.Defi(kid)) }
            .padding(horizontal = 18.dp, vertical = 14.dp)
            .testTag("defi-card")
    ) {
        Text(if (already) "Défi du jour réussi ✓" else "⚡ Mon défi du jour",
            color = Color.White, fontSize = 22.sp, fontWeight = FontWeight.Black)
        // The cases are checked in order: an earned team star wins over the other messages, then
        // both passed, then only this kid, then only the partner.
        val msg = when {
            teamStarToday -> "${brother.name} et toi avez réussi : une étoile d'équipe ⭐"
            already && bonus -> "${brother.name} aussi a réussi !"
            already -> "Si ${brother.name} réussit le sien aujourd'hui, vous gagnez une étoile chacun."
            bonus -> "${brother.name} a réussi son défi. À toi !"
            else -> "5 calculs, 4 justes pour réussir. Réussis-le tous les deux : une étoile chacun."
        }
        Text(msg, color = Color.White.copy(alpha = 0.94f), fontSize = 15.sp,
            fontWeight = FontWeight.SemiBold, modifier = Modifier.testTag("defi-card-text"))
    }
}

@Composable
fun DefiScreen(kid: Kid, back: () -> Unit) {
    val store = LocalStore.current
    store.version.intValue        // se recompose quand le store change

    val hard = Defi.hard(store.level(kid))
    // Compteur d'essais : base des questions ; change à chaque "Réessayer" → calculs inédits.
    val tries = remember { mutableIntStateOf(store.defiTries(kid)) }
    // Keyed on the try counter: a new attempt builds a new set, while other recompositions keep
    // the same one.
    val questions = remember(tries.intValue) {
        Defi.questions(hard, store.dayNumber(), kid.id, tries.intValue)
    }

    // This and the three states below are keyed on the try counter, so a retry restarts at step 0
    // with a score of 0 and no feedback.
    val step = remember(tries.intValue) { mutableIntStateOf(0) }
    val ok = remember(tries.intValue) { mutableIntStateOf(0) }
    val feedback = remember(tries.intValue) { mutableStateOf<String?>(null) }
    val done = remember(tries.intValue) { mutableStateOf(false) }
    // Défi déjà réussi aujourd'hui : on peut le refaire pour s'entraîner.
    val already = store.defiOk(kid)

    // Clears the explanation and either moves to the next question or, after the fifth, switches
    // to the result view.
    fun next() {
        feedback.value = null
        if (step.intValue + 1 >= 5) done.value = true
        else step.intValue++
    }

    Screen("Défi du jour", kid, back) { pad ->
        Column(
            Modifier.padding(pad).fillMaxSize().verticalScroll(rememberScrollState())
                .padding(horizontal = 24.dp, vertical = 12.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Spacer(Modifier.height(40.dp))

            if (done.value) {
                val success = ok.intValue >= 4
                // Runs once each time the result view appears. Success is recorded, with sound and
                // party, only if today is not already marked; checkBonus runs on every success,
                // including practice replays.
                LaunchedEffect(Unit) {
                    if (success && !store.defiOk(kid)) {
                        store.setDefiOk(kid); Sfx.good(); Fx.party()
                    }
                    if (success) Defi.checkBonus(store, kid)
                }
                Text(if (success) "🏆" else "💪", fontSize = 80.sp)
                Text(
                    if (success) "Défi réussi ! 🎉" else "Presque !",
                    fontSize = 34.sp, fontWeight = FontWeight.Black, color = Pal.ink,
                    modifier = Modifier.testTag("defi-result")
                )
                Spacer(Modifier.height(8.dp))
                Text("${ok.intValue} bonnes réponses sur 5.", fontSize = 20.sp, color = Pal.ink)
                Spacer(Modifier.height(6.dp))
                val res = when {
                    !success -> "Il en faut 4. Réessaie avec d'autres calculs."
                    store.defiBonusToday(kid) ->
                        "${Room.partner(kid).name} a réussi aussi : une étoile d'équipe pour toi ⭐"
                    else -> "Si ${Room.partner(kid).name} réussit son défi aujourd'hui, vous gagnez une étoile chacun."
                }
                Text(res, fontSize = 18.sp, color = Pal.soft, textAlign = TextAlign.Center)
                Spacer(Modifier.height(20.dp))
                if (!success) {
                    BigButton("Réessayer", modifier = Modifier.testTag("defi-retry")) {
                        // Incrementing the stored count and copying it into tries changes the keys
                        // above, which regenerates the questions and resets progress.
                        store.addDefiTry(kid)   // → tries change → recalcul
                        tries.intValue = store.defiTries(kid)
                    }
                }
                Spacer(Modifier.height(10.dp))
                BigButton("Retour", color = Pal.soft, modifier = Modifier.testTag("defi-back"), onClick = back)
                // Leaves the Column so that no question is drawn under the result.
                return@Column
            }

            // Shown only before any progress in a replay, when the step and the score are both
            // still 0.
            if (already && step.intValue == 0 && ok.intValue == 0) {
                Text("Tu as déjà réussi ton défi aujourd'hui. Tu peux le refaire pour t'entraîner.",
                    fontSize = 16.sp, color = Pal.soft, textAlign = TextAlign.Center)
            }

            val q = questions[step.intValue]
            Text("⚡", fontSize = 56.sp)
            Text("Calcul ${step.intValue + 1} sur 5", color = Pal.soft, fontSize = 19.sp,
                fontWeight = FontWeight.Bold, modifier = Modifier.testTag("defi-step"))
            // Barre de progression des 5 calculs.
            Row(Modifier.padding(top = 8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                repeat(5) { i ->
                    val color = when {
                        // Passed steps use the kid's colour, the current step uses ink, and later
                        // steps are faded.
                        i < step.intValue -> kidColor(kid)
                        i == step.intValue -> Pal.ink
                        else -> Pal.soft.copy(alpha = 0.3f)
                    }
                    Box(Modifier.size(14.dp).clip(RoundedCornerShape(50)).background(color))
                }
            }
            Spacer(Modifier.height(24.dp))
            // Le calcul, avec son bouton pour écouter la consigne.
            val consigneKey = "${tries.intValue}-${step.intValue}"
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(q.text, fontSize = 60.sp, fontWeight = FontWeight.Black, color = Pal.ink,
                    modifier = Modifier.testTag("defi-question"))
                // The key combines the attempt and the step, so each question gets its own key.
                ConsigneButton(kid, q.say, consigneKey)
            }
            Spacer(Modifier.height(30.dp))
            feedback.value?.let {
                Text("Pas tout à fait : $it", fontSize = 19.sp, fontWeight = FontWeight.Bold,
                    color = Color(0xFFE0533D), modifier = Modifier.testTag("defi-explain"))
                Spacer(Modifier.height(12.dp))
            }
            // After a wrong pick, the choices are hidden and only "next" remains; the score is not
            // increased, so a corrected answer earns nothing.
            if (feedback.value != null) {
                BigButton("Calcul suivant", modifier = Modifier.testTag("defi-next")) { next() }
            } else {
                Row(horizontalArrangement = Arrangement.spacedBy(20.dp), verticalAlignment = Alignment.Top) {
                    q.options.forEachIndexed { i, v ->
                        Box(
                            Modifier.size(130.dp, 100.dp)
                                .shadow(6.dp, RoundedCornerShape(24.dp), spotColor = kidColor(kid))
                                .clip(RoundedCornerShape(24.dp)).background(kidColor(kid))
                                .bouncy {
                                    // Compares the tapped position with the stored index. A right
                                    // answer moves on at once, while a wrong one shows the
                                    // explanation.
                                    if (i == q.answer) { Sfx.good(); ok.intValue++; next() }
                                    else { Sfx.bad(); feedback.value = q.explain }
                                }.testTag("defi-opt-$i"),
                            contentAlignment = Alignment.Center
                        ) { Text(v.toString(), fontSize = 38.sp, fontWeight = FontWeight.Black, color = Color.White) }
                    }
                }
            }
        }
    }
}
