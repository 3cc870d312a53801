/*
 * Sizes a 4:3 sheet inside the constraints of a BoxWithConstraints and draws TraceSheet in it with
 * the values given at construction.
 */
package fr.solnenor.ecole

import android.graphics.Path
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import org.json.JSONObject

/**
 * Contenu du BoxWithConstraints du tracage : une feuille 4:3 aussi large que la place le permet,
 * qui porte TraceSheet.
 */
class TraceSheetContent(
    private val engine: PaintEngine,
    private val view: ArtView,
    private val layer: GuideLayer,
    private val path: Path,
    private val letter: Boolean,
    private val s: JSONObject,
    private val passed: MutableState<Boolean>
) {
    @Composable
    fun invoke(scope: BoxWithConstraintsScope) {
        // Width is the smaller of the available width and the height scaled by 4:3, so with 800 by
        // 450 dp, 450 × 1280 / 960 = 600 and the sheet is 600 by 450 dp.
        Box(
            modifier = Modifier
                .width(minOf(scope.maxWidth, scope.maxHeight * 1280 / 960))
                .aspectRatio(1280f / 960f)
                .testTag("m-trace")
        ) {
            // Reading passed.value here makes this content recompose when the flag changes.
            TraceSheet(
                engine, view, layer, path, letter, s,
                passed.value
            )
        }
    }
}
