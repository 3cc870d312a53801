/*
 * Draws a Compose column that reads and writes game state held by its caller. The board, undo
 * history, move count, win flag, note, hint and level id all arrive as mutable holders, so each
 * button writes straight into the caller's state and recomposition follows. Undo pops the last
 * saved board from history, while restart only bumps the round counter and leaves the reset to
 * whatever observes it. While busy is true, every action and navigation button is disabled and its
 * handler also returns early. Level ids start at 1.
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

/** Side panel of the Pousse screen: status, counters, game actions and level navigation. */
@Composable
internal fun PousseSide(
    m: Modifier,
    levels: List<Pousse.Level>,
    maxOpen: Int,
    kid: Kid,
    stuck: Boolean,
    levelId: MutableIntState,
    round: MutableIntState,
    board: MutableState<List<PBall>>,
    history: SnapshotStateList<List<PBall>>,
    moves: MutableIntState,
    moving: MutableState<PMoving?>,
    won: MutableState<Boolean>,
    note: MutableState<String?>,
    busy: MutableState<Boolean>,
    hint: MutableState<Pousse.Move?>,
    askHint: () -> Unit,
) {
    // Restores the board saved before the last move and lowers the move count by one, so history
    // and moves must grow together or the counter drifts. Hint and note are cleared because they
    // describe the position that was just undone.
    fun undo() {
        if (busy.value || history.isEmpty()) return
        board.value = history.removeAt(history.lastIndex)
        moves.intValue = moves.intValue - 1
        hint.value = null
        note.value = null
    }

    // Board and history are left alone here; only round changes, so the actual reset depends on
    // the caller reacting to round.
    fun restart() {
        if (busy.value) return
        round.intValue++
    }

    Column(m, verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                when {
                    // The win check comes first, so a finished board never shows the stuck
                    // message.
                    won.value -> "Bravo, il ne reste qu'une boule ! \uD83C\uDF89"
                    stuck -> "Plus aucun coup possible. Annule un coup ou recommence."
                    else -> "Garde une seule boule sur le plateau."
                },
                modifier = Modifier.weight(1f), color = if (won.value) Pal.good else Pal.ink,
                fontSize = 19.sp, fontWeight = if (won.value) FontWeight.ExtraBold else FontWeight.SemiBold,
            )
            if (!won.value)
                ConsigneButton(kid,
                    "Fais glisser une boule vers une autre boule, pas coll\u00e9e \u00e0 elle. Le choc fait sortir une boule du plateau. Il doit en rester une seule.",
                    levelId.intValue)
        }
        // A ball that is still sliding (and not leaving the board) is counted too.
        Text(
            "Boules : ${board.value.size + (if (moving.value?.let { !it.step.out } == true) 1 else 0)} \u00b7 Coups : ${moves.intValue}",
            color = Pal.soft, fontSize = 16.sp, modifier = Modifier.testTag("pousse-count"),
        )
        // The state is copied into a local so the null check can smart-cast it.
        val n = note.value
        if (n != null) { Text(n, color = Pal.soft, fontSize = 15.sp) }
        if (won.value) {
            // With 5 levels, a win on level 4 offers the next level, and a win on level 5 shows
            // the final trophy text. This path is not limited by maxOpen.
            if (levelId.intValue < levels.size)
                BigButton("Niveau suivant \u279C", modifier = Modifier.fillMaxWidth()) {
                    // The bound is checked again at click time because levelId may have changed
                    // since composition.
                    if (levelId.intValue < levels.size) levelId.intValue = levelId.intValue + 1
                }
            else Text("Tu as fini tous les niveaux ! \uD83C\uDFC6", color = Pal.good,
                fontSize = 18.sp, fontWeight = FontWeight.Bold)
        } else Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            OutlinedButton(
                onClick = { undo() }, enabled = !busy.value && history.isNotEmpty(),
                modifier = Modifier.weight(1f).testTag("pousse-undo"),
            ) { Text("\u21BA Annuler") }
            // Restart is enabled only once history holds at least one move since the last reset.
            OutlinedButton(
                onClick = { restart() }, enabled = !busy.value && history.isNotEmpty(),
                modifier = Modifier.weight(1f).testTag("pousse-restart"),
            ) { Text("\u21BB Recommencer") }
            // No hint can be asked for when no move is possible.
            OutlinedButton(
                onClick = { askHint() }, enabled = !busy.value && !stuck,
                modifier = Modifier.weight(1f).testTag("pousse-hint"),
            ) { Text("\uD83D\uDCA1 Indice") }
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            // As on the other buttons, the guard repeats the enabled condition inside the handler.
            TextButton(onClick = { if (!busy.value && levelId.intValue > 1) levelId.intValue = levelId.intValue - 1 },
                enabled = levelId.intValue > 1 && !busy.value, modifier = Modifier.testTag("pousse-prev")) { Text("\u25C4 Niveau pr\u00E9c\u00E9dent") }
            Spacer(Modifier.weight(1f))
            // The forward limit is the smaller of maxOpen and the level count. For example, with
            // maxOpen 3 and 10 levels, the button is disabled from level 3 onward.
            TextButton(onClick = { if (!busy.value && levelId.intValue < minOf(maxOpen, levels.size)) levelId.intValue = levelId.intValue + 1 },
                enabled = levelId.intValue < minOf(maxOpen, levels.size) && !busy.value) {
                Text("Niveau suivant \u25BA") }
        }
    }
}
