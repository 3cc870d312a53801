/*
 * Builds the art workshop: a header counting the kid's saved drawings, a free-drawing card with
 * the idea of the day, and thumbnail cards for drawing lessons and colouring pages. CreateMenu
 * loads the drawings, lessons, pages and themes and passes them, together with a theme state, to
 * CreateMenuBoxContent. A card whose artKey matches a saved drawing shows that drawing with a
 * resume label; any other card shows its thumbnail from ColoringBook or DrawGuide. PageCard and
 * LessonCard both fill the shared ArtThumbCard.
 */
package fr.solnenor.ecole

import android.graphics.BitmapFactory
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** L'atelier (Dest.Create) : mes dessins, l'idée du jour, les leçons de dessin puis les coloriages. */
@Composable
fun CreateMenu(kid: Kid, go: (Dest) -> Unit, back: () -> Unit) {
    val store = LocalStore.current
    // Read so that a saved or deleted drawing recomposes the workshop; the value itself is not
    // used.
    store.version.intValue
    val ctx = LocalContext.current
    val mine = store.drawings(kid)
    // Le dernier dessin rangé de chaque planche ou leçon la reprend.
    val started = mine.mapNotNull { d -> artKey(d)?.let { it to d } }.toMap()
    // Lessons, pages and themes are loaded once and not reloaded when the store version changes.
    val lessons = remember { DrawGuide.lessons(ctx) }
    val pages = remember { ColoringBook.pages(ctx) }
    val themes = remember { ColoringBook.themes(ctx) }
    // Une idée par jour, la même toute la journée.
    val idea = ART_IDEAS[(store.dayNumber() % ART_IDEAS.size).toInt()]
    val themeState = remember { mutableStateOf("") }
    Screen("Atelier", kid, back) { pad ->
        BoxWithConstraints(Modifier.padding(pad).padding(horizontal = 20.dp)) {
            // CreateMenuBoxContent returns a function that is applied right away to the
            // BoxWithConstraints scope.
            CreateMenuBoxContent(go, kid, mine, lessons, started, themes, pages, idea, themeState)(this)
        }
    }
}

/** En-tête de l'atelier : le compte des dessins rangés et le chemin vers « Mes dessins ». */
@Composable
internal fun CreateMenuHeader(go: (Dest) -> Unit, kid: Kid, mine: List<Drawing>) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text("L'atelier ${kid.ofName}", color = Pal.ink, fontSize = 26.sp, fontWeight = FontWeight.Black)
            // Drawing and "rangé" both take an "s" only above 1, e.g. "1 dessin rangé", "3 dessins
            // rangés".
            Text(
                if (mine.isEmpty()) "Dessine, colorie : tes œuvres se rangent dans « Mes dessins »."
                else "${mine.size} dessin${if (mine.size > 1) "s" else ""} rangé${if (mine.size > 1) "s" else ""}",
                color = Pal.soft, fontSize = 16.sp, fontWeight = FontWeight.SemiBold,
            )
        }
        BigButton("🖼️ Mes dessins", color = kidColor(kid)) { go(Dest.Gallery(kid)) }
    }
}

/** Le corps de la carte « Dessiner librement » : l'idée du jour en inspiration. */
@Composable
internal fun ArtCardBody(kid: Kid, idea: String) {
    Row(Modifier.padding(18.dp), verticalAlignment = Alignment.CenterVertically) {
        EmojiBadge("✏️", 56, kidColor(kid).copy(alpha = .14f))
        Spacer(Modifier.width(14.dp))
        Column {
            Text("Dessiner librement", color = Pal.ink, fontSize = 21.sp, fontWeight = FontWeight.Black)
            Text("💡 $idea", color = Pal.soft, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
        }
    }
}

/** Une vignette (le dessin commencé, sinon [thumb]) sur une carte titrée. */
@Composable
private fun ArtThumbCard(title: String, sub: String, saved: Drawing?, tag: String, thumb: () -> ImageBitmap?, onClick: () -> Unit) {
    // Keyed on the file and the save time, so saving the drawing again reloads the image.
    // inSampleSize 4 decodes at a quarter of the width and height. A decode that throws or returns
    // null falls back to thumb(), which may also give null.
    val img = remember(saved?.file, saved?.time) {
        saved?.let { d -> runCatching { BitmapFactory.decodeFile(d.file, BitmapFactory.Options().apply { inSampleSize = 4 }) }.getOrNull()?.asImageBitmap() }
            ?: thumb()
    }
    SoftCard(Modifier.fillMaxWidth().testTag(tag), tint = Pal.create, onClick = onClick) {
        Column(Modifier.padding(10.dp)) {
            Box(Modifier.fillMaxWidth().aspectRatio(4f / 3).clip(RoundedCornerShape(14.dp)).background(Color(0xFFF3F4FA)), contentAlignment = Alignment.Center) {
                // With no image at all, a crayon emoji fills the frame.
                if (img != null) Image(img, title, Modifier.fillMaxSize(), contentScale = ContentScale.Fit)
                else Text("🖍️", fontSize = 40.sp)
            }
            Text(title, color = Pal.ink, fontSize = 17.sp, fontWeight = FontWeight.ExtraBold, maxLines = 1, overflow = TextOverflow.Ellipsis,
                modifier = Modifier.padding(top = 6.dp))
            // The subtitle turns green when there is a drawing to resume.
            Text(sub, color = if (saved != null) Pal.good else Pal.soft, fontSize = 14.sp, fontWeight = FontWeight.Bold)
        }
    }
}

/** Une planche à colorier ; commencée, elle montre le dessin et se reprend. */
@Composable
internal fun PageCard(page: ColoringPage, saved: Drawing?, onClick: () -> Unit) {
    val ctx = LocalContext.current
    // Subtitle is the resume label when started, otherwise the page's theme; the test tag carries
    // the page id.
    ArtThumbCard(page.title, if (saved != null) "✏️ Reprendre" else page.theme, saved, "coloriage-${page.id}",
        { ColoringBook.thumb(ctx, page.id)?.asImageBitmap() }, onClick)
}

/** Une leçon de dessin du rail ; commencée, elle se reprend. */
@Composable
internal fun LessonCard(lesson: DrawLesson, done: Drawing?, onClick: () -> Unit) {
    val ctx = LocalContext.current
    // A fixed width keeps every lesson card the same size in the rail.
    Box(Modifier.width(220.dp)) {
        ArtThumbCard(lesson.title, if (done != null) "✏️ Reprendre" else "${lesson.steps.size} étapes", done, "learn-${lesson.id}",
            { DrawGuide.thumb(ctx, lesson.id)?.asImageBitmap() }, onClick)
    }
}
