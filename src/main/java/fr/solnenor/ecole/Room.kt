/*
 * Holds the multiplayer room's settings and sends room operations to the server as JSON POSTs.
 * call builds a request with the tablet id, key, kid id and op, lets the caller add fields, then
 * hands it to the replaceable post transport, whose default is http. Any failure along the way
 * gives null.
 */
package fr.solnenor.ecole

import android.content.Context
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL

// Salle multijoueur : constantes et appel HTTP au serveur de salle.
object Room {
    const val URL_ROOM = "https://school-panel.example/panel/api.php?action=learn_room"

    const val MAX_COURSE = 20
    const val FRESH_MS = 6000L
    const val IDLE_MS = 3000L
    val GAMES = listOf("blocs", "iles")
    // espace et marché sont exclus des courses.
    val ISLES = listOf("port", "nombres", "sciences", "musee") +
        IslesPlus.IDS.filter { it != "espace" && it != "marche" }

    // Transport des requêtes : le vrai réseau par défaut, remplaçable.
    var post: (JSONObject) -> JSONObject? = { body -> http(body) }
    /**
     * Volatile, so a write on one thread is seen by reads on other threads.
     */
    @Volatile var timeUp = false

    /**
     * All four checks must pass; && stops at the first false, so Sync is not queried when the
     * store has the room off.
     */
    fun allowed(ctx: Context, store: Store) =
        store.roomOn() && Sync.roomAllowed(ctx) && Sync.state(ctx) == "ok" &&
            Sync.tablet(ctx).isNotEmpty()

    /**
     * Returns the first entry of KIDS whose id differs from kid's, and throws if there is none.
     */
    fun partner(kid: Kid) = KIDS.first { k -> k.id != kid.id }

    // Toute erreur (réseau, JSON, ...) donne null.
    fun call(ctx: Context, kid: Kid, op: String,
             fill: JSONObject.() -> Unit = {}): JSONObject? = try {
        // fill runs after the standard fields, so it can add fields or overwrite any of them, op
        // included.
        JSONObject()
            .put("action", "learn_room")
            .put("tablet", Sync.tablet(ctx))
            .put("key", Sync.key(ctx))
            .put("kid", kid.id)
            .put("op", op)
            .apply(fill)
            .let { post(it) }
    } catch (e: Throwable) { null }

    // Les échecs d'échange renvoient null ; la connexion est toujours fermée.
    private fun http(body: JSONObject): JSONObject? {
        val c = URL(URL_ROOM).openConnection() as HttpURLConnection
        c.requestMethod = "POST"
        c.doOutput = true
        // Both limits are in milliseconds, so connecting and reading each get three seconds.
        c.connectTimeout = 3000
        c.readTimeout = 3000
        c.setRequestProperty("Content-Type", "application/json; charset=utf-8")
        c.setRequestProperty("User-Agent", "EcoleApp")
        return try {
            c.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
            // Codes of 400 and above read the error stream, so a server error body is still parsed
            // as JSON; a null stream returns null, and the finally block still disconnects.
            val raw = (if (c.responseCode < 400) c.inputStream else c.errorStream)
                ?.bufferedReader(Charsets.UTF_8)?.use { it.readText() } ?: return null
            JSONObject(raw)
        } catch (e: Exception) { null } finally { c.disconnect() }
    }

    val EMOTES = listOf("Attends-moi !", "Bravo !", "Par ici !", "👍", "😂", "🎉")
    const val INVITE_S = 30
    const val BLOCS = "blocs"
    const val ILES = "iles"
    const val PLAY_MS = 250L
}
