package fr.solnenor.ecole

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.sin

/** Dessine une forme de [SEQ_SHAPES] (inconnue = cercle), pleine, centrée dans la zone. */
fun DrawScope.shape(kind: String, color: Color) {
    val r = min(size.width, size.height) * 0.42f
    val c = center
    // Polygone régulier de n sommets, le premier en haut.
    fun poly(n: Int, rr: (Int) -> Float = { r }, turn: Double = -PI / 2) = Path().apply {
        for (i in 0 until n) {
            val a = turn + 2 * PI * i / n
            val p = Offset(c.x + rr(i) * cos(a).toFloat(), c.y + rr(i) * sin(a).toFloat())
            if (i == 0) moveTo(p.x, p.y) else lineTo(p.x, p.y)
        }
        close()
    }
    when (kind) {
        "carre" -> drawRect(color, Offset(c.x - r * 0.85f, c.y - r * 0.85f), androidx.compose.ui.geometry.Size(r * 1.7f, r * 1.7f))
        "triangle" -> drawPath(poly(3, { r * 1.1f }).apply { translate(Offset(0f, r * 0.15f)) }, color)
        "etoile" -> drawPath(poly(10, { if (it % 2 == 0) r * 1.1f else r * 0.45f }), color)
        "losange" -> drawPath(poly(4, { if (it % 2 == 0) r * 1.1f else r * 0.75f }), color)
        "hexagone" -> drawPath(poly(6, turn = 0.0), color)
        "coeur" -> drawPath(Path().apply {
            moveTo(c.x, c.y + r)
            cubicTo(c.x - r * 1.6f, c.y - r * 0.1f, c.x - r * 0.8f, c.y - r * 1.3f, c.x, c.y - r * 0.45f)
            cubicTo(c.x + r * 0.8f, c.y - r * 1.3f, c.x + r * 1.6f, c.y - r * 0.1f, c.x, c.y + r)
            close()
        }, color)
        else -> drawCircle(color, r, c)
    }
}

/** Case d'une suite : la forme colorée du motif (couleurs de [PUZZLE_COLORS]), ou vide si [item] est null. */
@Composable
fun ShapeCell(
    item: SeqItem?,
    cell: Dp,
    modifier: Modifier = Modifier,
    border: Color = Color(0xFFDDE1EE),
    bg: Color = Color.White,
) {
    val shape = RoundedCornerShape(cell / 5)
    Box(
        modifier.size(cell).clip(shape).background(bg).border(3.dp, border, shape)
            .semantics { if (item != null) contentDescription = "${item.shape} ${item.color}" },
        contentAlignment = Alignment.Center,
    ) {
        if (item != null) Canvas(Modifier.fillMaxSize().padding(cell / 10)) {
            shape(item.shape, PUZZLE_COLORS[item.color])
        }
    }
}
