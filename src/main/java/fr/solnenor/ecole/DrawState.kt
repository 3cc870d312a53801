/*
 * Holds a drawing in progress as Compose state (strokes, current color and width, a tick counter)
 * and renders it to a PNG file. save replays every stroke in list order onto a white bitmap of the
 * stored size, so size must match the drawing area for points to land where they were drawn.
 */
package fr.solnenor.ecole

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.unit.IntSize
import java.io.File
import java.io.FileOutputStream
import kotlin.ranges.coerceAtLeast

class DrawState {
    val strokes = mutableStateListOf<Stroke>()
    var color by mutableStateOf(PALETTE[0])
    var width by mutableFloatStateOf(12f)
    var tick by mutableIntStateOf(0)
    /**
     * Plain field, not Compose state; 1000×700 is used until it is set.
     */
    var size = IntSize(1000, 700)

    fun save(file: File) {
        // Clamped so createBitmap never gets a zero or negative size, e.g. 0×700 becomes 10×700.
        val w = size.width.coerceAtLeast(10)
        val h = size.height.coerceAtLeast(10)
        val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        val c = Canvas(bmp)
        c.drawColor(android.graphics.Color.WHITE)
        val p = Paint().apply {
            isAntiAlias = true; style = Paint.Style.STROKE
            strokeCap = Paint.Cap.ROUND; strokeJoin = Paint.Join.ROUND
        }
        for (s in strokes) {
            p.color = s.color.toArgb(); p.strokeWidth = s.width
            // A lone point would give a path with no segment, so it becomes a filled dot with
            // diameter equal to the width (width 12 gives radius 6); the style is then reset for
            // the next stroke.
            if (s.points.size == 1) {
                p.style = Paint.Style.FILL
                c.drawCircle(s.points[0].x, s.points[0].y, s.width / 2, p)
                p.style = Paint.Style.STROKE
                continue
            }
            // A stroke with no points gives an empty path and draws nothing.
            val path = Path()
            s.points.forEachIndexed { i, pt ->
                if (i == 0) path.moveTo(pt.x, pt.y) else path.lineTo(pt.x, pt.y)
            }
            c.drawPath(path, p)
        }
        // Overwrites the file; PNG is lossless.
        FileOutputStream(file).use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
