package fr.solnenor.ecole

import android.graphics.BitmapFactory
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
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
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** « Mes dessins » (Dest.Gallery) : les œuvres rangées, la plus récente d'abord ; une carte l'ouvre en grand. */
@Composable
fun ArtGallery(kid: Kid, go: (Dest) -> Unit, back: () -> Unit) {
    val store = LocalStore.current
    store.version.intValue
    val all = store.drawings(kid).sortedByDescending { it.time }
    val open = remember { mutableStateOf<Drawing?>(null) }
    Screen("Mes dessins", kid, back) { pad ->
        BoxWithConstraints(Modifier.padding(pad).padding(horizontal = 20.dp)) {
            if (all.isEmpty()) Text("Pas encore de dessin : l'atelier t'attend !", color = Pal.soft, fontSize = 19.sp, fontWeight = FontWeight.Bold)
            else ArtGalleryContent(all, kid, open)(this)
        }
    }
    open.value?.let { d -> ArtViewer(kid, d, go, { open.value = null }) { store.deleteDrawing(kid, d.file); open.value = null } }
}

/** Une carte de la galerie : la vignette, le titre et la date. */
fun ArtGalleryCardContent(drawing: Drawing, bitmap: ImageBitmap?): @Composable () -> Unit = {
    Column(Modifier.padding(10.dp).testTag("drawing-" + drawing.time)) {
        ArtPicture(drawing.title, bitmap)
        Text(drawing.title, color = Pal.ink, fontSize = 17.sp, fontWeight = FontWeight.ExtraBold, maxLines = 1,
            overflow = TextOverflow.Ellipsis, modifier = Modifier.padding(top = 6.dp))
        Text(artDate(drawing.time), color = Pal.soft, fontSize = 14.sp)
    }
}

private fun artDate(at: Long) = SimpleDateFormat("d MMMM, HH:mm", Locale.FRENCH).format(Date(at))

@Composable
private fun ArtPicture(title: String, bitmap: ImageBitmap?) {
    Box(Modifier.fillMaxWidth().aspectRatio(4f / 3).clip(RoundedCornerShape(14.dp)).background(Color(0xFFF3F4FA)), contentAlignment = Alignment.Center) {
        if (bitmap != null) Image(bitmap, title, Modifier.fillMaxSize(), contentScale = ContentScale.Fit)
        else Text("🖼️", fontSize = 40.sp)
    }
}

/** Un dessin en grand : le reprendre dans l'éditeur, le supprimer, ou fermer. */
@Composable
private fun ArtViewer(kid: Kid, d: Drawing, go: (Dest) -> Unit, onClose: () -> Unit, onDelete: () -> Unit) {
    val big = remember(d.file, d.time) { runCatching { BitmapFactory.decodeFile(d.file) }.getOrNull()?.asImageBitmap() }
    val meta = remember(d.meta) { runCatching { JSONObject(d.meta) }.getOrNull() }
    val sure = remember { mutableStateOf(false) }
    Dialog(onDismissRequest = onClose) {
        Column(
            Modifier.widthIn(max = 720.dp).clip(RoundedCornerShape(26.dp)).background(Color.White).padding(18.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Text(d.title, color = Pal.ink, fontSize = 24.sp, fontWeight = FontWeight.Black)
            ArtPicture(d.title, big)
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                BigButton("✏️ Continuer ce dessin", color = kidColor(kid)) {
                    onClose()
                    go(Dest.Art(kid, mode = meta?.optString("mode")?.ifEmpty { null } ?: "free",
                        page = meta?.optString("page") ?: "", resume = d.file))
                }
                TextButton({ if (sure.value) onDelete() else sure.value = true }) {
                    Text(if (sure.value) "Oui, le supprimer" else "🗑️ Supprimer", color = Pal.bad, fontWeight = FontWeight.Bold)
                }
                TextButton(onClose) { Text("Fermer", fontWeight = FontWeight.Bold) }
            }
        }
    }
}
