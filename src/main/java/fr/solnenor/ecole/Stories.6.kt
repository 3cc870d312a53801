package fr.solnenor.ecole

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Both players play side by side until one reaches ten correct answers.
 */
@Composable
fun DuelScreen(back: () -> Unit) {
    val store = LocalStore.current
    var round by remember { mutableIntStateOf(0) }
    // Each new round restarts the duel with fresh scores.
    key(round) {
        // One score slot per entry of KIDS, in the same order; the result text reads only slots 0
        // and 1.
        val scores = remember { mutableStateListOf(0, 0) }
        val goal = 10
        // Stays -1 while nobody has reached the goal, which keeps the play area shown; if both
        // slots ever reached it, the lower index would win.
        val winner = scores.indexOfFirst { it >= goal }
        Screen("Duel de calcul", null, back) { pad ->
            Column(Modifier.padding(pad).fillMaxSize().padding(12.dp)) {
                if (winner < 0) {
                    Row(Modifier.fillMaxSize(), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
                        KIDS.forEachIndexed { k, kid ->
                            DuelHalf(kid, scores[k], goal, Modifier.weight(1f).fillMaxHeight()) { ok ->
                                if (ok) scores[k] = scores[k] + 1
                            }
                        }
                    }
                } else {
                    Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally) {
                        Text("🏆", fontSize = 80.sp)
                        Text("${KIDS[winner].name} gagne !", fontWeight = FontWeight.ExtraBold, fontSize = 36.sp)
                        Text("${scores[0]} à ${scores[1]}. Chacun avait des calculs de son niveau, bravo à tous les deux !",
                            color = Pal.soft, fontSize = 20.sp, textAlign = TextAlign.Center)
                        Spacer(Modifier.height(20.dp))
                        // Bumping round changes the key, so the scores remembered inside it are
                        // dropped and start again at zero.
                        BigButton("Revanche ! ➜") { round++ }
                    }
                }
            }
        }
    }
}
