/*
 * Shows the parent the state of sending progress to the panel and how app updates get installed.
 * Each composition reads Sync's state string and last-send time and picks a message for the state.
 * It then shows the last send date and a button to send now. Finally it checks the Android version
 * and the install permission to explain updates, and adds an AutoUpdate free-space warning and a
 * settings shortcut when they apply.
 */
package fr.solnenor.ecole

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import java.text.SimpleDateFormat
import java.util.Date

class PanelSyncSection(
  private val fmt: SimpleDateFormat,
) : @Composable (ColumnScope) -> Unit {
  @Composable override fun invoke(scope: ColumnScope) {
        val ctx: Context = LocalContext.current
        // The value is discarded; reading this Compose int state subscribes the section, so a
        // change to the counter recomposes it and re-reads the state and the last send time below.
        Sync.changes.intValue
        val st = Sync.state(ctx)
        val last = Sync.lastSent(ctx)
        // Any state other than these four, including an unexpected string, gets the default
        // message.
        val msg = when (st) {
          "pending" -> "Tablette en attente : accepte-la dans le panneau Yooz Média, page Enfants."
          "ok" -> "La progression des enfants s'affiche dans le panneau Yooz Média, page Enfants."
          "refused" -> "Cette tablette a été refusée dans le panneau : rien n'y est envoyé."
          "busy" -> "Le panneau n'accepte pas de nouvelle tablette pour l'instant. Réessaie demain."
          else -> "La progression part dès que la tablette est connectée à Internet."
        }
        Text(msg, color = Pal.soft)
        // A value of 0 or less hides the line; otherwise it is read as epoch milliseconds.
        if (last > 0) {
          Text("Dernier envoi : " + fmt.format(Date(last)),
            color = Pal.soft, fontSize = 14.sp)
        }
        if (st == "ok") {
          Text("La progression y est aussi sauvegardée : depuis la page Enfants, " +
            "elle peut être reprise sur une autre tablette.", color = Pal.soft)
        }
        OutlinedButton(onClick = { Sync.later(ctx, 0L) }) { Text("Envoyer maintenant") }
        // The && short-circuits, so below API 31 the permission is never queried. This gives three
        // cases: 31+ with the permission, 31+ without it, and older versions.
        val canInstall =
          Build.VERSION.SDK_INT >= 31 && ctx.packageManager.canRequestPackageInstalls()
        Text(if (canInstall)
          "Mises à jour : la tablette installe toute seule les nouvelles versions, quand l'enfant a quitté l'appli."
        else if (Build.VERSION.SDK_INT >= 31)
          "Mises à jour : pour qu'elles s'installent toutes seules, autorise Yooz Learning à installer des applis."
        else "Mises à jour : cette tablette demande une confirmation à chaque version (Android trop ancien pour les poser seule).",
          color = Pal.soft)
        val space = AutoUpdate.spaceMessage(ctx)
        if (space != null) {
          Text(space, color = Color(0xFFC62828),
            fontWeight = FontWeight.SemiBold)
        }
        // The button appears only in the second case above, where the permission can still be
        // granted.
        if (!canInstall && Build.VERSION.SDK_INT >= 31) {
          OutlinedButton(onClick = {
            runCatching {
              // runCatching drops any exception from starting the settings screen, so the tap then
              // does nothing instead of crashing.
              ctx.startActivity(Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                Uri.parse("package:" + ctx.packageName)))
            }
          }) { Text("Autoriser les mises à jour") }
        }
  }
}
