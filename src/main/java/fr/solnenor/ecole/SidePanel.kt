/*
 * Draws the status and control column beside the board for one level, and keeps no state of its
 * own: it reads and writes state holders owned by the caller. A three-way message shows won, stuck
 * or playing text, and a counter line adds a still-moving ball to the board count. Undo pops the
 * last board snapshot from history, restart bumps the round counter, hint hands the solver and
 * state holders to askHint, and the arrows step levelId between 1 and levels.size. The busy flag
 * disables undo, restart, hint and both arrows while it is set.
 */
package fr.solnenor.ecole

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.ArrowForward
import androidx.compose.material.icons.automirrored.filled.Undo
import androidx.compose.material.icons.filled.Lightbulb
import androidx.compose.material.icons.filled.RestartAlt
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
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope

// Icons of the panel buttons.
private val PousseArrowUndo = Icons.AutoMirrored.Filled.Undo
private val PousseRestart = Icons.Filled.RestartAlt
private val PouseHintBulb = Icons.Filled.Lightbulb
private val PouseArrowBack = Icons.AutoMirrored.Filled.ArrowBack
private val PouseArrowForward = Icons.AutoMirrored.Filled.ArrowForward

// Side panel: goal line, counters, undo/restart/hint row and level navigation.
@Composable
internal fun SidePanel(
    m: Modifier,
    levels: List<Pousse.Level>,
    stuck: Boolean,
    kid: Kid,
    won: MutableState<Boolean>,
    levelId: MutableIntState,
    board: MutableState<List<PBall>>,
    moving: MutableState<PMoving?>,
    moves: MutableIntState,
    note: MutableState<String?>,
    history: SnapshotStateList<List<PBall>>,
    level: Pousse.Level,
    state: Long,
    scope: CoroutineScope,
    solver: Pousse.Solver,
    busy: MutableState<Boolean>,
    hint: MutableState<Pousse.Move?>,
    round: MutableIntState,
    thinking: MutableState<Boolean>,
    maxOpen: Int,
) {
    // Children are stacked with a fixed 10 dp gap, so the panel grows or shrinks as the note line
    // and the win content appear or go away.
    Column(modifier = m, verticalArrangement = Arrangement.spacedBy(10.dp)) {
        // Goal line.
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                text = when {
                    // won is tested before stuck, so a board that is both won and out of moves
                    // shows the success text.
                    won.value -> "Bravo, il ne reste qu'une boule ! 🎉"
                    stuck -> "Plus aucun coup possible. Annule un coup ou recommence."
                    else -> "Garde une seule boule sur le plateau."
                },
                modifier = Modifier.weight(1f),
                fontSize = 19.sp,
                fontWeight = if (won.value) FontWeight.ExtraBold else FontWeight.SemiBold,
                color = if (won.value) Pal.good else Pal.ink,
            )
            // The instructions button is dropped once the level is won and gets the current level
            // number along with its text.
            if (!won.value) ConsigneButton(
                kid,
                "Fais glisser une boule vers une autre boule, pas collée à elle. Le choc fait sortir une boule du plateau. Il doit en rester une seule.",
                levelId.value,
            )
        }
        // Counters (a moving ball still counts until it leaves the board).
        val balls = board.value.size + (if (moving.value?.step?.out == false) 1 else 0)
        // Example: three balls at rest plus one sliding ball whose step is not out reads 4; when
        // step.out is true, or moving or its step is null, nothing is added.
        Text(
            text = "Boules : $balls · Coups : ${moves.value}",
            color = Pal.soft,
            fontSize = 16.sp,
            modifier = Modifier.testTag("pousse-count"),
        )
        // Optional note line.
        note.value?.let { Text(it, color = Pal.soft, fontSize = 15.sp) }

        if (won.value) {
            // On the last level, where levelId equals levels.size, the trophy text replaces the
            // next button; unlike the forward arrow below, this button is not bounded by maxOpen.
            if (levelId.value < levels.size) {
                BigButton("Niveau suivant ➜", Modifier.fillMaxWidth()) { levelId.value += 1 }
            } else {
                Text(
                    "Tu as fini tous les niveaux ! 🏆",
                    color = Pal.good,
                    fontSize = 18.sp,
                    fontWeight = FontWeight.Bold
                )
            }
        } else {
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // The click handler repeats the enabled test, so the handler itself never pops
                // from an empty history or acts while busy.
                OutlinedButton(
                    onClick = {
                        if (!busy.value && history.isNotEmpty()) {
                            // Example: with two snapshots in history, the newer one is restored
                            // and one is left, so a second undo gives the position before the
                            // first recorded move; moves drops by one each time, one entry per
                            // move.
                            board.value = history.removeAt(history.lastIndex)
                            moves.value -= 1
                            // A kept hint or note would refer to the position that was just
                            // undone, so both are cleared.
                            hint.value = null
                            note.value = null
                        }
                    },
                    enabled = !busy.value && history.isNotEmpty(),
                    modifier = Modifier.weight(1f).testTag("pousse-undo"),
                ) {
                    Image(PousseArrowUndo, stringResource(R.string.cd_undo),
                        Modifier.size(18.dp))
                }
                // Restart only increments round, and whatever observes that counter does the
                // reset; the button stays disabled until history holds at least one move.
                OutlinedButton(
                    onClick = {
                        if (!busy.value) round.value += 1
                    },
                    enabled = !busy.value && history.isNotEmpty(),
                    modifier = Modifier.weight(1f).testTag("pousse-restart"),
                ) {
                    Image(PousseRestart, stringResource(R.string.cd_restart),
                        Modifier.size(18.dp))
                }
                // Hint is enabled only while moves remain and busy is false; askHint gets the
                // board, history, level, state and solver together with the busy, thinking, won,
                // note and hint holders.
                OutlinedButton(
                    onClick = {
                        askHint(
                            history, level, state, scope, busy, won, thinking, note, hint, solver, board,
                        )
                    },
                    enabled = !busy.value && !stuck,
                    modifier = Modifier.weight(1f).testTag("pousse-hint"),
                ) {
                    Image(PouseHintBulb, stringResource(R.string.cd_hint),
                        Modifier.size(18.dp))
                }
            }
        }

        // Level navigation stays visible in every state, including after a win.
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Previous level.
            TextButton(
                onClick = { if (!busy.value) levelId.value -= 1 },
                enabled = levelId.value > 1 && !busy.value,
            ) {
                // Previous is disabled at level 1, so levelId never goes below 1 from here.
                Image(PouseArrowBack, stringResource(R.string.cd_level_previous),
                    Modifier.size(20.dp))
            }
            // The weighted spacer pushes the two arrows to opposite edges of the row.
            Spacer(Modifier.weight(1f))
            // Next level, only up to maxOpen.
            TextButton(
                onClick = { if (!busy.value) levelId.value += 1 },
                enabled = levelId.value < minOf(maxOpen, levels.size) && !busy.value,
            ) {
                // Forward is enabled only below the smaller of maxOpen and levels.size; for
                // example, with maxOpen 4 and 10 levels, the arrow stops at level 4.
                Image(PouseArrowForward, stringResource(R.string.cd_level_next),
                    Modifier.size(20.dp))
            }
        }
    }
}
