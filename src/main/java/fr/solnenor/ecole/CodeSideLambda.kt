/*
 * Shows a scrollable side panel where the child reads the instruction, taps command blocks to
 * build a program of at most 20 blocks, edits it and launches it. All state arrives from the
 * caller as Compose state holders, so every button only mutates that shared state and the caller's
 * composition reacts. Launching only increments runId; the panel itself moves nothing. While
 * running is true, every editing button and the launch button are disabled, so the program cannot
 * change during a run. A non-null message shows the outcome and, on success, a button that calls
 * next.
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
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Panneau latéral de l'atelier de code : consigne, blocs d'ordres, programme
// et lancement, dans une colonne défilante.
internal class CodeSideLambda(
    private val program: SnapshotStateList<CodeBlock>,
    private val runId: MutableIntState,
    private val lvl: Maze,
    private val kid: Kid,
    private val n: Int,
    private val running: MutableState<Boolean>,
    private val refresh: MutableIntState,
    private val pos: MutableState<Pair<Int, Int>>,
    private val start: Pair<Int, Int>,
    private val dir: MutableIntState,
    private val message: MutableState<Pair<String, Boolean>?>,
    private val next: () -> Unit,
) {
    /**
     * FlowRow belongs to the experimental layout API, so the opt-in is required for this
     * composable to compile.
     */
    @OptIn(ExperimentalLayoutApi::class)
    @Composable
    operator fun invoke() {
        // Vertical scrolling keeps the launch button and message reachable once the program wraps
        // onto several rows.
        Column(
            verticalArrangement = Arrangement.spacedBy(10.dp),
            modifier = Modifier.verticalScroll(rememberScrollState())
        ) {
            // Consigne + bouton de lecture
            Row(verticalAlignment = Alignment.CenterVertically) {
                // weight(1f) gives the tip all the width left over, so the instruction button
                // stays at the row's end.
                Text(
                    lvl.tip,
                    fontSize = 18.sp,
                    modifier = Modifier.weight(1f)
                )
                ConsigneButton(kid, lvl.tip, n)
            }

            // Les blocs d'ordres, à toucher pour composer le programme
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // Each pair links a command character stored in CodeBlock to its button label;
                // only 'F' gets the code colour, the two turns share the lessons colour.
                for ((c, label) in listOf(
                    'F' to "\u2b06\ufe0f Avance",
                    'L' to "\u21aa\ufe0f \u00c0 gauche",
                    'R' to "\u21a9\ufe0f \u00c0 droite"
                )) {
                    // A tap is silently ignored during a run or once the program holds 20 blocks,
                    // so a 21st tap adds nothing.
                    Button(
                        onClick = {
                            if (!running.value && program.size < 20)
                                program.add(CodeBlock(c))
                        },
                        shape = RoundedCornerShape(14.dp),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = if (c == 'F') Pal.code else Pal.lessons
                        )
                    ) {
                        Text(
                            label,
                            fontSize = 18.sp,
                            fontWeight = FontWeight.Bold
                        )
                    }
                }
            }

            Text("Ton programme :", fontWeight = FontWeight.Bold)

            // Lecture de refresh : le panneau se recompose quand il change
            refresh.intValue

            // Le programme en cours
            FlowRow(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 70.dp)
                    .clip(RoundedCornerShape(14.dp))
                    .background(Color.White)
                    .padding(8.dp),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp)
            ) { CodeFlowContent(program, lvl, refresh, running) }

            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // Enabled only for a non-empty program, because removeAt(lastIndex) on an empty
                // list would receive index -1.
                OutlinedButton(
                    onClick = { program.removeAt(program.lastIndex) },
                    enabled = !running.value && program.isNotEmpty()
                ) { Text("⌫ Enlever le dernier", fontWeight = FontWeight.Bold) }
                // Reset empties the program, puts the position back to start, sets direction 0 and
                // clears the message; runId and refresh are left unchanged.
                OutlinedButton(
                    onClick = {
                        program.clear(); pos.value = start; dir.intValue = 0; message.value = null
                    },
                    enabled = !running.value
                ) { Text("⟲ Remettre à zéro", fontWeight = FontWeight.Bold) }
            }
            // Launching just bumps the run counter, e.g. from 3 to 4; enabling it requires a
            // non-empty program and no run in progress.
            BigButton(
                "\u25b6 Lancer",
                Modifier.fillMaxWidth(),
                enabled = !running.value && program.isNotEmpty()
            ) { runId.intValue++ }

            // The message pairs a text with a success flag: true colours it with the good colour,
            // false with the bad one, and null shows nothing.
            message.value?.let { (text, ok) ->
                Text(
                    text,
                    color = if (ok) Pal.good else Pal.bad,
                    fontSize = 20.sp,
                    fontWeight = FontWeight.Bold,
                )
                // The next-level button only appears after a successful run.
                if (ok) BigButton("Niveau suivant \u279c", Modifier.fillMaxWidth()) { next() }
            }
        }
    }
}
