package fr.solnenor.ecole

import android.app.ActivityManager
import android.app.ApplicationExitInfo
import android.content.Context
import android.os.Build
import org.json.JSONArray
import org.json.JSONObject

// Relevé des arrêts anormaux de l'app (mémoire, plantage natif, ANR),
// tel que le système lui-même le tient.
object ExitLog {

    private fun prefs(ctx: Context) =
        ctx.getSharedPreferences("yooz_crash", Context.MODE_PRIVATE)

    // Motif (libellé court), ou null pour ignorer le motif.
    fun kindOf(reason: Int): String? = when (reason) {
        ApplicationExitInfo.REASON_LOW_MEMORY -> "memoire"
        ApplicationExitInfo.REASON_CRASH_NATIVE -> "natif"
        ApplicationExitInfo.REASON_ANR -> "anr"
        else -> null
    }

    // Collecte les arrêts de l'app survenus depuis le dernier relevé.
    fun collect(ctx: Context) {
        // Exit history exists only from API 30 (R).
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return
        val am = ctx.getSystemService(ActivityManager::class.java) ?: return
        val p = prefs(ctx)
        val since = p.getLong("exit_seen", 0L)
        val exits = runCatching {
            // Pid 0 asks for all processes of the package, at most 16 records; a failure returns
            // without moving the mark.
            am.getHistoricalProcessExitReasons(ctx.packageName, 0, 16)
        }.getOrNull() ?: return
        // Sorted ascending so the last entry is the newest, stored as the next mark.
        val fresh = exits.filter { it.timestamp > since }.sortedBy { it.timestamp }
        if (fresh.isEmpty()) return

        val pending = pending(ctx)
        for (e in fresh) {
            // Other reasons are dropped yet still advance the mark, so they are never reported
            // later.
            val kind = kindOf(e.reason) ?: continue
            pending.put(JSONObject()
                .put("v", AutoUpdate.ownCode(ctx))
                .put("t", e.timestamp / 1000)
                .put("r", kind)
                .put("d", (e.description ?: "").take(200)))
        }
        // 10 arrêts gardés au plus.
        val trimmed = JSONArray()
        // Keeps the newest ten: with 13 pending, indexes 3 to 12.
        for (i in maxOf(0, pending.length() - 10) until pending.length())
            trimmed.put(pending[i])
        p.edit().putString("exits", trimmed.toString())
            .putLong("exit_seen", fresh.last().timestamp)
            .commit()
    }

    // Arrêts en attente.
    fun pending(ctx: Context): JSONArray =
        runCatching { JSONArray(prefs(ctx).getString("exits", "[]")) }
            .getOrDefault(JSONArray())

    // Efface les n premiers arrêts en attente.
    fun sent(ctx: Context, n: Int) {
        val pending = pending(ctx)
        val kept = JSONArray()
        for (i in n until pending.length()) kept.put(pending[i])
        prefs(ctx).edit().putString("exits", kept.toString()).commit()
    }
}
