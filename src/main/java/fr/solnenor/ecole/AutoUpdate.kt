package fr.solnenor.ecole

import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Context
import android.content.pm.PackageInstaller
import android.os.Build
import android.os.StatFs
import org.json.JSONObject

/** Mise à jour discrète proposée par le panel : l'empreinte annoncée, la place libre et
 *  l'état de l'app décident si l'installation peut partir. */
object AutoUpdate {

  /** Réserve laissée libre en plus de la place du téléchargement. */
  const val SPACE_RESERVE = 560L * 1024 * 1024

  /** Taille supposée quand la taille distante est inconnue : mieux vaut sur-réserver. */
  private const val SIZE_UNKNOWN = 60L * 1024 * 1024

  /** Proposition de version émise par le panel. [auto] = false : proposée mais pas
   *  installée automatiquement. */
  data class Offer(val code: Long, val name: String, val sha: String, val url: String,
                   val notes: String, val auto: Boolean)

  var installer: (Context, String, String) -> String? = { c, sha, url ->
    Updater.installBlocking(c, sha, url, true)
  }

  /** Octets libres dans la mémoire privée. Les tests substituent la source. */
  var freeBytes: (Context) -> Long = { c ->
    try {
      StatFs(c.filesDir.path).availableBytes
    } catch (_: Throwable) {
      Long.MAX_VALUE  // illisible : ne jamais bloquer sur une donnée manquante
    }
  }

  /** Taille distante du fichier ; null si inconnue. Substituable par les tests. */
  var remoteSize: (String) -> Long? = { url -> Updater.remoteSize(url) }

  /** Place nécessaire : deux fois la taille du fichier, plus la réserve. */
  fun spaceNeeded(size: Long): Long = 2 * size + SPACE_RESERVE

  /** Mo à libérer, arrondis aux 50 Mo supérieurs ; 0 si la place suffit. */
  fun missingMb(free: Long, size: Long): Int {
    // With an unknown size this needs 2 × 60 + 560 = 680 MiB.
    val missing = spaceNeeded(size) - free
    if (missing <= 0) return 0
    // Rounds up to whole MiB, then up to a multiple of 50. For example, 70 MiB plus 1 byte gives
    // 71, then 100.
    return (((missing + 1048575) / 1048576 + 49) / 50 * 50).toInt()
  }
  private const val MB = 1L * 1024 * 1024
  /** Code de version installé ; 0 si illisible. */
  fun ownCode(ctx: Context): Long = try { val pi = ctx.packageManager.getPackageInfo(ctx.packageName, 0)
    if (Build.VERSION.SDK_INT >= 28) pi.longVersionCode else @Suppress("DEPRECATION") pi.versionCode.toLong()
  } catch (_: Throwable) { 0 }
  /** Espacement entre tentatives pour un même code : sans lui, chaque réveil périodique
   *  relancerait un téléchargement complet. */
  const val RETRY_MS = 6L * 3600_000

  private fun prefs(ctx: Context) = ctx.getSharedPreferences("yooz_auto", Context.MODE_PRIVATE)
  private const val JOB_PERIODIC = 701
  private const val JOB_SOON = 702

  /** Proposition gardée au dernier passage ; null si absente, pas plus récente que l'app
   *  installée, sans empreinte valide ou hors du panel. */
  fun offer(ctx: Context): Offer? {
    val j = try { JSONObject(prefs(ctx).getString("offer", "") ?: "") } catch (_: Throwable) { null } ?: return null
    val code = j.optLong("code"); val sha = j.optString("sha").lowercase()
    // An unreadable own code gives 0, so any positive code counts as newer. The sha is lowercased
    // first, so uppercase hex also passes.
    if (code <= ownCode(ctx) || !Regex("[0-9a-f]{64}").matches(sha)) return null
    val url = j.optString("url"); if (!url.startsWith("https://updates.example/panel/")) return null
    return Offer(code, j.optString("name"), sha, url, j.optString("notes"), j.optBoolean("auto", true))
  }
  /**
   * Passing null stores an empty value, so offer() then returns null.
   */
  fun keepOffer(ctx: Context, j: JSONObject?) { prefs(ctx).edit().putString("offer", j?.toString() ?: "").apply() }

  /** Réveil périodique (3 h) et réveils ponctuels : tous lancent LearnJob. */
  fun schedule(ctx: Context) {
    val js = ctx.getSystemService(JobScheduler::class.java) ?: return
    // Returning early keeps an existing periodic job from being rescheduled and its period
    // restarted.
    if (js.getPendingJob(JOB_PERIODIC) != null) return  // déjà programmé
    js.schedule(JobInfo.Builder(JOB_PERIODIC, ComponentName(ctx, LearnJob::class.java))
      .setPeriodic(3 * 3600_000L).setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
      .setPersisted(true).build())  // persisté : l'OS relance après reboot
  }
  fun soon(ctx: Context) {
    val js = ctx.getSystemService(JobScheduler::class.java) ?: return
    // soon and afterUpdate share JOB_SOON, so each call replaces any pending one.
    js.schedule(JobInfo.Builder(JOB_SOON, ComponentName(ctx, LearnJob::class.java))
      .setMinimumLatency(45_000L).setOverrideDeadline(10 * 60_000L)
      .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY).build())
  }
  fun afterUpdate(ctx: Context) {
    val js = ctx.getSystemService(JobScheduler::class.java) ?: return
    js.schedule(JobInfo.Builder(JOB_SOON, ComponentName(ctx, LearnJob::class.java))
      .setMinimumLatency(5_000L).setOverrideDeadline(10 * 60_000L)
      .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY).build())
  }

  @Volatile
  var inFront = false

  /** Raison de ne pas installer maintenant ; null si rien ne bloque. */
  fun blocker(ctx: Context, o: Offer, now: Long = System.currentTimeMillis()): String? = when {
    !o.auto -> "off"
    Build.VERSION.SDK_INT < 31 -> "old"
    inFront -> "front"
    !ctx.packageManager.canRequestPackageInstalls() -> "perm"
    // With no stamp the value is 0, so the first attempt for a code always passes.
    now - prefs(ctx).getLong("try_${o.code}", 0) < RETRY_MS -> "wait"
    else -> null
  }

  /**
   * commit writes synchronously, so the status is stored before the caller continues.
   */
  fun note(ctx: Context, s: String) { prefs(ctx).edit().putString("status", s).commit() }
  fun status(ctx: Context): String = prefs(ctx).getString("status", "") ?: ""
  fun spaceMessage(ctx: Context): String? {
    val s = status(ctx)
    // The message disappears once no valid offer remains, even if the status still says space.
    if (!s.startsWith("space:") || offer(ctx) == null) return null
    // "space:0", written on a storage failure, falls back to the text without a size.
    val mb = s.removePrefix("space:").toIntOrNull() ?: 0
    val nom = prefs(ctx).getString("space_name", "")?.takeIf { it.isNotBlank() }.orEmpty()
    val cible = if (nom.isBlank()) "La mise à jour" else "La mise à jour $nom"
    return if (mb > 0) "$cible attend : il manque environ $mb Mo sur la tablette. Libère de la place (jeux, vidéos, téléchargements) : elle s'installera toute seule ensuite."
           else "$cible n'a pas pu s'installer, faute de place sur la tablette. Libère de la place (jeux, vidéos, téléchargements) : elle s'installera toute seule ensuite."
  }

  fun maybeInstall(ctx: Context) {
    val o = offer(ctx) ?: return
    val out = blocker(ctx, o)
    if (out != null) {  // front/wait se taisent
      // Silent blockers leave the previous status in place, such as a space message.
      if (out != "front" && out != "wait") note(ctx, out)
      return
    }
    val free = freeBytes(ctx); val uvSize = remoteSize(o.url)
    val mb = missingMb(free, uvSize ?: SIZE_UNKNOWN)
    // This returns before the attempt stamp, so no retry delay applies and the next wake tries
    // again once space is freed.
    if (mb > 0) { note(ctx, "space:$mb"); prefs(ctx).edit().putString("space_name", o.name).commit(); return }
    // The attempt is stamped before installing, so a failed download still waits RETRY_MS. The
    // pending code is what onQuietResult and onReplaced act on.
    prefs(ctx).edit().putLong("try_${o.code}", System.currentTimeMillis())
      .putLong("pending", o.code).commit()
    if (installer(ctx, o.sha, o.url) != null) note(ctx, "dl")
  }

  /** Résultat de l'installation silencieuse, noté comme statut. */
  fun onQuietResult(ctx: Context, status: Int) {
    note(ctx, when (status) {
      PackageInstaller.STATUS_SUCCESS -> "ok"
      PackageInstaller.STATUS_PENDING_USER_ACTION -> "ask"
      PackageInstaller.STATUS_FAILURE_STORAGE -> {
        // Android a refusé faute de place : effacer la marque pour que la relance
        // coure dès libération.
        prefs(ctx).edit().remove("try_${prefs(ctx).getLong("pending", 0)}").commit()
        "space:0"
      }
      else -> "fail:$status"
    })
  }

  /** Après remplacement de l'app : solder la tentative en cours, reprogrammer, et
   *  relancer vite un passage si Sync n'a pas encore rapporté ce code. */
  fun onReplaced(ctx: Context) {
    val p = prefs(ctx); val me = ownCode(ctx)
    // The pending mark is kept unless the installed code is exactly the awaited one.
    if (p.getLong("pending", 0) == me) {  // la version attendue est posée
      p.edit().putString("status", "ok").remove("pending").commit()
    }
    schedule(ctx)
    if (Sync.reportedCode(ctx) != me) afterUpdate(ctx)
  }
}
