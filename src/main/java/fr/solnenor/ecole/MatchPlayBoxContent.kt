/*
 * Builds the match screen from two parts: a stage and a play zone. For young kids the stage shows
 * a revealed-cell counter, a picture and a message. For other kids it shows a score line, a pitch
 * and a commentary line. The play zone is PlayContent, which receives every piece of hoisted state
 * unchanged. The caller owns all mutable state. The stage and PlayContent receive the same
 * `revealed` list and `paintLine` state, so a change made through either one appears in the stage
 * on recomposition.
 */
package fr.solnenor.ecole

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun MatchPlay(
    kid: Kid, revealed: SnapshotStateList<Int>, picture: ImageBitmap?, foot: FootState,
    paintLine: MutableState<String>,
    done: Boolean, won: Boolean, again: () -> Unit, go: (Dest) -> Unit, back: () -> Unit,
    qs: List<Pair<Lesson, Act>>, read: (String) -> Unit, store: Store, order: List<Int>,
    right: MutableIntState, first: MutableState<Boolean?>,
    pos: MutableIntState, answer: MutableState<Answer>, checked: MutableState<Boolean?>,
    streak: MutableIntState
) {
    // BoxWithConstraints exposes the incoming maxWidth and maxHeight, so the split depends on the
    // space given to this screen rather than the device. For example, 800dp by 480dp gives the
    // side-by-side layout.
    BoxWithConstraints(Modifier.fillMaxSize()) {
        // En paysage, le terrain et le jeu côte à côte ; sinon l'un sous l'autre.
        val wide = maxWidth > maxHeight
        // The stage is a lambda that takes a Modifier because weight only exists inside Row or
        // Column scopes, so each branch below passes its own sizing.
        val stage = @Composable { m: Modifier ->
            Column(m, horizontalAlignment = Alignment.CenterHorizontally) {
                if (kid.young) {
                    // Reading `revealed.size` subscribes this Text to the SnapshotStateList. The
                    // denominator is fixed at 12, whatever the list holds.
                    Text(
                        "${revealed.size} / 12 cases",
                        color = Pal.ink,
                        fontSize = 22.sp,
                        fontWeight = FontWeight.Black
                    )
                    Spacer(Modifier.height(8.dp))
                    // With aspectRatio 1.5 the height follows the width: 300dp wide gives 200dp
                    // tall.
                    Painting(
                        bmp = picture,
                        revealed = revealed,
                        modifier = Modifier
                            .fillMaxWidth()
                            .aspectRatio(1.5f)
                    )
                    Spacer(Modifier.height(8.dp))
                    // Reading `.value` here makes only this Text recompose when the message
                    // changes.
                    Text(
                        paintLine.value,
                        color = Pal.soft,
                        fontSize = 18.sp,
                        fontWeight = FontWeight.Bold,
                        textAlign = TextAlign.Center
                    )
                } else {
                    // The test tag lets UI tests find the score. The opponent's name is fixed
                    // text.
                    Text(
                        "${kid.name} ${foot.us} – ${foot.them} Les Robots",
                        modifier = Modifier.testTag("match-score"),
                        color = Pal.ink,
                        fontSize = 26.sp,
                        fontWeight = FontWeight.Black
                    )
                    Spacer(Modifier.height(8.dp))
                    // Only `foot.ball` reaches Pitch. A ratio of 1.7 turns 340dp of width into
                    // 200dp of height.
                    Pitch(
                        us = foot.ball,
                        modifier = Modifier
                            .fillMaxWidth()
                            .aspectRatio(1.7f)
                    )
                    Spacer(Modifier.height(8.dp))
                    Text(
                        foot.line,
                        color = kidColor(kid),
                        fontSize = 19.sp,
                        fontWeight = FontWeight.ExtraBold,
                        textAlign = TextAlign.Center
                    )
                }
            }
        }
        // PlayContent's parameter names differ from this function's: `answer` becomes `ans`,
        // `checked` becomes `fb` and `paintLine` becomes `paintMsg`.
        val playZone = @Composable { m: Modifier ->
            PlayContent(
                done = done, kid = kid, won = won, state = foot,
                again = again, go = go, back = back,
                qs = qs, read = read, store = store, order = order,
                right = right, first = first, pos = pos, ans = answer,
                fb = checked, revealed = revealed, streak = streak,
                paintMsg = paintLine, m = m
            )
        }
        if (wide) {
            Row(
                Modifier.fillMaxSize(),
                horizontalArrangement = Arrangement.spacedBy(24.dp),
                verticalAlignment = Alignment.Top
            ) {
                // The weights split the width that remains after the 24dp gap. From 1000dp, 976dp
                // remain, giving about 449dp for the stage and 527dp for the play zone.
                stage(Modifier.weight(0.46f))
                playZone(Modifier.weight(0.54f))
            }
        } else {
            Column(Modifier.fillMaxSize()) {
                // The unweighted stage is measured first at its natural height. The weighted play
                // zone then gets whatever height is left.
                stage(Modifier.fillMaxWidth())
                Spacer(Modifier.height(12.dp))
                playZone(Modifier.weight(1f))
            }
        }
    }
}
