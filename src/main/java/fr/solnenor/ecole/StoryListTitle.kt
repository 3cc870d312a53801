/*
 * Draws a section heading for the story list as a lazy-list item: the class is a composable of
 * LazyItemScope that ignores its scope and shows the title in large, heaviest-weight text with a
 * small gap above.
 */
package fr.solnenor.ecole

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Rend un titre de section de la liste des histoires.
class StoryListTitle(private val title: String) :
    @Composable (LazyItemScope) -> Unit {
    @Composable override fun invoke(scope: LazyItemScope) {
        Text(
            title, Modifier.padding(top = 8.dp),
            fontSize = 23.sp, fontWeight = FontWeight.Black
        )
    }
}
