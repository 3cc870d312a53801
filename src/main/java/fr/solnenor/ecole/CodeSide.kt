/*
 * Builds the code panel for a maze level, where the player assembles a list of F, L and R
 * instructions and starts a run. All state is passed in by the caller: the program list, position,
 * direction, running flag, run counter and result message. This composable only edits that state
 * and never executes the program itself. While running is true, the edit buttons are disabled or
 * do nothing, so the list cannot change during a run.
 */
package fr.solnenor.ecole

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun CodeSide(
    lvl: Maze,
    program: SnapshotStateList<CodeBlock>,
    runId: MutableIntState,
    running: MutableState<Boolean>,
    refresh: MutableIntState,
    pos: MutableState<Pair<Int, Int>>,
    start: Pair<Int, Int>,
    dir: MutableIntState,
    message: MutableState<Pair<String, Boolean>?>,
    next: () -> Unit,
) {
    Column(
        Modifier
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Text(lvl.tip, fontSize = 18.sp)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Zipping pairs each instruction letter with its label, so 'F' gets the forward label
            // and 'R' the right-turn one. Taps add a block only when not running and below 20
            // blocks, so a 21st tap is ignored.
            listOf('F', 'L', 'R').zip(listOf("⬆️ Avance", "↪️ À gauche", "↩️ À droite")).forEach { (c, s) ->
                Button(
                    { if (!running.value && program.size < 20) program.add(CodeBlock(c)) },
                    shape = RoundedCornerShape(14.dp),
                    colors = ButtonDefaults.buttonColors(if (c == 'F') Pal.code else Pal.lessons),
                ) { Text(s) }
            }
        }
        Text("Ton programme :", fontWeight = FontWeight.Bold)
        // Lecture de refresh : le bloc FlowRow qui suit se recompose quand il change.
        refresh.intValue
        FlowRow(
            Modifier.fillMaxWidth().heightIn(min = 70.dp).clip(RoundedCornerShape(14.dp)).background(Color.White).padding(8.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // Iterating over a toList copy keeps each idx fixed for this composition. With [F, L,
            // R], tapping the middle block removes index 1, leaving [F, R], and bumping refresh
            // redraws the row.
            program.toList().forEachIndexed { idx, b -> CodeBlock(b.instr) { if (!running.value) { program.removeAt(idx); refresh.intValue++ } } }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Enabled only for a non-empty program, so lastIndex is never -1 when the last block
            // is removed.
            OutlinedButton({ program.removeAt(program.lastIndex) }, enabled = !running.value && program.isNotEmpty()) { Text("⬅️ effacer") }
            // Clearing also moves the robot back to start, resets direction to 0 and hides the
            // message.
            OutlinedButton({ program.clear(); pos.value = start; dir.intValue = 0; message.value = null }, enabled = !running.value) { Text("🧹 vider") }
        }
        // Starting a run only increments runId, and the caller's code that watches that counter
        // does the actual run.
        BigButton("▶ Lancer", Modifier.fillMaxWidth(), enabled = !running.value && program.isNotEmpty()) { runId.intValue += 1 }
        // A null message shows nothing; otherwise ok picks the colour and offers the next-level
        // button.
        message.value?.let { (s, ok) ->
            Text(s, color = if (ok) Pal.good else Pal.bad, fontSize = 20.sp, fontWeight = FontWeight.Bold)
            if (ok) BigButton("Niveau suivant ➜", Modifier.fillMaxWidth(), onClick = next)
        }
    }
}
