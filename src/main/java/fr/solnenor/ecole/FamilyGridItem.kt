/*
 * Draws one family's title as a grid item, marked as an accessibility heading and given a test tag
 * built from the family's name.
 */
package fr.solnenor.ecole

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal class FamilyGridItem(
    private val fam: Famille,
) : @Composable (LazyGridItemScope) -> Unit {
    @Composable
    override fun invoke(
        `$this$item`: LazyGridItemScope,
    ) {
            // Remembered with no keys because the lambda uses nothing from fam, so the same
            // semantics block is kept across recompositions.
            val headingSemantics = remember {
                val properties: SemanticsPropertyReceiver.() -> Unit = { heading() }
                properties
            }
            // The test tag is the fixed prefix plus fam.name, so two families with the same name
            // get the same tag.
            Text(
                text = fam.title,
                modifier = Modifier.padding(top = 8.dp)
                    .testTag("rayon-${fam.name}")
                    .semantics(properties = headingSemantics),
                color = Brand.navy,
                fontSize = 26.sp,
                fontWeight = FontWeight.Black,
            )
    }
}
