/*
 * Renders the end-of-quiz result page from values the caller computes and passes to the
 * constructor. invoke lays out one scrollable, centred column: stars and a praise line, the
 * first-try score, a next-review line read from store, the other-ways card, a retry hint for low
 * ratios, then two buttons. firstTryOk and savedStars are only read. The only state written is
 * run, which the Recommencer button increments; what that restarts is up to whoever observes run.
 */
package fr.solnenor.ecole

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Result page shown at the end of a quiz: stars, score, next review and follow-up actions.
class QuizScreenContent(
    private val stars: Int,
    private val kid: Kid,
    private val scoredTotal: Int,
    private val lesson: Lesson,
    private val store: Store,
    private val id: String,
    private val formsOk: Boolean,
    private val samples: List<Raisonner.Sample>,
    private val ratio: Float,
    private val onRevoir: () -> Unit,
    private val firstTryOk: MutableIntState,
    private val savedStars: MutableIntState,
    private val review: Boolean,
    private val back: () -> Unit,
    private val run: MutableIntState,
) {
    /**
     * Declared as operator so an instance can be called like a composable function, for example
     * content(pad).
     */
    @Composable
    operator fun invoke(pad: PaddingValues) {
        // Modifier order matters here: the caller's insets are applied first, then the column
        // fills the space and scrolls, and the 24 dp inner padding scrolls along with the content.
        Column(
            Modifier
                .padding(pad)
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Center
        ) {
            StarRow(stars, size = 64)
            Spacer(Modifier.height(12.dp))
            // Exactly 3 stars gives "Parfait" and 2 gives "Très bien". Any other count, such as 0
            // or 1, falls through to the generic encouragement.
            val msg = when (stars) {
                3 -> "Parfait, ${kid.name} !"
                2 -> "Très bien, ${kid.name} !"
                else -> "Tu as fini, c'est déjà bien !"
            }
            Text(msg, fontSize = 28.sp, fontWeight = FontWeight.ExtraBold)
            // The score line is skipped when nothing was scored, so the page never shows "sur 0".
            if (scoredTotal > 0)
                Text(
                    "${firstTryOk.intValue} bonnes réponses du premier coup sur $scoredTotal",
                    color = Pal.soft, fontSize = 18.sp
                )
            // The review line appears only for items whose kind is "lesson" and when savedStars is
            // not negative.
            if (savedStars.intValue >= 0 && lesson.kind == "lesson") {
                // d is the number of days until the next review. For example, a due day of 105 on
                // day 100 gives d = 5 and "dans 5 jours".
                val d = store.dueDay(kid, id) - store.dayNumber()
                Spacer(Modifier.height(8.dp))
                Text(
                    when {
                        store.mastered(kid, id) ->
                            "🏆 Tu connais cette leçon : elle est acquise."
                        // With five REVIEW_DAYS entries, lastIndex is 4, so stage 4 or more with
                        // formsOk false asks for two different wordings.
                        !formsOk && store.stage(kid, id) >= REVIEW_DAYS.lastIndex ->
                            "🔁 Elle reviendra dans $d jours : réussis-la posée d'au moins " +
                                "deux façons, et elle sera acquise."
                        d <= 1 -> "🔁 Elle reviendra demain pour une petite révision."
                        else -> "🔁 Elle reviendra dans $d jours pour une petite révision."
                    },
                    color = Pal.ink, fontSize = 17.sp, fontWeight = FontWeight.SemiBold
                )
            }
            // OtherWaysCard is shown only when there is at least one sample.
            if (samples.isNotEmpty()) {
                Spacer(Modifier.height(16.dp))
                OtherWaysCard(kid, samples)
            }
            Spacer(Modifier.height(24.dp))
            // Below 60 percent, for example a ratio of 0.5, the video hint and button appear.
            // Exactly 0.6 does not show them.
            if (ratio < 0.6f) {
                Text(
                    "Revois la vidéo et la leçon, puis réessaie : tu vas y arriver.",
                    color = Pal.ink, fontSize = 18.sp
                )
                Spacer(Modifier.height(12.dp))
                BigButton("Revoir la leçon 🎬", Modifier.fillMaxWidth(0.6f), onClick = onRevoir)
                Spacer(Modifier.height(12.dp))
            }
            Row(horizontalArrangement = Arrangement.spacedBy(16.dp), verticalAlignment = Alignment.Top) {
                // Recommencer only increments run.intValue. Any composable reading run recomposes
                // with the new count.
                OutlinedButton({ run.intValue++ }, shape = RoundedCornerShape(18.dp), modifier = Modifier.heightIn(min = 56.dp)) {
                    Text("🔁 Recommencer", fontSize = 18.sp, fontWeight = FontWeight.Bold)
                }
                // In review mode the button reads just "Retour"; otherwise it says "Retour aux
                // leçons". Both labels call the same back callback.
                BigButton(if (review) "Retour" else "Retour aux leçons", onClick = back)
            }
        }
    }
}
