/*
 * Renders one drawing as a 180 dp thumbnail column: the lazy list's item position indexes the
 * given list, the image file is decoded at reduced size and kept across recompositions until its
 * path changes, and a caption goes under the image.
 */
package fr.solnenor.ecole

import android.graphics.BitmapFactory
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Vue : un dessin de la liste, en vignette réduite. */
class DrawingItem(private val items: List<Drawing>) :
    @Composable LazyItemScope.(i: Int) -> Unit {

    @Composable
    override fun invoke(scope: LazyItemScope, i: Int) {
      // The index must be within items, or the lookup throws.
      val d = items[i]
      val bmp = remember(d.file) {
        // An inSampleSize of 4 decodes a quarter of each dimension, so a 2000×1600 file becomes
        // 500×400, a sixteenth of the pixels.
        BitmapFactory.decodeFile(d.file, BitmapFactory.Options().apply { inSampleSize = 4 })
      }
      Column(Modifier.width(180.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        // decodeFile returns null when the file is missing or cannot be decoded, and then only the
        // caption is shown.
        if (bmp != null) {
          Image(bmp.asImageBitmap(), d.title,
            Modifier.size(180.dp).clip(RoundedCornerShape(12.dp)).background(Color.White),
            contentScale = ContentScale.Fit)
        }
        // The label is added after a middle dot only when it is not blank, for example "Chat ·
        // Emma"; otherwise the title stands alone.
        Text(d.title + (if (d.label.isNotBlank()) " · " + d.label else ""), fontSize = 13.sp, maxLines = 2)
      }
    }
}
