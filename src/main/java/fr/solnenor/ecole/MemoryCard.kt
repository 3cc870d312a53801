/*
 * Draws one memory-game card as a square that flips about its vertical axis. It is face-up while
 * its index is in the open or found list and face-down otherwise. A tap only appends the index to
 * open, so clearing open and filling found happen outside this function.
 */
package fr.solnenor.ecole

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun LazyGridItemScope.MemoryCard(i: Int, open: SnapshotStateList<Int>, found: SnapshotStateList<Int>, cards: List<String>) {
    val show = i in open || i in found
    // Rotation runs from 180 (back) to 0 (face). Checking against 90 below swaps the content at
    // the midpoint, when the card is edge-on.
    val angle by animateFloatAsState(if (show) 0f else 180f, label = "flip")
    // Camera distance is scaled by density so the flip's perspective looks alike across screens.
    Box(Modifier.aspectRatio(1f).graphicsLayer { rotationY = angle; cameraDistance = 12 * density }
        .clip(RoundedCornerShape(16.dp)).background(if (angle < 90f) Color.White else Pal.create)
        .border(2.dp, if (i in found) Pal.good else Color(0xFFDADDEA), RoundedCornerShape(16.dp))
        .clickable(enabled = !show && open.size < 2) { open.add(i) },
        contentAlignment = Alignment.Center) {
        // The back's question mark is itself rotated 180 degrees, so it reads unmirrored while the
        // card is turned over.
        if (angle < 90f) Text(cards[i], fontSize = 40.sp) else Text("?", color = Color.White, fontSize = 32.sp,
            fontWeight = FontWeight.Bold, modifier = Modifier.graphicsLayer { rotationY = 180f })
    }
}
