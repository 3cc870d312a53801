@file:JvmName("KidPoseKt")

package fr.solnenor.ecole

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import kotlin.math.roundToInt

/**
 * Dessine l'enfant, pieds en ([x], [y]), à l'échelle de [tile] ; l'image est
 * retournée en miroir quand la frame le demande.
 */
internal fun DrawScope.drawKid(set: KidPose.Set, facing: Int, walking: Boolean, walked: Float, x: Float, y: Float, tile: Int, alpha: Float) {
    val (img, mirror) = set.frame(facing, walking, walked)
    // Example: tile=64 gives dw=96 and dh=112; left=x-48 and top=y-112, so the feet sit at the
    // bottom centre.
    val dw = (tile * KidPose.FRAME_W / 32f).roundToInt()
    val dh = (tile * KidPose.FRAME_H / 32f).roundToInt()
    val left = (x - dw / 2f).roundToInt()
    val top = (y - dh).roundToInt()
    if (mirror) {
        // Miroir horizontal autour du centre de l'image, le temps d'un dessin.
        val center = Offset(left + dw / 2f, top + dh / 2f)
        val dc = drawContext
        val size = dc.size
        dc.canvas.save()
        try {
            // Scaling by -1 about the image centre keeps the mirrored image inside the same
            // rectangle.
            dc.transform.scale(-1f, 1f, center)
            drawKidImage(img, left, top, dw, dh, alpha)
        } finally {
            // Runs even if drawing throws, so later draws are never left mirrored; the size is put
            // back with it.
            dc.canvas.restore()
            dc.size = size
        }
    } else {
        drawKidImage(img, left, top, dw, dh, alpha)
    }
}

/** Dessine l'image entière dans le rectangle donné, sans lissage. */
private fun DrawScope.drawKidImage(image: ImageBitmap, left: Int, top: Int, dw: Int, dh: Int, alpha: Float) =
    drawImage(image, srcOffset = IntOffset.Zero, srcSize = IntSize(image.width, image.height),
        dstOffset = IntOffset(left, top), dstSize = IntSize(dw, dh), alpha = alpha,
        filterQuality = FilterQuality.None)
