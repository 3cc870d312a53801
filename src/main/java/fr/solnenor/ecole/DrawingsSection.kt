/*
 * Shows a kid's drawings from the store as a horizontal scrolling row of thumbnail cards. The list
 * is fetched on every composition. When the list is empty, a placeholder message appears.
 * Otherwise each drawing is decoded at reduced size and shown with its caption.
 */
package fr.solnenor.ecole

import android.graphics.BitmapFactory
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal class DrawingsSection(
    private val store: Store,
    private val kid: Kid
) {

    @Composable
    fun ColumnScope.Show() {
        // This is read directly during composition, so a change in the store only shows up when
        // something else triggers recomposition.
        val drawings = store.drawings(kid)
        // The empty message is drawn in addition to the row. The row is still composed, but it has
        // no items.
        if (drawings.isEmpty()) {
            Text("Aucun dessin pour l'instant.", color = Pal.soft)
        }

        // Newest drawings first
        LazyRow(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            // reversed() builds a new list whose last element comes first. No key is given, so
            // cells are tracked by position within that reversed list.
            items(drawings.reversed()) { d ->
                val bitmap = remember(d.file) {
                    val options = BitmapFactory.Options()
                    options.inSampleSize = 4
                    // A quarter of the size on each axis, for example 1600×1200 becomes 400×300,
                    // which keeps memory low for a row of thumbnails.
                    BitmapFactory.decodeFile(d.file, options)
                }
                Column(Modifier.width(180.dp)) {
                    // If the file cannot be decoded, decodeFile gives null, and the card then
                    // shows only its caption.
                    if (bitmap != null) {
                        Image(
                            bitmap.asImageBitmap(),
                            d.title,
                            Modifier
                                .size(180.dp)
                                .clip(RoundedCornerShape(12.dp))
                                .background(Color.White),
                            contentScale = ContentScale.Fit
                        )
                    }
                    // " · label" is added only when the label is not blank. The caption wraps to
                    // at most two lines.
                    Text(
                        d.title + if (d.label.isNotBlank()) " · ${d.label}" else "",
                        fontSize = 13.sp,
                        maxLines = 2
                    )
                }
            }
        }
    }
}
