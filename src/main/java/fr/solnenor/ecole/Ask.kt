package fr.solnenor.ecole

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// L'assistant de question, côté enfant: construire la demande, l'envoyer à l'API
// et traduire la réponse.
object Ask {

    const val URL_ASK = "https://panel.example/panel/api.php?action=learn_ask"
    const val MAX_Q = 300
    const val MAX_TEXT = 4000
    val CAPS = listOf(3, 5, 10, 20)

    data class Turn(val q: String, val a: String)

    // Ce sur quoi porte un échange: une leçon, ou la question du jour.
    data class Topic(val title: String, val subject: String, val text: String, val qdj: Boolean = false)

    fun topic(l: Lesson) = Topic(l.title, l.subject, lessonText(l))

    /**
     * A question of the day has no lesson text, so "text" is sent empty.
     */
    fun topic(q: Qdj.Q) =
        Topic(q.text, "question du jour", "", qdj = true)

    // Le texte réellement lu (intro + titres et textes des blocs), pour que l'aide parle du
    // cours, pas d'un souvenir. Borné pour ne pas envoyer un livre entier.
    fun lessonText(l: Lesson): String =
        (listOf(l.intro) + l.blocks.flatMap { listOfNotNull(it.title, it.text) })
            .filter { it.isNotBlank() }
            .joinToString("\n")
            .take(MAX_TEXT)

    fun body(ctx: Context, store: Store, kid: Kid, lesson: Lesson, q: String, prev: List<Turn>): JSONObject? =
        body(ctx, store, kid, topic(lesson), q, prev)

    // La demande envoyée au serveur; null si la tablette n'a pas encore d'identité.
    fun body(ctx: Context, store: Store, kid: Kid, topic: Topic, q: String, prev: List<Turn>): JSONObject? {
        val tablet = Sync.tablet(ctx)
        val key = Sync.key(ctx)
        if (tablet.isEmpty() || key.isEmpty()) return null
        // The question is trimmed, then cut to MAX_Q characters, so 350 characters become 300.
        val root = JSONObject()
            .put("action", "learn_ask").put("tablet", tablet).put("key", key)
            .put("kid", kid.id).put("level", store.level(kid)).put("name", kid.name)
            .put("subject", topic.subject).put("title", topic.title).put("text", topic.text)
            .put("q", q.trim().take(MAX_Q)).put("cap", store.askCap(kid))
        val arr = JSONArray()
        // Only the last two turns are sent, oldest first, so the request stays small however long
        // the exchange runs.
        for (p in prev.takeLast(2)) arr.put(JSONObject().put("q", p.q).put("a", p.a))
        root.put("prev", arr)
        // "mode" is set only for a question of the day. Lesson requests carry no "mode".
        if (topic.qdj) root.put("mode", "qdj")
        return root
    }

    sealed class Result {
        data class Answer(val text: String, val left: Int) : Result()
        object Offline : Result()       // pas d'Internet
        object NotAccepted : Result()   // tablette pas (ou plus) acceptée
        object Quota : Result()         // plafond du jour de cet enfant
        object Month : Result()         // budget épuisé pour le mois
        object Off : Result()           // assistant coupé
        object Failed : Result()        // panne ou réponse illisible
    }

    // L'émission HTTP, remplaçable.
    var post: (ByteArray) -> Pair<Int, String> = { body ->
        val c = (URL(URL_ASK).openConnection() as HttpURLConnection)
        c.connectTimeout = 10000
        c.readTimeout = 100000
        c.requestMethod = "POST"
        c.doOutput = true
        c.setRequestProperty("Content-Type", "application/json; charset=utf-8")
        c.setRequestProperty("User-Agent", "EcoleTablet")
        c.outputStream.use { it.write(body) }
        val code = c.responseCode
        val no = (if (code < 400) c.inputStream else c.errorStream)
            ?.bufferedReader()?.use { it.readText() } ?: ""
        code to no
    }

    // L'assistant n'est montré que s'il est activé pour l'enfant et permis sur la tablette.
    fun shown(ctx: Context, store: Store, kid: Kid) =
        store.askOn(kid) && Sync.askAllowed(ctx)

    // L'entrée question du jour n'existe que si l'assistant ET la question du jour sont
    // permis sur la tablette. Les deux gardes, pas l'une à la place de l'autre.
    fun qdjShown(ctx: Context, store: Store, kid: Kid) =
        shown(ctx, store, kid) && Sync.askQdj(ctx)

    fun send(
        ctx: Context, store: Store, kid: Kid, lesson: Lesson, q: String, prev: List<Turn>
    ): Result = send(ctx, store, kid, topic(lesson), q, prev)

    // La réponse brute du serveur en un résultat: une réponse vide ou illisible donne Failed.
    fun send(
        ctx: Context, store: Store, kid: Kid, topic: Topic, q: String, prev: List<Turn>
    ): Result {
        // état connu autre que "ok": on coupe avant d'émettre. État absent: on passe,
        // le serveur tranche à son tour.
        if (Sync.state(ctx).let { it.isNotEmpty() && it != "ok" }) return Result.NotAccepted
        // A null body means no tablet identity or key yet, so it is reported as NotAccepted, not
        // as a failure.
        val body = body(ctx, store, kid, topic, q, prev) ?: return Result.NotAccepted
        // Only an IOException from post counts as Offline. Other exceptions are not caught here
        // and reach the caller.
        val (code, no) = try {
            post(body.toString().toByteArray(Charsets.UTF_8))
        } catch (_: IOException) {
            return Result.Offline
        }
        // A body that is not JSON gives Failed whatever the HTTP code. An error body that is JSON
        // still reaches the error mapping below.
        val j = runCatching { JSONObject(no) }.getOrElse { return Result.Failed }
        // Both a 200 and "ok" true are needed. A 200 with "ok" false or missing goes to the error
        // mapping.
        if (code == 200 && j.optBoolean("ok")) {
            val a = j.optString("a").trim()
            // A blank answer is Failed, not an empty Answer. "left" is -1 when the server omits
            // it.
            return if (a.isEmpty()) Result.Failed else Result.Answer(a, j.optInt("left", -1))
        }
        // A missing or unknown "error" value gives Failed.
        return when (j.optString("error")) {
            "off" -> Result.Off
            "month" -> Result.Month
            "quota" -> Result.Quota
            "not_accepted", "bad_tablet" -> Result.NotAccepted
            else -> Result.Failed
        }
    }

    // Ce que la boîte de question affiche : la réponse, ou le message d'un échec. left = questions
    // restantes du jour, -1 si inconnu.
    data class Reply(val text: String?, val left: Int, val problem: String?)

    // L'envoi bloque : il part hors du fil principal. Un plafond atteint laisse 0 question.
    suspend fun answer(
        ctx: Context, store: Store, kid: Kid, topic: Topic, prev: List<Turn>, q: String
    ): Reply = withContext(Dispatchers.IO) {
        when (val r = send(ctx, store, kid, topic, q, prev)) {
            is Result.Answer -> Reply(r.text, r.left, null)
            Result.Quota -> Reply(null, 0, message(r))
            else -> Reply(null, -1, message(r))
        }
    }

    fun message(r: Result): String = when (r) {
        is Result.Answer -> r.text
        Result.Offline -> "La tablette n'a pas Internet pour l'instant. Réessaie quand elle est connectée."
        Result.NotAccepted -> "Cette tablette n'est pas encore acceptée par papa ou maman. Demande-leur de l'accepter."
        Result.Quota -> "Tu as posé toutes tes questions du jour, reviens demain."
        Result.Off -> "L'assistant est coupé pour l'instant. Demande à papa ou maman."
        Result.Month -> "L'assistant se repose jusqu'au mois prochain. Demande à papa ou maman."
        Result.Failed -> "L'assistant n'a pas pu répondre. Réessaie dans un moment."
    }
}
