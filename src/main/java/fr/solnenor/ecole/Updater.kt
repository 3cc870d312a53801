/*
 * Downloads an update package over HTTPS, hashes it with SHA-256 while writing it to the cache
 * directory, and passes it to the platform PackageInstaller only when that hash matches the
 * expected one. The banner composable asks AutoUpdate for an offer whenever Sync.changes emits,
 * keeps the offer's sha, url and notes in remembered state, and on tap runs Updater.install on the
 * IO dispatcher. Every install goes through installBlocking, which is synchronized on the Updater
 * object, so only one download and session write runs at a time. The final install status arrives
 * later in InstallReceiver through the PendingIntent built in commit.
 */
package fr.solnenor.ecole

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Build
import android.os.Looper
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
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Auto-mise à jour : téléchargement HTTPS, contrôle SHA-256, pose par PackageInstaller. */
object Updater {

    /**
     * Sent as the User-Agent header on both the HEAD request and the GET download.
     */
    private const val UA = "EcoleLearning"

    /** Sha de l'offre de mise à jour en cours ; null s'il n'y en a pas. */
    fun check(ctx: Context): String? = AutoUpdate.offer(ctx)?.sha

    /** Installation demandée depuis la bannière : confirmation Android possible. */
    suspend fun install(ctx: Context, sha: String, url: String): String? = withContext(Dispatchers.IO) {
        // installBlocking returns null once the session is committed, and the elvis turns that
        // into a confirmation text, so install never returns null and the banner always shows a
        // message afterwards.
        installBlocking(ctx, sha, url, quiet = false)
            ?: "Installation lancée : confirme-la si Android le demande."
    }

    /** Taille distante (HEAD, Content-Length) ; null si inconnue. */
    fun remoteSize(url: String): Long? {
        // Only https addresses are queried; any other scheme gives null without opening a
        // connection.
        if (!url.startsWith("https://")) return null
        var c: HttpURLConnection? = null
        return try {
            c = (URL(url).openConnection() as HttpURLConnection).apply {
                connectTimeout = 15_000; readTimeout = 30_000
                requestMethod = "HEAD"
                setRequestProperty("User-Agent", UA)
            }
            // Any status other than 200, or a length of zero or less (contentLengthLong is -1 when
            // the header is absent), gives null.
            if (c.responseCode != 200) null else c.contentLengthLong.takeIf { it > 0 }
        } catch (_: Exception) {
            null
        } finally {
            // Runs on every path, including the exception path, so the connection is always
            // released.
            c?.disconnect()
        }
    }

    /**
     * Télécharge, vérifie et confie l'APK à PackageInstaller. Bloquant : jamais sur le thread
     * principal. null = session envoyée (résultat dans InstallReceiver) ; sinon message d'échec.
     * Synchronisé : la bannière et LearnJob ne téléchargent jamais en même temps.
     */
    @Synchronized
    fun installBlocking(ctx: Context, sha: String, url: String, quiet: Boolean): String? {
        // Download and session writes block, so a call on the main thread is refused by comparing
        // the calling thread's Looper with the main one.
        if (Looper.myLooper() == Looper.getMainLooper()) return "Erreur : thread principal."
        if (!url.startsWith("https://")) return "Adresse de mise à jour invalide."
        // The file name is fixed, and the synchronized lock keeps two calls from writing this file
        // at the same time.
        val apk = File(ctx.cacheDir, "update.apk")
        try {
            val got = download(url, apk) ?: return "Téléchargement impossible. Réessaie plus tard."
            // The expected hash is lowercased to match download's lowercase hex, so an offer
            // written as "AB12…" still matches "ab12…".
            if (got != sha.lowercase()) return "Fichier abîmé (empreinte différente). Réessaie plus tard."
            return commit(ctx, apk, quiet)
        } finally {
            // The file is deleted on every outcome; commit has already copied its bytes into the
            // session before returning.
            apk.delete()
        }
    }

    /** GET vers [to] ; renvoie le SHA-256 (hex minuscule) du fichier, null si échec. */
    private fun download(url: String, to: File): String? {
        var c: HttpURLConnection? = null
        return try {
            c = (URL(url).openConnection() as HttpURLConnection).apply {
                connectTimeout = 15_000; readTimeout = 30_000
                setRequestProperty("User-Agent", UA)
            }
            // This return still passes through finally, so the connection is disconnected.
            if (c.responseCode != 200) return null
            val md = MessageDigest.getInstance("SHA-256")
            c.inputStream.use { inp ->
                to.outputStream().use { out ->
                    val b = ByteArray(64 * 1024)
                    while (true) {
                        // read returns -1 at end of stream; each chunk goes to both the digest and
                        // the file, so the hash covers exactly the bytes written.
                        val n = inp.read(b); if (n < 0) break
                        md.update(b, 0, n); out.write(b, 0, n)
                    }
                }
            }
            // Each digest byte becomes two hex digits, for example byte 0x0A gives "0a", producing
            // a 64-character string for SHA-256.
            md.digest().joinToString("") { "%02x".format(it) }
        } catch (_: Exception) {
            // Any network or file exception becomes null, which installBlocking reports as a
            // download failure.
            null
        } finally {
            c?.disconnect()
        }
    }

    /** Session MODE_FULL_INSTALL ; le statut part vers InstallReceiver avec QUIET. */
    private fun commit(ctx: Context, apk: File, quiet: Boolean): String? {
        val pi = ctx.packageManager.packageInstaller
        val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL).apply {
            setAppPackageName(ctx.packageName)
            setSize(apk.length())
            // Sans action de l'utilisateur quand Android l'accepte (API 31+).
            if (quiet && Build.VERSION.SDK_INT >= 31)
                setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED)
        }
        // Stays -1 until createSession succeeds, so the catch only abandons a session that was
        // actually created.
        var id = -1
        return try {
            id = pi.createSession(params)
            pi.openSession(id).use { s ->
                s.openWrite("base.apk", 0, apk.length()).use { out ->
                    apk.inputStream().use { it.copyTo(out, 64 * 1024) }
                    // fsync forces the written bytes to storage before the session is committed.
                    s.fsync(out)
                }
                // The quiet flag travels with the broadcast so InstallReceiver can tell quiet
                // installs from the banner's, which always pass false.
                val intent = Intent(ctx, InstallReceiver::class.java).putExtra(InstallReceiver.QUIET, quiet)
                // MUTABLE : PackageInstaller ajoute le statut aux extras.
                val flags = PendingIntent.FLAG_UPDATE_CURRENT or
                    (if (Build.VERSION.SDK_INT >= 31) PendingIntent.FLAG_MUTABLE else 0)
                // The session id is also the request code, so separate sessions get distinct
                // PendingIntents instead of FLAG_UPDATE_CURRENT overwriting one another's extras.
                s.commit(PendingIntent.getBroadcast(ctx, id, intent, flags).intentSender)
            }
            null
        } catch (e: Exception) {
            // runCatching keeps a failure while abandoning from replacing the message built from
            // the original exception.
            if (id >= 0) runCatching { pi.abandonSession(id) }
            "Installation impossible (${e.javaClass.simpleName})."
        }
    }
}

/** Bannière visible dès qu'une mise à jour est prête. */
@Composable
fun UpdateBanner() {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    var sha by remember { mutableStateOf<String?>(null) }
    // Used as the download address until an offer supplies its own url.
    var url by remember { mutableStateOf("https://updates.example/panel/?app=learning") }
    var notes by remember { mutableStateOf<String?>(null) }
    var busy by remember { mutableStateOf(false) }
    var msg by remember { mutableStateOf<String?>(null) }
    val sync by Sync.changes
    // Runs once on first composition and again each time the Sync.changes value changes.
    LaunchedEffect(sync) {
        // Offre AutoUpdate d'abord ; sinon, si Sync est au repos, vérification classique.
        val off = AutoUpdate.offer(ctx)
        if (off != null) {
            sha = off.sha
            url = off.url
            notes = off.notes.ifBlank { null }
        } else if (Sync.state(ctx) != "") {
            sha = null   // cacher la bannière
        } else {
            sha = Updater.check(ctx)
        }
    }
    // With no sha the composable returns early and draws nothing; s freezes the current value for
    // the click handler.
    val s = sha ?: return
    Row(Modifier.fillMaxWidth().clip(RoundedCornerShape(18.dp)).background(Pal.goodBg).padding(14.dp),
        verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text("Une nouvelle version de Lumo Classe est prête 🎉", fontSize = 18.sp, fontWeight = FontWeight.Bold, color = Pal.good)
            Text(msg ?: notes ?: "Nouvelles leçons, jeux et corrections.", color = Pal.ink)
        }
        BigButton(if (busy) "Téléchargement…" else "Installer", color = Pal.good, enabled = !busy) {
            // busy disables the button and changes its label until install returns, and the
            // returned text then replaces the notes line.
            busy = true
            scope.launch { msg = Updater.install(ctx, s, url); busy = false }
        }
    }
}
