package fr.solnenor.ecole

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Grid row showing a family's title as a styled heading above its items.
 */
internal class FamilyGridItem(
    private val fam: Famille,
) : LazyGridItemScope.(Composer, Int) -> Unit {
    @Suppress("UNCHECKED_CAST")
    override fun invoke(
        `$this$item`: LazyGridItemScope,
        `$composer`: Composer,
        `$changed`: Int,
    ) {
        sourceInformation(`$composer`, "C424@27634L13,423@27442L206:MainActivity.kt#wcu3k1")
        // A masked value of 16 means nothing this item reads has changed, so a skipping composer
        // keeps the previous output.
        if (`$changed` and 0x11 != 16 || !`$composer`.skipping) {
            if (isTraceInProgress()) {
                traceEventStart(1472780188, `$changed`, -1, "fr.solnenor.ecole.HomeScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (MainActivity.kt:423)")
            }
            `$composer`.startReplaceGroup(-386399904)
            sourceInformation(`$composer`, "CC(remember):MainActivity.kt#9igjgp")
            // The semantics block captures nothing, so one remembered instance serves every
            // recomposition and the modifier compares equal each time.
            var headingSemantics = `$composer`.rememberedValue()
            if (headingSemantics === Composer.Empty) {
                // Marks the title as a heading so accessibility services can jump between
                // sections.
                val properties: SemanticsPropertyReceiver.() -> Unit = { heading() }
                headingSemantics = properties
                `$composer`.updateRememberedValue(properties)
            }
            `$composer`.endReplaceGroup()
            Text(
                text = fam.title,
                modifier = Modifier.padding(top = 8.dp)
                    .testTag("rayon-${fam.name}")
                    .semantics(properties = headingSemantics as SemanticsPropertyReceiver.() -> Unit),
                color = Brand.navy,
                fontSize = 26.sp,
                fontWeight = FontWeight.Black,
            )
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            `$composer`.skipToGroupEnd()
        }
    }
}
