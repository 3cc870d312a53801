/*
 * Shows the kid's drawings as a grid of tinted cards, each holding a reduced thumbnail read from
 * the drawing's file. The grid uses two columns, or four when the available width is over 700 dp.
 * Tapping a card only stores that drawing in the shared openDelegate state, and whatever observes
 * that state does the opening.
 */
package fr.solnenor.ecole

import android.graphics.BitmapFactory
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.unit.dp

internal class ArtGalleryContent(
    private val all: List<Drawing>,
    private val kid: Kid,
    private val openDelegate: MutableState<Drawing?>,
) {
    @Composable
    operator fun invoke(scope: BoxWithConstraintsScope) {
        LazyVerticalGrid(
            columns = GridCells.Fixed(if (scope.maxWidth > 700.dp) 4 else 2),
            contentPadding = PaddingValues(top = 4.dp, bottom = 28.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
            horizontalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            // Cards are keyed by file path, so each card keeps its remembered thumbnail when the
            // list shifts. Two drawings with the same path would break the grid, which rejects
            // duplicate keys.
            items(all, key = { drawing: Drawing -> drawing.file }) { drawing ->
                // Thumbnails are decoded at a quarter size and only again when the file or its time changes.
                val bitmap = remember(drawing.file, drawing.time) {
                    // If the decode throws or returns null, bitmap stays null and the card is
                    // built without an image.
                    runCatching {
                        BitmapFactory.decodeFile(drawing.file, BitmapFactory.Options().apply { inSampleSize = 4 })
                    }.getOrNull()?.asImageBitmap()
                }
                val cardColor = kidColor(kid)
                val onClick = remember(drawing) { { openDelegate.value = drawing } }
                SoftCard(
                    modifier = Modifier.fillMaxWidth(),
                    tint = cardColor,
                    onClick = onClick,
                    content = ArtGalleryCardContent(drawing, bitmap),
                )
            }
        }
    }
}
