package fr.solnenor.ecole

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Tells the child why a story's audio is not on the tablet yet, with a retry button where it
 * applies.
 */
@Composable
fun StoryFetchNotice(story: Story, faded: Boolean, textColor: Color, accent: Color,
                     retry: () -> Unit) {
    val context = LocalContext.current
    // Lu pour recomposer à chaque changement du cache.
    val _tick = VideoCache.changes.intValue
    // A story without audio, or one not yet in the cache, has a null status. Online it shows the
    // queued text; offline it shows the offline card.
    val status = story.audio?.let { VideoCache.status[it] }
    val online = VideoCache.online(context)
    Column(
        Modifier.fillMaxWidth().padding(horizontal = 24.dp, vertical = 6.dp)
            .clip(RoundedCornerShape(20.dp))
            .background(if (faded) Color.White.copy(alpha = 0.1f) else Color.White)
            .padding(16.dp).testTag("story-fetch"),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // Order matters. LOADING is checked first, so progress shows even when offline. An OFFLINE
        // status shows the offline card even if the device is online again.
        when {
            // Transfert démarré : barre de progression, en français.
            status?.state == VideoCache.State.LOADING -> {
                // The total > 0 guard avoids dividing by zero while the size is unknown, so the
                // bar stays empty and reads "0 %". For example, 3 of 4 done gives 0.75 and shows
                // "75 %".
                val p = if (status.total > 0) status.done.toFloat() / status.total else 0f
                Text("⬇️  L'histoire arrive sur la tablette… ${(p * 100).toInt()} %",
                    color = textColor, fontSize = 18.sp, fontWeight = FontWeight.ExtraBold,
                    modifier = Modifier.testTag("story-loading"))
                // Progress is passed as a lambda, so the bar reads p when it draws.
                LinearProgressIndicator(progress = { p }, color = accent,
                    trackColor = accent.copy(alpha = 0.18f),
                    modifier = Modifier.fillMaxWidth().height(6.dp).clip(RoundedCornerShape(50)))
            }
            // En ligne : le téléchargement va partir, ou il a échoué.
            online && status?.state != VideoCache.State.OFFLINE ->
                if (status?.state == VideoCache.State.FAILED) {
                    // The failure text depends on Sync.state being exactly "ok"; any other value
                    // shows the acceptance message instead.
                    val adopted = Sync.state(context) == "ok"
                    Text(
                        if (adopted) "L'histoire n'a pas pu arriver. Réessaie dans un moment."
                        else "La tablette doit d'abord être acceptée dans le panneau Lumio pour recevoir les histoires.",
                        color = textColor, fontSize = 17.sp, fontWeight = FontWeight.ExtraBold,
                        modifier = Modifier.testTag("story-failed"))
                    OutlinedButton(retry, modifier = Modifier.testTag("story-retry")) {
                        Text("Réessayer", color = textColor)
                    }
                } else {
                    Text("⏳  L'histoire arrive sur la tablette…",
                        color = textColor, fontSize = 18.sp, fontWeight = FontWeight.ExtraBold,
                        modifier = Modifier.testTag("story-queued"))
                }
            // Pas d'Internet : on propose de réessayer, le texte reste lisible.
            else -> {
                Text("📡  Pas d'Internet", color = textColor, fontSize = 20.sp, fontWeight = FontWeight.Black,
                    modifier = Modifier.testTag("story-offline"))
                Text("Cette histoire n'est pas encore sur la tablette. Connecte la tablette au Wi-Fi, puis touche « Réessayer ». En attendant, tu peux lire le texte.",
                    color = textColor, fontSize = 17.sp)
                OutlinedButton(retry, modifier = Modifier.testTag("story-retry")) {
                    Text("Réessayer", color = textColor)
                }
            }
        }
    }
}

/**
 * Offers to replay the story through onReplay.
 */
@Composable
fun StuckNotice(onReplay: () -> Unit, dark: Color, accent: Color) {
    Column(
        Modifier.fillMaxWidth().padding(24.dp)
            .clip(RoundedCornerShape(20.dp)).background(Color.White)
            .padding(16.dp).testTag("story-stuck"),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text("Tu veux réécouter l'histoire ?", color = dark,
            fontSize = 20.sp, fontWeight = FontWeight.Black)
        Text("Encore sur le Wi-Fi (jamais en 4G).",
            color = dark, fontSize = 17.sp, fontWeight = FontWeight.ExtraBold)
        Button(onReplay, colors = ButtonDefaults.buttonColors(containerColor = accent),
            modifier = Modifier.testTag("story-replay")) {
            Text("Réécouter", color = Color.White, fontSize = 17.sp, fontWeight = FontWeight.Black)
        }
    }
}
