/*
 * Renders one grid card for a coding level of a kid, using the store's star counts to decide
 * whether the level is open and how many stars to show. Tapping an open card navigates to that
 * level, while a locked card is grey, shows a glyph instead of the number and ignores taps.
 */
package fr.solnenor.ecole

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

class CodeItem(private val store: Store, private val kid: Kid, private val go: (Dest) -> Unit) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope, level: Int) {
        // level is the zero-based grid index and num is the one-based number shown, so
        // codeStars(kid, level) reads the previous level's stars: for level 2, num is 3, and that
        // card opens once level 2 has stars.
        val num = level + 1
        // A level is open when it is the first one or the previous level earned stars
        val unlocked = num == 1 || store.codeStars(kid, level) > 0
        Card(
            modifier = Modifier.height(130.dp),
            shape = RoundedCornerShape(20.dp),
            colors = CardDefaults.cardColors(containerColor = if (unlocked) Pal.code else Color(0xFFC9CCDA)),
            onClick = {
                if (unlocked) {
                    // The destination gets the one-based number, not the grid index.
                    go(Dest.CodeLevel(kid, num))
                }
            }
        ) {
            Column(
                modifier = Modifier.fillMaxSize().padding(12.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.Center
            ) {
                Text(
                    text = if (unlocked) num.toString() else "\uD83D\uDD12",
                    color = Color.White,
                    fontSize = 40.sp,
                    fontWeight = FontWeight.ExtraBold
                )
                if (unlocked) {
                    // Stars are read for num, this card's own level, so a level that is open but
                    // not yet played shows the star count the store returns for it.
                    StarRow(store.codeStars(kid, num))
                }
            }
        }
    }
}
