package fr.solnenor.ecole

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch

/** Bannière visible dès qu'une mise à jour est prête. */
@Composable
fun UpdateBanner() {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    var sha by remember { mutableStateOf<String?>(null) }
    // Kept when only Updater.check finds an update, since that path sets sha alone.
    var url by remember { mutableStateOf("https://updates.example/panel/?app=learning") }
    var notes by remember { mutableStateOf<String?>(null) }
    var busy by remember { mutableStateOf(false) }
    var msg by remember { mutableStateOf<String?>(null) }
    val sync by Sync.changes
    // Keyed on Sync.changes, so every change reruns the whole check and can show or hide the
    // banner.
    LaunchedEffect(sync) {
        // Offre AutoUpdate d'abord ; sinon, si Sync est au repos, vérification classique.
        val off = AutoUpdate.offer(ctx)
        if (off != null) {
            sha = off.sha
            url = off.url
            // Blank notes become null so the default text shows instead.
            notes = off.notes.ifBlank { null }
        } else if (Sync.state(ctx) != "") {
            sha = null   // cacher la bannière
        } else {
            sha = Updater.check(ctx)
        }
    }
    // A null sha renders nothing; the captured non-null copy makes a tap install the version that
    // was shown.
    val s = sha ?: return
    Row(Modifier.fillMaxWidth().clip(RoundedCornerShape(18.dp)).background(Pal.goodBg).padding(14.dp),
        verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text("Une nouvelle version de Lumo Classe est prête 🎉", fontSize = 18.sp, fontWeight = FontWeight.Bold, color = Pal.good)
            // Once install returns a message, it replaces the offer notes.
            Text(msg ?: notes ?: "Nouvelles leçons, jeux et corrections.", color = Pal.ink)
        }
        BigButton(if (busy) "Téléchargement…" else "Installer", color = Pal.good, enabled = !busy) {
            // Set before launching, so the button is disabled at once and a second tap cannot
            // start another install.
            busy = true
            scope.launch { msg = Updater.install(ctx, s, url); busy = false }
        }
    }
}
