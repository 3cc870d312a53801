/*
 * Renders one drawing from a list as a lazy-list cell: a thumbnail decoded from the drawing's
 * file, with a caption underneath. Each call looks up the drawing by index, decodes its file once
 * per file path through remember, and lays out the image and the text in a fixed-width column. A
 * file that cannot be decoded still yields a caption-only cell.
 */
package fr.solnenor.ecole

import android.graphics.BitmapFactory
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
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

internal class DrawingItemContent(
    private val items: List<Drawing>,
) {

    @Composable
    fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // An index outside the list's range throws, so callers must pass positions taken from the
        // same list.
        val d = items[index]
        // Thumbnail decoded at a quarter of the original resolution
        val bitmap = remember(d.file) {
            // With inSampleSize 4 the decoder keeps every fourth pixel on each axis, so a
            // 2000×1600 file becomes a 500×400 bitmap.
            val options = BitmapFactory.Options()
            options.inSampleSize = 4
            // This runs again only when d.file changes. It returns null when the file is missing
            // or unreadable, and that null is remembered too.
            BitmapFactory.decodeFile(d.file, options)
        }

        Column(Modifier.width(180.dp)) {
            // A null bitmap leaves the image out, so only the caption is shown.
            if (bitmap != null) {
                Image(
                    bitmap.asImageBitmap(),
                    d.title,
                    Modifier
                        .size(180.dp)
                        .clip(RoundedCornerShape(12.dp))
                        .background(Color.White),
                    contentScale = ContentScale.Fit,
                )
            }

            // The label is appended only when it has visible characters: title "Chat" with label
            // "Bleu" gives "Chat · Bleu", and with label "  " gives "Chat".
            Text(
                d.title + if (d.label.isNotBlank()) " · ${d.label}" else "",
                fontSize = 13.sp,
                maxLines = 2
            )
        }
    }
}
