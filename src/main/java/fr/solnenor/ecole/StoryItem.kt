/*
 * Draws one story card in a lazy list: it picks the story at index i, marks it done once the kid
 * has earned stars for it, and opens that story's view when tapped.
 */
package fr.solnenor.ecole

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag

@Composable
internal fun LazyItemScope.StoryItem(
    i: Int,
    list: List<Story>,
    store: Store,
    kid: Kid,
    go: (Dest) -> Unit,
) {
    // i must be a valid index into list, or this lookup throws.
    val story = list[i]
    // Any positive star count counts as done, so 0 stars gives false and 1 gives true.
    val done = store.stars(kid, "story-${story.id}") > 0
    SoftCard(
        Modifier.testTag("hero-${story.id}"),
        tint = kidColor(kid),
        // one-based position of the card in the list
        index = i + 1,
        onClick = { go(Dest.StoryView(kid, story.id)) },
    ) {
        StoryCardContent(story, kid, done).Content()
    }
}
