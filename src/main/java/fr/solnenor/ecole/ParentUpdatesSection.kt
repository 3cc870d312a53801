/*
 * Shows the parent the sync status and the update setup. It reads Sync's state, last send time and
 * change counter, and maps the state to a message. It then offers an immediate send and reports
 * whether the app may install packages on its own. A space warning from AutoUpdate is shown when
 * there is one. The button that opens the install permission screen appears only on API 31 and
 * above, and only while that permission is not granted.
 */
package fr.solnenor.ecole

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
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

/** Synchronisation et mises à jour : état de l'envoi vers le panneau, date du
 *  dernier envoi et autorisation d'installer les nouvelles versions. */
internal class ParentUpdatesSection(
    private val fmt: SimpleDateFormat
) {
    @Composable
    operator fun invoke(scope: ColumnScope) {
        val ctx = LocalContext.current
        // Lu pour que la section se recompose à chaque changement de synchro.
        val ignore = Sync.changes.intValue
        // Any state outside the four matched strings falls back to the generic "sent once
        // connected" message.
        val state = Sync.state(ctx)
        val sent = Sync.lastSent(ctx)
        val statusText = run {
            when (state) {
                "ok" -> {
                    "La progression des enfants s'affiche dans le panneau Atelier Nova, page Enfants."
                }
                "pending" -> {
                    "Tablette en attente : accepte-la dans le panneau Atelier Nova, page Enfants."
                }
                "refused" -> {
                    "Cette tablette a été refusée dans le panneau : rien n'y est envoyé."
                }
                "busy" -> {
                    "Le panneau n'accepte pas de nouvelle tablette pour l'instant. Réessaie demain."
                }
                else -> {
                    "La progression part dès que la tablette est connectée à Internet."
                }
            }
        }
        Text(
            text = statusText,
            color = Pal.soft
        )
        // A value of 0 or less hides the line; otherwise it is read as epoch milliseconds and
        // formatted with the injected format.
        if (sent > 0L) {
            Text(
                text = "Dernier envoi : " + fmt.format(Date(sent)),
                color = Pal.soft,
                fontSize = 14.sp
            )
        }
        if (state == "ok") {
            Text(text = "La progression y est aussi sauvegardée : depuis la page Enfants, elle peut être reprise sur une autre tablette.",
                color = Pal.soft
            )
        }
        val onLater: () -> Unit = { Sync.later(ctx, 0L) }
        val onClick = onLater
        OutlinedButton(onClick) {
            Text("Envoyer maintenant")
        }
        // The SDK check comes first and && short-circuits, so canRequestPackageInstalls is only
        // queried on API 31 and above.
        val canUpdates = Build.VERSION.SDK_INT >= 31 && ctx.packageManager.canRequestPackageInstalls()
        val updateText = run {
            when (canUpdates) {
                true -> {
                    "Mises à jour : la tablette installe toute seule les nouvelles versions, quand l'enfant a quitté l'appli."
                }
                else -> {
                    // Reached both when the API is below 31 and when the permission is missing, so
                    // the SDK is tested again to pick the message.
                    if(Build.VERSION.SDK_INT < 31) {
                        "Mises à jour : cette tablette demande une confirmation à chaque version (Android trop ancien pour les poser seule)."
                    } else {
                        "Mises à jour : pour qu'elles s'installent toutes seules, autorise Nova Classe à installer des applis."
                    }
                }
            }
        }
        Text(
            text = updateText,
            color = Pal.soft
        )
        val space = AutoUpdate.spaceMessage(ctx)
        if (space != null) {
            Text(
                text = space,
                color = Color(0xFFC62828),
                fontWeight = FontWeight.SemiBold
            )
        }
        // Matches the case of the third update message, so the button appears only alongside the
        // text asking to allow installs.
        if (!canUpdates && Build.VERSION.SDK_INT >= 31) {
            val onClick: () -> Unit = { openInstallSettings(ctx) }
            OutlinedButton(onClick) {
                Text("Autoriser les mises à jour")
            }
        }
    }

    /** Ouvre l'écran système qui autorise l'appli à installer des applis ;
     *  un échec est ignoré. */
    private fun openInstallSettings(ctx: Context) {
        // runCatching swallows any exception from startActivity, such as no activity handling the
        // action, and leaves the screen unchanged.
        runCatching {
            // The package: URI points the settings screen at this app's own entry.
            ctx.startActivity(Intent("android.settings.MANAGE_UNKNOWN_APP_SOURCES",
                Uri.parse("package:" + ctx.packageName)))
        }
    }

}
