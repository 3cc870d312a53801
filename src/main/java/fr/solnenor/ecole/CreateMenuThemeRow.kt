/*
 * Builds the grid item that heads the coloring menu: a title, a gap, then a horizontal lazy row of
 * theme chips. Every chip reads and writes the same themeDelegate, so a click on any chip changes
 * which one shows as selected. With an empty themes list, only the clearing chip appears.
 */
package fr.solnenor.ecole

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Grid item with the title and a horizontal row of theme chips.
internal class CreateMenuThemeRow(
    private val kid: Kid,
    private val themes: List<String>,
    private val themeDelegate: androidx.compose.runtime.MutableState<String>,
) : @Composable (LazyGridItemScope) -> Unit {
    @Composable
    override fun invoke(scope: LazyGridItemScope) {
        Column {
            Text("Coloriages", fontSize = 24.sp, fontWeight = FontWeight.Black, color = Pal.ink,
                modifier = Modifier.padding(top = 6.dp))
            Spacer(Modifier.height(8.dp))
            LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // The clearing chip is added before the themes, so theme index 0 is the row's
                // second element.
                item { CreateMenuAllThemeChip(kid, themeDelegate)(this) }
                // Each theme gets a null content type through CreateMenuRowNoType, and with no key
                // given, items are keyed by position.
                items(themes.size,
                    contentType = CreateMenuRowContentType(CreateMenuRowNoType, themes),
                    itemContent = { CreateMenuRowItem(themes, kid, themeDelegate)(this, it) })
            }
        }
    }
}
