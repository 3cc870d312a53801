/*
 * Builds one cell of a lazy grid of code levels: it turns the zero-based index into a level
 * number, decides whether the level is unlocked, and hands that flag to both the card colour and
 * the inner content.
 */
package fr.solnenor.ecole

import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

internal class CodeGridItem(private val store: Store, private val kid: Kid, private val go: (Dest) -> Unit) {
    @Composable
    fun LazyGridItemScope.Content(i: Int) {
        // For example, index 2 gives level 3, which opens when level 2 has stars.
        val n = i + 1
        // A level opens once the previous one has earned stars; the first is always open.
        val open = n == 1 || store.codeStars(kid, i) > 0
        // Clicks on a locked card do nothing.
        val itemOnClick = remember(open, go, kid, n) { { if (open) go(Dest.CodeLevel(kid, n)) } }
        Card(
            onClick = itemOnClick,
            modifier = Modifier.height(104.dp),
            shape = RoundedCornerShape(18.dp),
            colors = CardDefaults.cardColors(containerColor = if (open) Pal.code else Color(0xFFC9CCDA)),
        ) { with(CodeCardContent(open, n, store, kid)) { Content() } }
    }
}
