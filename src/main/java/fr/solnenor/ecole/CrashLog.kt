package fr.solnenor.ecole

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

object CrashLog {
    private const val KEEP = 5

    private fun prefs(ctx: Context) =
        ctx.getSharedPreferences("yooz_crash", Context.MODE_PRIVATE)

    // Installation idempotente : un handler déjà en place n'est pas doublé.
    fun install(ctx: Context) {
        val app = ctx.applicationContext
        val defaut = Thread.getDefaultUncaughtExceptionHandler()
        if (defaut is Handler) return
        // Keeps the application context, not the caller's, for the life of the process.
        Thread.setDefaultUncaughtExceptionHandler(Handler(app!!, defaut))
    }

    // Ne garde que les KEEP derniers rapports.
    fun record(ctx: Context, e: Throwable) {
        val l = pending(ctx)
        l.put(
            JSONObject()
                .put("v", AutoUpdate.ownCode(ctx))
                .put("t", System.currentTimeMillis() / 1000)
                .put("x", e.stackTraceToString().take(3000))
        )
        val gardees = JSONArray()
        // With 7 entries, premiere is 2, so indices 2..6 are kept: the five newest.
        val premiere = maxOf(0, l.length() - KEEP)
        for (i in premiere until l.length()) gardees.put(l.get(i))
        // commit, pas apply : l'écriture est faite avant de rendre la main.
        prefs(ctx).edit().putString("list", gardees.toString()).commit()
    }

    /**
     * A missing or unparsable list reads as empty. The next write then replaces it.
     */
    fun pending(ctx: Context): JSONArray = runCatching {
        JSONArray(prefs(ctx).getString("list", "[]"))
    }.getOrElse { JSONArray() }

    // N'efface que les n premières.
    fun sent(ctx: Context, n: Int) {
        val l = pending(ctx)
        val reste = JSONArray()
        // Reports recorded after the list was read sit at the end and survive. An n past the
        // length leaves an empty list.
        for (i in n until l.length()) reste.put(l.get(i))
        prefs(ctx).edit().putString("list", reste.toString()).commit()
    }

    private class Handler(
        val ctx: Context,
        val previous: Thread.UncaughtExceptionHandler?,
    ) : Thread.UncaughtExceptionHandler {
        override fun uncaughtException(t: Thread, e: Throwable) {
            // Un échec d'écriture n'empêche pas le handler précédent de tourner.
            runCatching { record(ctx, e) }
            // Runs even after a failed record, so the previous crash behaviour still happens.
            previous?.uncaughtException(t, e)
        }
    }
}
