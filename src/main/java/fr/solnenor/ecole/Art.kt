package fr.solnenor.ecole

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import org.json.JSONObject
import java.io.File
import java.io.FileOutputStream

/** Un outil de la barre d'outils : l'outil et son emoji. */
class ArtToolItem(val tool: ArtTool, val emoji: String = tool.emoji)

/** Un crayon de couleur de la palette. */
class ArtCrayon(val color: Color)

/** Les outils de l'atelier, dans l'ordre de la barre. */
val artTools = ArtTool.entries.map { ArtToolItem(it) }

/** Les tampons. */
val artStamps: List<String> get() = ART_STAMPS

/** La palette de l'atelier. */
val artCrayons = ART_COLORS.map { ArtCrayon(Color(it)) }

/** Un doigt peint sur la toile : les panneaux ignorent alors les appuis (la paume qui traîne). */
@Volatile
var artPainting = false

fun artSafe(): Boolean = !artPainting

fun artSafe(block: () -> Unit) {
    if (artSafe()) block()
}

/** Clé d'un dessin commencé ("page:<id>", "learn:<id>"), lue dans ses métadonnées ; null pour un dessin libre. */
fun artKey(d: Drawing): String? = runCatching {
    val m = JSONObject(d.meta)
    m.optString("page").takeIf { it.isNotEmpty() }?.let { m.optString("mode") + ":" + it }
}.getOrNull()

/**
 * Range l'œuvre : l'image entière en jpg dans [file], la peinture seule à côté (".layer.png") pour la
 * reprendre, et l'entrée « Mes dessins » avec le mode, la planche et l'étape.
 */
fun saveArt(store: Store, kid: Kid, engine: PaintEngine, file: File, title: String, mode: String, pageId: String?, step: Int, onSaved: () -> Unit) {
    file.parentFile?.mkdirs()
    FileOutputStream(file).use { engine.render().compress(Bitmap.CompressFormat.JPEG, 92, it) }
    FileOutputStream(File(file.path + ".layer.png")).use { engine.paint.compress(Bitmap.CompressFormat.PNG, 100, it) }
    val meta = JSONObject().put("mode", mode).put("page", pageId ?: "").put("step", step).put("paper", engine.paper)
    store.saveArt(kid, title, file, meta)
    onSaved()
}

/**
 * L'éditeur (Dest.Art) : feuille blanche ("free", avec une idée), coloriage ("page" et sa planche) ou
 * leçon de dessin ("learn" et sa leçon). [resume] rouvre un dessin rangé.
 */
@Composable
fun ArtScreen(kid: Kid, mode: String, pageId: String, resume: String, idea: String, back: () -> Unit) {
    val store = LocalStore.current
    val ctx = LocalContext.current
    val page = remember { if (mode == "page") ColoringBook.page(ctx, pageId) else null }
    val lesson = remember { if (mode == "learn") DrawGuide.lesson(ctx, pageId) else null }
    val file = remember { if (resume.isNotEmpty()) File(resume) else store.artFile(kid) }
    val meta = remember {
        store.drawings(kid).lastOrNull { it.file == file.absolutePath }?.let { runCatching { JSONObject(it.meta) }.getOrNull() }
    }
    val engine = remember {
        PaintEngine().apply {
            page?.let { setLines(ColoringBook.lines(ctx, it.id)) }
            meta?.let { paper = it.optInt("paper", paper) }
            if (resume.isNotEmpty()) BitmapFactory.decodeFile("$resume.layer.png")?.let { load(it) }
        }
    }
    val view = remember { ArtView() }
    val nSteps = lesson?.steps?.size ?: 0
    val step = remember { mutableIntStateOf(meta?.optInt("step", 1)?.coerceIn(1, nSteps + 1) ?: 1) }
    val saved = remember { mutableStateOf(false) }
    val showGuide = remember { mutableStateOf(true) }
    val tool = remember { mutableStateOf(ArtTool.MARKER) }
    val size = remember { mutableFloatStateOf(14f) }
    // Sur un coloriage, la peinture reste d'abord dans la zone touchée.
    val inside = remember { mutableStateOf(page != null) }
    val sym = remember { mutableIntStateOf(0) }
    val papers = remember { mutableStateOf(false) }
    val askClear = remember { mutableStateOf(false) }
    val stamp = remember { mutableStateOf(ART_STAMPS[0]) }
    val color = remember { mutableIntStateOf(ART_COLORS[1]) }
    val more = remember { mutableStateOf(false) }
    val (read, _) = rememberReader()
    // Les réglages, lus ici pour recomposer quand ils changent, passent au moteur pour le prochain geste.
    val t = tool.value
    val w = size.floatValue
    val zone = inside.value
    val n = sym.intValue
    val e = stamp.value
    val c = color.intValue
    SideEffect {
        engine.tool = t
        engine.size = w
        engine.inside = zone
        engine.sym = n
        engine.stamp = e
        engine.color = c
    }
    // Une action après l'enregistrement : le dessin n'est plus rangé tel quel.
    LaunchedEffect(engine.version) { saved.value = false }
    val pulse = rememberInfiniteTransition(label = "guide")
        .animateFloat(0.35f, 1f, infiniteRepeatable(tween(900), RepeatMode.Reverse), label = "pulse")
    val k = step.intValue
    val guide = remember(k, showGuide.value) {
        GuideLayer(
            lesson?.takeIf { k > 1 }?.let { DrawGuide.step(ctx, it.id, minOf(k - 1, nSteps))?.asImageBitmap() },
            lesson?.takeIf { k <= nSteps }?.let { DrawGuide.step(ctx, it.id, k)?.asImageBitmap() },
            kidColor(kid), lesson != null && showGuide.value,
        ) { pulse.value }
    }
    val title = page?.title ?: lesson?.title ?: "Dessin libre"
    Backdrop(kid) {
        ArtScreenContent(
            kid, back, view, engine.version, engine, store, file, title, mode, page?.id ?: lesson?.id, step, saved,
            idea, page, lesson, read, nSteps, showGuide, tool, size, inside, sym, papers, askClear, stamp, color,
            more, guide,
        ).run { Content() }
    }
    if (askClear.value) AlertDialog(
        onDismissRequest = { askClear.value = false },
        title = { Text("Tout effacer ?") },
        text = { Text("Ta feuille redevient toute blanche.") },
        confirmButton = { TextButton({ engine.clear(); askClear.value = false }) { Text("Oui, effacer") } },
        dismissButton = { TextButton({ askClear.value = false }) { Text("Non") } },
    )
    if (papers.value) SwatchDialog("Choisis ta feuille", ART_PAPERS, engine.paper, { papers.value = false }) {
        engine.paper = it
        papers.value = false
    }
    if (more.value) SwatchDialog("Encore des couleurs", ART_SKIN + ART_COLORS, color.intValue, { more.value = false }) {
        color.intValue = it
        if (tool.value == ArtTool.ERASER) tool.value = ArtTool.MARKER
        more.value = false
    }
}

/** Une fenêtre de pastilles de couleur. */
@Composable
private fun SwatchDialog(title: String, colors: List<Int>, current: Int, onClose: () -> Unit, onPick: (Int) -> Unit) {
    Dialog(onDismissRequest = onClose) {
        Column(
            Modifier.clip(RoundedCornerShape(24.dp)).background(Color.White).padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Text(title, color = Pal.ink, fontSize = 21.sp, fontWeight = FontWeight.Black)
            colors.chunked(6).forEach { row ->
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    row.forEach { c -> ColorDot(Color(c), c == current) { onPick(Color(c).toArgb()) } }
                }
            }
        }
    }
}
