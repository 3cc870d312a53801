package fr.solnenor.ecole

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Apprentissage de l'écriture cursive. */
@Composable
fun TracingScreen(kid: Kid, back: () -> Unit) {
    val store = LocalStore.current
    // Lu pour recomposer l'écran quand le magasin change.
    store.version.intValue
    val context = LocalContext.current
    val typeface = remember { Tracing.typeface(context) }
    // Première lettre pas encore réussie (sinon la première de la liste).
    var index by remember {
        mutableIntStateOf(Tracing.ITEMS.indexOfFirst { store.stars(kid, "trace-$it") == 0 }.coerceAtLeast(0))
    }
    val item = Tracing.ITEMS[index]
    val strokes = remember(index) { mutableStateListOf<List<Offset>>() }
    // Bumped on every stroke change. The canvas reads it, so it redraws even when only the points
    // inside the last stroke change.
    var redoTick by remember { mutableIntStateOf(0) }
    var canvasSize by remember { mutableStateOf(IntSize.Zero) }
    var result by remember(index) { mutableStateOf<Int?>(null) }
    val color = kidColor(kid)

    Screen("Écriture cursive", kid, back) { pad ->
        Column(Modifier.padding(pad).fillMaxSize().padding(horizontal = 20.dp)
                           .verticalScroll(rememberScrollState())) {
            Row(Modifier.horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                Tracing.ITEMS.forEachIndexed { i, s ->
                    val done = store.stars(kid, "trace-$s") > 0
                    Text("$s${if (done) " ✓" else ""}",
                        Modifier.clip(RoundedCornerShape(50))
                            .background(if (i == index) color else Color.White)
                            .bouncy { index = i }
                            .padding(horizontal = 12.dp, vertical = 6.dp),
                        color = if (i == index) Color.White else if (done) Pal.good else Pal.ink,
                        fontSize = 18.sp, fontWeight = FontWeight.ExtraBold)
                }
            }
            Spacer(Modifier.height(12.dp))
            val consigne = "Repasse sur « $item » avec ton doigt, sans sortir du modèle."
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(consigne, Modifier.weight(1f), fontSize = 22.sp, fontWeight = FontWeight.Bold)
                ConsigneButton(kid, consigne, index)
            }
            Spacer(Modifier.height(10.dp))
            Canvas(Modifier.fillMaxWidth().height(380.dp).clip(RoundedCornerShape(22.dp))
                .background(Color.White)
                .border(2.dp, Color(0xFFDADDEA), RoundedCornerShape(22.dp))
                .testTag("trace-pad")
                .pointerInput(index) {
                    // Keyed on index so the detectors restart when the item changes. Without the
                    // key they would keep adding to the list from the previous item.
                    detectDragGestures(
                        onDragStart = { p -> result = null; strokes.add(listOf(p)); redoTick++ },
                        onDrag = { change, _ ->
                            change.consume()
                            if (strokes.isNotEmpty()) {
                                // The last stroke is swapped for a new list with the point added,
                                // because the strokes are immutable lists. Each move copies the
                                // whole stroke.
                                strokes[strokes.lastIndex] = strokes.last() + change.position
                            }
                            redoTick++
                        })
                }
                .pointerInput(index) {
                    // A tap becomes a one-point stroke, which is drawn as a dot.
                    detectTapGestures { p -> result = null; strokes.add(listOf(p)); redoTick++ }
                }) {
                // Stored while drawing so the scoring step uses the same size as the drawn model.
                // It stays zero until the first draw.
                canvasSize = IntSize(size.width.toInt(), size.height.toInt())
                // Lu pour redessiner à chaque nouveau trait.
                redoTick
                val (paint, x, y) = Tracing.layout(typeface, item, canvasSize.width, canvasSize.height)
                // Lignes d'écriture : ligne de base + hauteur des minuscules
                val bounds = android.graphics.Rect()
                paint.getTextBounds("a", 0, 1, bounds)
                // bounds.top is negative, so the second line sits above the baseline by the height
                // of "a".
                listOf(y, bounds.top + y).forEach { line ->
                    drawLine(Color(0xFFB9C3E8), Offset(0f, line), Offset(size.width, line),
                        strokeWidth = 2f)
                }
                // Modèle en gris clair
                paint.color = Color(0xFFD5D8E4).toArgb()
                drawContext.canvas.nativeCanvas.drawText(item, x, y, paint)
                strokes.forEach { points ->
                    if (points.size == 1) {
                        // Radius 9 is half the stroke width of 18, so a dot matches a line's
                        // thickness.
                        drawCircle(color, 9f, points[0])
                    } else {
                        val path = Path()
                        points.forEachIndexed { i, p ->
                            if (i == 0) path.moveTo(p.x, p.y) else path.lineTo(p.x, p.y)
                        }
                        drawPath(path, color, style = Stroke(18f, cap = StrokeCap.Round,
                            join = StrokeJoin.Round))
                    }
                }
            }
            Spacer(Modifier.height(12.dp))
            if (result == null) {
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    OutlinedButton({ strokes.clear(); redoTick++ },
                        Modifier.weight(1f).heightIn(min = 56.dp), shape = RoundedCornerShape(18.dp)) {
                        Text("Effacer")
                    }
                    BigButton("J'ai fini ✔", Modifier.weight(1f),
                        enabled = strokes.isNotEmpty()) {
                        // The mask and layout use the same canvasSize as the drawing, so the model
                        // lines up with the finger strokes.
                        val model = Tracing.mask(typeface, item, canvasSize.width, canvasSize.height)
                        val s = Tracing.score(Tracing.ink(model), strokes,
                            Tracing.layout(typeface, item, canvasSize.width, canvasSize.height)
                                .first.textSize * 0.12f)
                        val stars = Tracing.stars(s.first, s.second)
                        result = stars
                        if (stars > 0) {
                            // Only a positive result is saved, so a failed try never lowers stars
                            // earned before.
                            store.setStars(kid, "trace-$item", stars)
                            store.earn(kid, 1)
                            Fx.party(stars == 3)
                        } else Sfx.bad()
                    }
                }
            } else {
                Column(Modifier.fillMaxWidth().pop().clip(RoundedCornerShape(18.dp))
                    .background(if (result!! > 0) Pal.goodBg else Pal.badBg).padding(16.dp)) {
                    if (result!! > 0) StarRow(result!!, size = 40)
                    Text(when (result) {
                        3 -> "Magnifique !"; 2 -> "Très bien !"
                        1 -> "C'est bien, tu peux faire encore mieux."
                        else -> "Repasse bien sur le modèle gris, sans en sortir."
                    }, color = if (result!! > 0) Pal.good else Pal.bad,
                        fontSize = 22.sp, fontWeight = FontWeight.ExtraBold)
                }
                Spacer(Modifier.height(12.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    // Clearing result brings back the drawing buttons. "Effacer" leaves it
                    // untouched because it is already null there.
                    OutlinedButton({ strokes.clear(); result = null; redoTick++ },
                        Modifier.weight(1f).heightIn(min = 56.dp), shape = RoundedCornerShape(18.dp)) {
                        Text("Recommencer")
                    }
                    BigButton("Suivant ➜", Modifier.weight(1f)) {
                        // After the last item this goes back to the first one.
                        index = (index + 1) % Tracing.ITEMS.size
                    }
                }
            }
            Spacer(Modifier.height(40.dp))
        }
    }
}
