/*
 * Shows a kid's saved drawings to a parent as a horizontally scrolling strip of thumbnails with
 * captions. The class is itself a composable function over ColumnScope, so a caller invokes it
 * inside a Column, and the scope argument goes unused. Each composition reads the drawings from
 * the Store and lists them in reverse list order. Each image is decoded from its file path and
 * cached per path.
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

private class ParentDrawingsSection(private val s: Store, private val kid: Kid) : @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(scope: ColumnScope) {
        val drawings = s.drawings(kid)
        // The empty message is drawn in addition to the LazyRow, which then just has no items.
        if (drawings.isEmpty()) Text("Aucun dessin pour l'instant.", color = Pal.soft)
        LazyRow(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            items(drawings.reversed()) { d ->
                // Thumbnails are decoded at a quarter of the original resolution
                val bmp = remember(d.file) {
                    // An inSampleSize of 4 divides each side by four, so a 2000×1600 drawing
                    // decodes to 500×400, one sixteenth of the pixels.
                    val opts = BitmapFactory.Options().apply { inSampleSize = 4 }
                    // A missing or unreadable file gives null, which skips the Image below but
                    // still shows the caption.
                    BitmapFactory.decodeFile(d.file, opts)?.asImageBitmap()
                }
                Column(Modifier.width(180.dp)) {
                    if (bmp != null) Image(
                        bmp, d.title, Modifier
                            .size(180.dp)
                            .clip(RoundedCornerShape(12.dp))
                            .background(Color.White),
                        contentScale = ContentScale.Fit
                    )
                    // The label is appended after a middle dot only when it has non-blank text,
                    // for example "Maison · Papa".
                    Text(d.title + if (d.label.isBlank()) "" else " · " + d.label, fontSize = 13.sp, maxLines = 2)
                }
            }
        }
    }
}
