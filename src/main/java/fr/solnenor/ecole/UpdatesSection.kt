/*
 * Shows the tablet's sync status and last send time, a button to send now, and how app updates
 * install on this Android version. Sync state and last send time are read again on every
 * recomposition, which a change counter triggers. A second button opens the install permission
 * settings when the device could install updates on its own but lacks the permission.
 */
package fr.solnenor.ecole

import androidx.compose.material3.OutlinedButton
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import java.text.SimpleDateFormat

class UpdatesSection(private val fmt: SimpleDateFormat) {


    @androidx.compose.runtime.Composable
    fun androidx.compose.foundation.layout.ColumnScope.Body() {
        val ctx = androidx.compose.ui.platform.LocalContext.current
        // Read only so that this body depends on the counter: a change recomposes it and refreshes
        // the two values below.
        Sync.changes.intValue
        val syncState = Sync.state(ctx)
        val lastSent = Sync.lastSent(ctx)
        // Any state other than the four known strings gets the generic notice.
        androidx.compose.material3.Text(
            text = when (syncState) {
                "ok" -> "La progression des enfants s'affiche dans le panneau Yooz Média, page Enfants."
                "pending" -> "Tablette en attente : accepte-la dans le panneau Yooz Média, page Enfants."
                "refused" -> "Cette tablette a été refusée dans le panneau : rien n'y est envoyé."
                "busy" -> "Le panneau n'accepte pas de nouvelle tablette pour l'instant. Réessaie demain."
                else -> "La progression part dès que la tablette est connectée à Internet."
            },
            color = Pal.soft
        )
        // The value is taken as milliseconds since the epoch; zero or less hides the line.
        if (lastSent > 0) {
            androidx.compose.material3.Text(
                "Dernier envoi : " + fmt.format(java.util.Date(lastSent)),
                color = Pal.soft, fontSize = 14.sp,
            )
        }
        if (syncState == "ok") {
            androidx.compose.material3.Text(
                "La progression y est aussi sauvegardée : depuis la page Enfants, elle peut être reprise sur une autre tablette.",
                color = Pal.soft,
            )
        }
        // Envoi immédiat au clic.
        OutlinedButton(
            onClick = androidx.compose.runtime.remember(ctx) {
                { Sync.later(ctx, 0) }
            },
            content = TabletSections.lambda4,
        )
        // The && stops early below API 31, so canRequestPackageInstalls is only asked on 31 and
        // up, and older devices always count as unable.
        val canInstall = android.os.Build.VERSION.SDK_INT >= 31 &&
            ctx.packageManager.canRequestPackageInstalls()
        androidx.compose.material3.Text(
            text = when {
                canInstall -> "Mises à jour : la tablette installe toute seule les nouvelles versions, quand l'enfant a quitté l'appli."
                // Reached only below API 31, because canInstall is false there; on 31 and up
                // without the permission, the last branch applies.
                android.os.Build.VERSION.SDK_INT < 31 -> "Mises à jour : cette tablette demande une confirmation à chaque version (Android trop ancien pour les poser seule)."
                else -> "Mises à jour : pour qu'elles s'installent toutes seules, autorise Yooz Learning à installer des applis."
            },
            color = Pal.soft,
        )
        // A non-null message shows in red; null shows nothing.
        AutoUpdate.spaceMessage(ctx)?.let { warn ->
            androidx.compose.material3.Text(
                warn,
                color = Color(0xFFC62828),
                fontWeight = FontWeight.SemiBold,
            )
        }
        if (!canInstall && android.os.Build.VERSION.SDK_INT >= 31) {
            OutlinedButton(
                onClick = androidx.compose.runtime.remember(ctx) {
                    {
                        // runCatching drops any failure to start the activity, such as no app
                        // handling the intent, so the tap does nothing instead of crashing; the
                        // package: URI points the setting at this app.
                        runCatching {
                            ctx.startActivity(
                                android.content.Intent(
                                    android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                                    android.net.Uri.parse("package:" + ctx.packageName),
                                )
                            )
                        }
                    }
                },
                content = TabletSections.lambda5,
            )
        }
    }
}
