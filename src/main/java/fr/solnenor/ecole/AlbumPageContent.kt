/*
 * Draws one album page as a centered card: a picture with an optional dot, the title, an
 * owned-count label and a progress bar. Inputs are fixed at construction, so new counts or
 * ownership need a new instance.
 */
package fr.solnenor.ecole

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Implements the composable lambda type, so an instance can serve as composable content.
 */
class AlbumPageContent(
    private val page: StickerPage,
    private val have: Int,
    private val fresh: Boolean,
    private val mine: Set<String>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Column(Modifier.padding(12.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            Box {
                // Shows the last sticker of the page the kid owns, else the page emoji.
                val photo = (1..page.count).map { "${page.id}-$it" }.lastOrNull { it in mine }
                // The photo is the highest n in 1..page.count whose id "<page.id>-n" is in mine;
                // with count 3 and the -1 and -3 ids owned it picks -3, and with count 0 or
                // nothing owned the emoji shows.
                if (photo != null) StickerImage(photo, modifier = Modifier.size(64.dp)) else Text(page.emoji, fontSize = 40.sp, modifier = Modifier.padding(8.dp))
                // Box stacks its children, so the fresh dot overlaps the picture's top-end corner.
                if (fresh) Box(Modifier.align(Alignment.TopEnd).size(14.dp).clip(CircleShape).background(Pal.warnLine))
            }
            Text(page.title, fontWeight = FontWeight.ExtraBold, fontSize = 17.sp, color = Pal.ink, textAlign = TextAlign.Center)
            // Only exact equality counts as complete, so 4 of 5 reads "4 / 5".
            Text(if (have == page.count) "Complète ✓" else "$have / ${page.count}", color = if (have == page.count) Pal.good else Pal.soft, fontWeight = FontWeight.Bold, fontSize = 15.sp)
            // remember is keyed on have and page, so AlbumTabProgress runs again only when one of
            // them changes.
            LinearProgressIndicator(
                progress = remember(have, page) { AlbumTabProgress(have, page) },
                modifier = Modifier.padding(top = 6.dp).fillMaxWidth().height(7.dp).clip(RoundedCornerShape(50)),
                color = Pal.star, trackColor = Pal.star.copy(.18f)
            )
        }
    }
}
