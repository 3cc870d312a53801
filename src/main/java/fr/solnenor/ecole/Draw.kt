/*
 * Builds a free-drawing screen in Compose: a white canvas turns taps and drags into strokes kept
 * in a shared DrawState, with controls below for colour, brush width, undo and clear. Gestures
 * append Stroke objects, each holding a colour, a width and a mutable point list, to
 * state.strokes. The draw block replays every stored stroke and writes the canvas pixel size into
 * state.size. ColorBar is a reusable row of swatches that the pad uses to show the palette.
 */
package fr.solnenor.ecole

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp

//  DESSIN LIBRE
//  Canvas tactile : tap = 1 point, drag = trait rond.
//  Annuler / effacer tout. Le blanc est utilisable comme couleur de brosse.

/** Palette : bleu nuit, rouge, orange, jaune, vert, bleu, violet, rose, marron + trois teintes claires. */
val PALETTE = listOf(
    Color(0xFF1F2340), Color(0xFFE53935), Color(0xFFFF9800), Color(0xFFFFEB3B),
    Color(0xFF43A047), Color(0xFF1E88E5), Color(0xFF8E24AA), Color(0xFFEC407A),
    Color(0xFF8D6E63), Color(0xFF80DEEA), Color(0xFFA5D6A7), Color(0xFFFFCCBC),
)

/**
 * Draws one circular swatch per colour and reports the tapped colour through onPick, leaving the
 * caller to store it. The swatch equal to selected is drawn at 44dp with a 4dp white ring, and
 * every other swatch at 36dp with a 1dp translucent dark ring.
 */
@Composable
fun ColorBar(selected: Color, colors: List<Color> = PALETTE, onPick: (Color) -> Unit) {
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
        colors.forEach { c ->
            val sel = (c == selected)
            Box(
                Modifier
                    .size(if (sel) 44.dp else 36.dp)
                    .clip(CircleShape)
                    .background(c)
                    .border(if (sel) 4.dp else 1.dp, if (sel) Color.White else Color(0x33000000), CircleShape)
                    .clickable { onPick(c) },
            )
        }
    }
}

@Composable
fun DrawingPad(state: DrawState, modifier: Modifier = Modifier) {
    Column(modifier) {
        // The canvas takes all height the column has left after the controls, so the controls keep
        // their natural size.
        Canvas(
            Modifier
                .weight(1f)
                .fillMaxWidth()
                .clip(RoundedCornerShape(18.dp))
                .background(Color.White)
                .border(2.dp, Color(0xFFDADDEA), RoundedCornerShape(18.dp))
                // Un seul point (tap) OU trait (drag) : on gère les deux.
                .pointerInput(Unit) {
                    // A tap becomes a stroke with a single point, which the draw block renders as
                    // a dot.
                    detectTapGestures { p ->
                        state.strokes.add(Stroke(state.color, state.width, mutableListOf(p)))
                        state.tick++ // FORCE la redraw (mutation d'objet mutable)
                    }
                }
                .pointerInput(Unit) {
                    // Drag and tap use separate pointerInput blocks, so each detector handles its
                    // own gesture.
                    detectDragGestures(
                        onDragStart = { p -> state.strokes.add(Stroke(state.color, state.width, mutableListOf(p))) },
                        onDrag = { change, _ ->
                            state.strokes.lastOrNull()?.points?.add(change.position)
                            state.tick++ // FORCE la redraw (mutation de la liste de points)
                        },
                    )
                },
        ) {
            // LECTURE de state.tick dans le scope Canvas = SUBSCRIPTION → redraw
            state.size = IntSize(size.width.toInt(), size.height.toInt())
            @Suppress("UNUSED_VARIABLE") val rebuild: Int = state.tick

            // Strokes are painted in list order, so later strokes cover earlier ones and a white
            // stroke can paint over coloured ones.
            state.strokes.forEach { s ->
                when {
                    // A one-point stroke would produce an empty path, so it is drawn as a filled
                    // circle instead. For example, width 12 gives radius 6, a dot 12 px across
                    // that matches the thickness of a dragged line.
                    s.points.size == 1 -> drawCircle(s.color, radius = s.width / 2, center = s.points[0])
                    else -> {
                        val p = Path()
                        // The first point starts the path and every later point extends it with a
                        // straight segment.
                        s.points.forEachIndexed { i, pt ->
                            if (i == 0) p.moveTo(pt.x, pt.y) else p.lineTo(pt.x, pt.y)
                        }
                        // Round caps and joins keep the ends and corners of a thick line smooth.
                        drawPath(
                            p,
                            s.color,
                            style = androidx.compose.ui.graphics.drawscope.Stroke(s.width, cap = StrokeCap.Round, join = StrokeJoin.Round),
                        )
                    }
                }
            }
        }

        // With the twelve colours of PALETTE, chunked(6) yields two rows of six swatches.
        Spacer(Modifier.height(8.dp))
        // Palette en rangées de 6.
        PALETTE.chunked(6).forEach { row ->
            ColorBar(selected = state.color, colors = row, onPick = { state.color = it })
            Spacer(Modifier.height(6.dp))
        }
        Spacer(Modifier.height(6.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // A width chip is shown as selected only when state.width exactly equals 6, 12 or 26.
            listOf(6f to "Fin", 12f to "Moyen", 26f to "Gros").forEach { (w, label) ->
                FilterChip(
                    selected = state.width == w,
                    onClick = { state.width = w },
                    label = { Text(label) },
                )
            }
            // White is absent from PALETTE, so while it is the brush colour no swatch shows as
            // selected and only this chip does.
            FilterChip(
                selected = state.color == Color.White,
                onClick = { state.color = Color.White },
                label = { Text("Blanc") },
            )
            // Undo drops only the last stroke, and the isNotEmpty check is needed because removeAt
            // throws on an empty list.
            OutlinedButton(onClick = { if (state.strokes.isNotEmpty()) state.strokes.removeAt(state.strokes.lastIndex) }) { Text("Annuler") }
            OutlinedButton(onClick = { state.strokes.clear() }) { Text("Effacer tout") }
        }
    }
}
