/*
 * Sizes the tracing sheet inside the available constraints, keeping a 1280:960 shape. It then
 * hands the engine, view, guide layer, path, letter flag, JSON object s and the current passed
 * value to TraceSheet.
 */
package fr.solnenor.ecole

import android.graphics.Path
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import org.json.JSONObject

internal class MontessoriTraceGameSheet(
    private val engine: PaintEngine,
    private val view: ArtView,
    private val guide: GuideLayer,
    private val path: Path,
    private val letter: Boolean,
    private val s: JSONObject,
    private val passed: MutableState<Boolean>,
) {
    @Composable
    fun BoxWithConstraintsScope.Content() {
        // Feuille 1280x960 : la plus grande largeur qui tient dans la zone disponible
        val fw =
            minOf(
                maxWidth,
                maxHeight * 1280 / 960,
            )
        // aspectRatio derives the height as fw × 960 / 1280, and the test tag lets UI tests find
        // the sheet.
        Box(
            Modifier.width(fw).aspectRatio(1280f / 960).testTag("m-trace"),
            contentAlignment = Alignment.TopStart,
        ) {
            // passed.value is read during composition, so this content recomposes when it changes,
            // and TraceSheet receives a plain Boolean.
            TraceSheet(
                engine,
                view,
                guide,
                path,
                letter,
                s,
                passed.value,
            )
        }
    }
}
