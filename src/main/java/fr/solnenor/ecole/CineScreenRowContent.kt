/*
 * Fills a top bar row. While active is true it shows a rounded timer pill whose text is left, a
 * millisecond count, formatted through Cine.clock. Otherwise it shows the kid's free stars read
 * from the store, with the same end padding as the pill.
 */
package fr.solnenor.ecole

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Top bar content: remaining time while watching, otherwise the free stars.
internal class CineScreenRowContent(val active: Boolean, val left: Long, val store: Store, val kid: Kid) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(scope: RowScope) {
        // Modifier order matters: the first padding is margin outside the pill, clip and
        // background then fill a fully rounded shape, and the last padding spaces the text inside
        // it.
        if (active) {
            // Turns red during the last minute.
            val tmpReceiver_KjEekj = Modifier
                .padding(end = 8.dp)
                .clip(RoundedCornerShape(50))
                .background(if (left < 60_000L) Pal.bad else Pal.ink)
                .padding(horizontal = 14.dp, vertical = 8.dp)
                .testTag("cine-timer")
            Box(modifier = tmpReceiver_KjEekj) {
                // With left at 59 000 the pill is already Pal.bad, while at 60 000 it stays
                // Pal.ink.
                Text(text = "\u23f1 ${Cine.clock(left)}", color = Color.White, fontWeight = FontWeight.Black, fontSize = 18.sp)
            }
        } else {
            StarCount(store.freeStars(kid), Modifier.padding(end = 8.dp))
        }
    }
}
