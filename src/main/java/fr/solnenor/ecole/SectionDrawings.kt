/*
 * Shows one kid's saved drawings from the store as a horizontal scrolling row of rounded square
 * tiles, newest first. Each tile loads its bitmap from the drawing's path and, when the drawing
 * has a success value, gets a green star badge. A second function supplies a one-line label text
 * that names the kid.
 */
package fr.solnenor.ecole

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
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

@Composable
internal fun ColumnScope.SectionDrawings(store: Store, kid: Kid) {
    val drawings = store.drawings(kid)
    // The row below is still composed when the list is empty. It just holds no items, so only the
    // message shows.
    if (drawings.isEmpty()) {
        Text("Aucun dessin pour l'instant.", color = Pal.soft)
    }
    // Les dessins les plus récents en premier.
    LazyRow(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        // reversed() returns a new list and leaves the store's list untouched, so a list [a, b, c]
        // is drawn c, b, a.
        items(drawings.reversed()) { d ->
            Box(

                modifier = Modifier.size(150.dp).clip(RoundedCornerShape(10.dp)).background(Color(0xFFFAFAF5)),
            ) {
                // remember is keyed on d.path, so the bitmap is loaded once per path and loaded
                // again only if the path changes. The content description is the success value as
                // text, or null when there is none.
                Image(
                    bitmap = remember(d.path) { com.google.mlkit.vision.demo.java.SnapEmoteOverlay.getBitmap(d.path) }.asImageBitmap(),
                    contentDescription = d.success?.toString(), contentScale = ContentScale.Fit,
                    modifier = Modifier.fillMaxSize(),
                )
                // Box stacks later children on top, so this row draws over the image's top-left
                // corner. RoundedCornerShape(50) is 50 percent, which gives a pill shape, and a
                // success of 3 reads "3 ★".
                Row {
                    if (d.success != null) {
                        Box(
                            modifier = Modifier.clip(RoundedCornerShape(50)).background(Color(0xDD16A34A))
                                .padding(horizontal = 10.dp, vertical = 3.dp),
                        ) { Text("${d.success} ★", color = Color.White) }
                    }
                }
            }
        }
    }
}

@Composable
internal fun RowScope.ResetButtonLabel(kid: Kid) {
    // The kid's ofName is appended directly after the fixed French text.
    Text("Remettre à zéro la progression ${kid.ofName}")
}
