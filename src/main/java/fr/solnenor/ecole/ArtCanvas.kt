package fr.solnenor.ecole

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.calculateCentroid
import androidx.compose.foundation.gestures.calculatePan
import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp

/**
 * La toile 4:3 : la feuille, la peinture du moteur, le trait du coloriage et le guide de la leçon.
 * Un doigt peint ; deux doigts zooment et déplacent la vue.
 */
@Composable
fun ArtCanvas(engine: PaintEngine, view: ArtView, modifier: Modifier = Modifier, guide: GuideLayer? = null) {
    BoxWithConstraints(modifier) {
        val w = minOf(maxWidth, maxHeight * engine.width / engine.height)
        val shape = RoundedCornerShape(14.dp)
        Box(
            Modifier
                .size(w, w * engine.height / engine.width)
                .shadow(6.dp, shape)
                .clip(shape)
                .background(Color.White)
                .testTag("art-canvas")
                .pointerInput(engine, view) {
                    awaitEachGesture {
                        val down = awaitFirstDown()
                        val box = IntSize(size.width, size.height)
                        fun art(p: androidx.compose.ui.geometry.Offset) = view.toArt(p, box)
                        artPainting = true
                        try {
                            engine.begin(art(down.position))
                            var zooming = false
                            while (true) {
                                val ev = awaitPointerEvent()
                                val pressed = ev.changes.filter { it.pressed }
                                if (pressed.isEmpty()) break
                                if (pressed.size > 1) {
                                    // Un deuxième doigt : le trait commencé est abandonné, on zoome.
                                    if (!zooming) { engine.cancel(); zooming = true }
                                    view.zoomBy(ev.calculateZoom(), ev.calculatePan(), ev.calculateCentroid(), box)
                                } else if (!zooming) engine.move(art(pressed[0].position))
                                ev.changes.forEach { it.consume() }
                            }
                            if (!zooming) engine.end()
                        } finally {
                            artPainting = false
                        }
                    }
                },
        ) {
            Canvas(
                Modifier.fillMaxSize().graphicsLayer {
                    scaleX = view.scale
                    scaleY = view.scale
                    translationX = view.tx
                    translationY = view.ty
                },
            ) {
                // Lu ici : chaque point peint redessine la toile, sans recomposer l'écran.
                engine.frame
                val dst = IntSize(size.width.toInt(), size.height.toInt())
                drawRect(Color(engine.paper))
                drawImage(engine.paint.asImageBitmap(), dstSize = dst)
                engine.lines?.let { drawImage(it.asImageBitmap(), dstSize = dst) }
                if (guide != null && guide.visible) {
                    guide.done?.let { drawImage(it, dstSize = dst, alpha = 0.45f, colorFilter = ColorFilter.tint(Color(0xFF9A9EB8))) }
                    guide.current?.let { drawImage(it, dstSize = dst, alpha = guide.pulse(), colorFilter = ColorFilter.tint(guide.tint)) }
                }
            }
        }
    }
}
