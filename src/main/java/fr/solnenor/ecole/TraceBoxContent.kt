/*
 * Sizes a fixed 4:3 frame to fit the available constraints and places the tracing sheet inside it.
 * The engine, view, guide layer, path and spec pass straight through, along with the current value
 * of the passed flag.
 */
package fr.solnenor.ecole

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag

/** Zone fixe (4∶3) contenant la fiche de tracé. */
@Composable
private fun BoxWithConstraintsScope.TraceBoxContent(
    engine: PaintEngine,
    view: ArtView,
    guide: GuideLayer,
    path: android.graphics.Path,
    letter: Boolean,
    s: org.json.JSONObject,
    passed: androidx.compose.runtime.MutableState<Boolean>,
) {
    // This is the widest 4:3 width that still fits the height: at 1000×600 dp, 600·1280/960 gives
    // 800 dp.
    val traceW = minOf(maxWidth, maxHeight * 1280 / 960)
    Box(
        Modifier.width(traceW).aspectRatio(1280f / 960)
            .testTag("m-trace")
    ) {
        TraceSheet(
            engine = engine, view = view, layer = guide, path = path,
            isLetter = letter, spec = s, passed = passed.value,
        )
    }
}
