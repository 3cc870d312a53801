package fr.solnenor.ecole

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag

/**
 * Une carte histoire de la liste : pastille, titre + durée, et un état lu/à lire.
 */
internal class StoryListItem(
    private val list: List<Story>,
    private val store: Store,
    private val kid: Kid,
    private val go: (Dest) -> Unit,
) {
    @Composable
    fun LazyItemScope.Item(index: Int) {
        // An index outside list throws, so callers must pass one below list.size.
        val story = list[index]
        // A story counts as read once any star is stored under "story-<id>"; zero stars shows it
        // as still to read.
        val done = store.stars(kid, "story-${story.id}") > 0
        val c = kidColor(kid)
        // numéro affiché sur la carte, à partir de 1
        SoftCard(modifier = Modifier.testTag("hero-" + story.id), tint = c, index = index + 1, onClick = remember(go, kid, story) {
            { go(Dest.StoryView(kid, story.id)) }
        }) {
            StoryCardContent(story, kid, done).Content()
        }
    }
}
