/*
 * Renders one tappable story entry in a list as a SoftCard whose tint and fill switch with night
 * mode. A tap opens that story's view for this kid.
 */
package fr.solnenor.ecole

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

@Composable
internal fun LazyItemScope.StoryListCard(
    night: Boolean,
    kid: Kid,
    index: Int,
    go: (Dest) -> Unit,
    s: Story,
    store: Store
) {
    // At night every kid gets the brand navy tint, while by day the tint follows kidColor.
    SoftCard(
        tint = if (night) Brand.navy else kidColor(kid),
        fill = if (night) Color(0xFF1D2054) else Color.White,
        index = index,
        onClick = { go(Dest.StoryView(kid, s.id)) }
    ) {
        StoryListCardContent(s, night, kid, store)
    }
}
