/*
 * Draws the side panel of the bridge puzzle and connects it to the game's shared state.
 * SideContent reads the current values out of the mutable holders and passes them to PontSide as
 * plain values. It also passes lambdas that write back into those holders or call undo and askHint
 * with the same state. PontSide only displays those values and reports clicks, so any change to
 * won, note, thinking, round or levelId redraws the panel on the next recomposition.
 */
package fr.solnenor.ecole

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope

// Panneau latéral : consigne, compteur du total, calcul en direct, puis
// annuler / recommencer / aide, et navigation entre les niveaux.
@Composable
private fun PontSide(
    modifier: Modifier,
    level: Pont.Level, levels: List<Pont.Level>, kid: Kid,
    path: SnapshotStateList<Int>, sum: Int, levelId: Int, maxOpen: Int,
    note: String?, won: Boolean, thinking: Boolean, round: Int,
    undo: () -> Unit, setRound: (Int) -> Unit, setLevelId: (Int) -> Unit,
    askHint: () -> Unit,
) {
    Column(modifier, verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                if (won) "Bravo, tu es arrivé au phare avec ${level.total} ! 🎉"
                else "Va du drapeau au phare avec un total de ${level.total}.",
                modifier = Modifier.weight(1f).let {
                    // The "pont-won" tag is attached only after a win, so a test can detect
                    // victory by whether the tag is present.
                    if (won) it.testTag("pont-won") else it
                },
                fontSize = 19.sp,
                fontWeight = if (won) FontWeight.ExtraBold else FontWeight.SemiBold,
                color = if (won) Pal.good else Pal.ink,
            )
            // The rules button is hidden once the level is won; levelId is passed along with the
            // rule text.
            if (!won) ConsigneButton(
                kid,
                "Pars du drapeau et touche les îles une par une jusqu'au phare. Un pont va tout" +
                    " droit, sur une ligne ou une colonne, sans passer par une autre île ni croiser" +
                    " un autre pont. Additionne les nombres des îles : en arrivant au phare, tu dois" +
                    " avoir le total exact.",
                levelId,
            )
        }
        Text(
            "$sum sur ${level.total}", fontSize = 26.sp, fontWeight = FontWeight.ExtraBold,
            modifier = Modifier.testTag("pont-sum"),
            color = when {
                won -> Pal.good
                sum > level.total -> Pal.bad
                else -> Brand.blue
            },
        )
        // path holds island indices, and each index is mapped to that island's value. For example,
        // values 3, 4, 5 show as "3 + 4 + 5 = 12", while a single island shows just "3". The "=
        // $sum" part uses the sum passed in, not a total recomputed from path.
        Text(
            path.joinToString(" + ") { level.islands[it].v.toString() }
                + (if (path.size > 1) " = $sum" else ""),
            fontSize = 17.sp, color = Pal.soft,
            modifier = Modifier.testTag("pont-calc"),
        )
        note?.let {
            Text(it, fontSize = 15.sp, color = Pal.soft, modifier = Modifier.testTag("pont-note"))
        }
        if (won) {
            // Level ids run from 1 to levels.size, so the last level shows the trophy text instead
            // of a next button. The click handler repeats the same bound.
            if (levelId < levels.size) {
                BigButton("Niveau suivant ➜", Modifier.fillMaxWidth().testTag("pont-continue")) {
                    if (levelId < levels.size) setLevelId(levelId + 1)
                }
            } else Text("Tu as fini tous les niveaux ! 🏆", fontSize = 18.sp, color = Pal.good, fontWeight = FontWeight.Bold)
        } else {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Undo and restart stay disabled until the path has more than one entry, so the
                // starting island is never removed through them. Restart only increments round.
                OutlinedButton(undo, Modifier.weight(1f).testTag("pont-undo"), enabled = path.size > 1) {
                    Text("↺ Annuler")
                }
                OutlinedButton({ setRound(round + 1) }, Modifier.weight(1f).testTag("pont-restart"), enabled = path.size > 1) {
                    Text("⟲ Recommencer")
                }
                // Hint is disabled while thinking is true, so a second request cannot start while
                // one is still running.
                OutlinedButton(askHint, Modifier.weight(1f).testTag("pont-hint"), enabled = !thinking) {
                    Text("Aide 💡")
                }
            }
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The previous button stops at level 1.
            TextButton({ if (levelId > 1) setLevelId(levelId - 1) }, Modifier.testTag("pont-prev"), enabled = levelId > 1) {
                Text("◄ Précédent")
            }
            Spacer(Modifier.weight(1f))
            // Going forward is capped by both maxOpen and the number of levels. For example, with
            // maxOpen 3 and 10 levels, the button is disabled on level 3.
            TextButton({ if (levelId < minOf(maxOpen, levels.size)) setLevelId(levelId + 1) }, Modifier.testTag("pont-next"), enabled = levelId < minOf(maxOpen, levels.size)) {
                Text("Suivant ►")
            }
        }
    }
}

// Le panneau, branché sur l'état de la partie : annuler, recommencer, aide et niveaux.
@Composable
internal fun SideContent(
    modifier: Modifier, sum: Int, level: Pont.Level, path: SnapshotStateList<Int>, levels: List<Pont.Level>,
    kid: Kid, won: MutableState<Boolean>, levelId: MutableIntState, note: MutableState<String?>,
    scope: CoroutineScope, solver: Pont.Solver, hint: MutableState<Int?>, round: MutableIntState,
    thinking: MutableState<Boolean>, flash: MutableState<Int?>, maxOpen: Int,
) {
    // Holders are read once per composition, but the lambdas capture the holders themselves, so
    // their writes reach the shared state.
    PontSide(
        modifier, level, levels, kid, path, sum, levelId.intValue, maxOpen,
        note.value, won.value, thinking.value, round.intValue,
        undo = { undo(path, won, note, hint) },
        setRound = { round.intValue = it },
        setLevelId = { levelId.intValue = it },
        askHint = { askHint(path, level, scope, solver, won, thinking, note, hint, flash) },
    )
}
