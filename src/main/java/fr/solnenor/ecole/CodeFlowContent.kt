/*
 * Draws each block of the program as a rounded tile in the flow row, with an arrow for its command
 * and a suffix for its repeat count. Tiles can be tapped only when the level allows repeats and no
 * run is in progress. A tap changes the block's count and bumps the shared refresh counter. An
 * empty program shows a hint text instead.
 */
package fr.solnenor.ecole

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@OptIn(ExperimentalLayoutApi::class)
@Composable
fun FlowRowScope.CodeFlowContent(program: SnapshotStateList<CodeBlock>, level: Maze, refresh: MutableIntState, running: MutableState<Boolean>) {
	if (program.isEmpty()) Text("Ajoute des blocs ici…", color = Pal.soft)
	// The click lambda is remembered per block and per refresh holder, so the same block keeps one
	// handler across recompositions.
	program.forEach { block ->
		// Tapping a block cycles its repeat count from 1 to 9
		val onClick: () -> Unit = remember(block, refresh) { { block.count = if (block.count >= 9) 1 else block.count + 1; refresh.intValue++ } }
		// 'F' blocks get one colour and every other command the second. The click stays disabled
		// during a run, so counts cannot change mid-execution.
		Box(Modifier.clip(RoundedCornerShape(10.dp)).background(if (block.cmd == 'F') Pal.code else Pal.lessons).clickable(enabled = level.repeat && !running.value, onClick = onClick).padding(horizontal = 10.dp, vertical = 8.dp), contentAlignment = Alignment.TopStart) {
			// Any command other than 'F' or 'L' falls through to the last arrow.
			val s = when (block.cmd) { 'F' -> "⬆️"; 'L' -> "↪️"; else -> "↩️" }
			// A count of 1 shows only the arrow, while a count of 3 shows "⬆️ ×3".
			Text(s + if (block.count > 1) " ×${block.count}" else "", fontSize = 18.sp, fontWeight = FontWeight.Bold, color = Color.White)
		}
	}
}
