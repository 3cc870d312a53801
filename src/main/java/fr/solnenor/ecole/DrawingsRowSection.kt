/*
 * Shows a kid's drawings from the store as a horizontal scrolling row, in reverse of the order the
 * store returns them. Each item decodes its image file at reduced resolution, caching the bitmap
 * per file path across recompositions, and places it above a caption built from the drawing's
 * title and optional label.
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

internal class DrawingsRowSection(private val store: Store, private val kid: Kid) {
    @Composable
    fun ColumnScope.Content() {
        val drawings = store.drawings(kid)
        // The message is added only when the list is empty, but the LazyRow below is still
        // emitted, just with no items.
        if (drawings.isEmpty()) Text("Aucun dessin pour l'instant.", color = Pal.soft)
        LazyRow(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            items(drawings.reversed()) { d ->
                val bitmap = remember(d.file) {
                    // A sample size of 4 keeps every fourth pixel in each direction, so a
                    // 2000×1600 file decodes to 500×400, one sixteenth of the pixels. The key
                    // d.file means a new path decodes again. If decoding fails this yields null.
                    BitmapFactory.decodeFile(d.file, BitmapFactory.Options().apply { inSampleSize = 4 })
                }
                Column(Modifier.width(180.dp)) {
                    // A file that could not be decoded still gets its caption, just without an
                    // image.
                    if (bitmap != null) {
                        Image(
                            bitmap.asImageBitmap(),
                            d.title,
                            Modifier.size(180.dp).clip(RoundedCornerShape(12.dp)).background(Color.White),
                            contentScale = ContentScale.Fit,
                        )
                    }
                    // A blank label leaves the title alone, while title "Chat" with label "fleur"
                    // gives "Chat · fleur".
                    Text(d.title + if (d.label.isBlank()) "" else " · ${d.label}", fontSize = 13.sp, maxLines = 2)
                }
            }
        }
    }
}
