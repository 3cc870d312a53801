/*
 * Builds a child's question about a lesson or the question of the day, sends it to the server and
 * shows the answer, and gives parents the settings for this feature. Ask turns a topic, the
 * child's store settings and the last exchanges into a JSON request. It posts the request through
 * the replaceable `post` and maps the HTTP reply onto a Result, which `answer` and `message` turn
 * into what the dialog shows. AskDialog keeps the question, the waiting flag, the problem text and
 * the remaining count as Compose state, runs Ask.answer in a coroutine and appends each success to
 * the caller's turn list. AskParentBox reads and writes the switch and the daily cap through
 * Store.
 */
package fr.solnenor.ecole

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import android.Manifest
import android.content.pm.PackageManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.core.content.ContextCompat
import kotlinx.coroutines.launch

// L'assistant de question, côté enfant: construire la demande, l'envoyer à l'API
// et traduire la réponse.
object Ask {

    /**
     * The same action name is repeated as the "action" field inside the request body.
     */
    const val URL_ASK = "https://panel.example/panel/api.php?action=learn_ask"
    /**
     * Applied after trimming in body; the dialog caps its field with a literal 300, which is the
     * same value.
     */
    const val MAX_Q = 300
    /**
     * The cut is applied to the joined string, so a long lesson is cut in the middle of a block,
     * not at a block boundary.
     */
    const val MAX_TEXT = 4000
    /**
     * The choices offered to the parent in AskParentBox; the chosen value goes to the server as
     * "cap".
     */
    val CAPS = listOf(3, 5, 10, 20)

    /**
     * One question with its answer; only the last two turns are sent back as context.
     */
    data class Turn(val q: String, val a: String)

    // Ce sur quoi porte un échange: une leçon, ou la question du jour.
    data class Topic(val title: String, val subject: String, val text: String, val qdj: Boolean = false)

    /**
     * A lesson topic always has qdj false, so no "mode" field is added to its request.
     */
    fun topic(l: Lesson) = Topic(l.title, l.subject, lessonText(l))

    /**
     * The question text becomes the title and the text is empty; qdj = true is what makes body add
     * mode "qdj".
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

    /**
     * Convenience overload that turns the lesson into a Topic and delegates.
     */
    fun body(ctx: Context, store: Store, kid: Kid, lesson: Lesson, q: String, prev: List<Turn>): JSONObject? =
        body(ctx, store, kid, topic(lesson), q, prev)

    // La demande envoyée au serveur; null si la tablette n'a pas encore d'identité.
    fun body(ctx: Context, store: Store, kid: Kid, topic: Topic, q: String, prev: List<Turn>): JSONObject? {
        // Both values come from Sync; if either is empty no request is built, and send reports
        // that as NotAccepted.
        val tablet = Sync.tablet(ctx)
        val key = Sync.key(ctx)
        if (tablet.isEmpty() || key.isEmpty()) return null
        // The question is trimmed before it is cut, so "  abc  " is sent as "abc" and a
        // 350-character question keeps its first 300 characters.
        val root = JSONObject()
            .put("action", "learn_ask").put("tablet", tablet).put("key", key)
            .put("kid", kid.id).put("level", store.level(kid)).put("name", kid.name)
            .put("subject", topic.subject).put("title", topic.title).put("text", topic.text)
            .put("q", q.trim().take(MAX_Q)).put("cap", store.askCap(kid))
        val arr = JSONArray()
        // With five earlier turns only turns 4 and 5 are sent; with none, an empty "prev" array is
        // still included.
        for (p in prev.takeLast(2)) arr.put(JSONObject().put("q", p.q).put("a", p.a))
        root.put("prev", arr)
        // Only question-of-the-day topics carry a mode, so a lesson request has no "mode" key at
        // all.
        if (topic.qdj) root.put("mode", "qdj")
        return root
    }

    /**
     * Every outcome the dialog can show; only Answer carries data, the others map to fixed
     * messages.
     */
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

    /**
     * Convenience overload that builds the lesson topic and delegates.
     */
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
        // A missing tablet identity is reported the same way as a refused tablet.
        val body = body(ctx, store, kid, topic, q, prev) ?: return Result.NotAccepted
        // Only IOException, which includes failed connects and timeouts, is turned into Offline;
        // any other exception from post leaves send.
        val (code, no) = try {
            post(body.toString().toByteArray(Charsets.UTF_8))
        } catch (_: IOException) {
            return Result.Offline
        }
        // post returns "" when there is no stream, and "" fails to parse, so an empty reply also
        // ends as Failed.
        val j = runCatching { JSONObject(no) }.getOrElse { return Result.Failed }
        // Success needs both HTTP 200 and "ok": true; a 200 without ok falls through to the error
        // mapping below.
        if (code == 200 && j.optBoolean("ok")) {
            // A blank answer counts as a failure; "left" defaults to -1, meaning unknown, when the
            // server omits it.
            val a = j.optString("a").trim()
            return if (a.isEmpty()) Result.Failed else Result.Answer(a, j.optInt("left", -1))
        }
        // Unknown or missing error codes, including non-JSON-error failures, all become Failed.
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
        /**
         * The Quota case sets left to 0, which disables the field, the mic and the send button in
         * AskDialog; every other failure resets left to -1, which enables them again.
         */
        when (val r = send(ctx, store, kid, topic, q, prev)) {
            is Result.Answer -> Reply(r.text, r.left, null)
            Result.Quota -> Reply(null, 0, message(r))
            else -> Reply(null, -1, message(r))
        }
    }

    /**
     * Answer returns its own text; every other case returns a fixed sentence for the child.
     */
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

/** Le bouton « Je pose ma question » d'une leçon, sur le sujet de la leçon ouverte. */
@Composable
fun AskDialog(kid: Kid, lesson: Lesson, turns: SnapshotStateList<Ask.Turn>, close: () -> Unit) {
    // A lesson dialog starts with no prefilled question.
    AskDialog(kid, Ask.topic(lesson), turns, "", close)
}

/** Question posée par écrit ou au micro ; la réponse s'affiche et peut être lue à voix haute. */
@Composable
fun AskDialog(kid: Kid, topic: Ask.Topic, turns: SnapshotStateList<Ask.Turn>, first: String, close: () -> Unit) {
    val ctx = LocalContext.current
    val store = LocalStore.current
    val scope = rememberCoroutineScope()
    val (read, stopReading) = rememberReader()
    // The prefill is used only when the conversation is empty, and is cut to 300 characters like
    // typed input.
    var q by remember { mutableStateOf(if (turns.isEmpty()) first.take(300) else "") }
    var waiting by remember { mutableStateOf(false) }
    var problem by remember { mutableStateOf<String?>(null) }
    // -1 means unknown; 0 means the daily cap is reached and locks input until a later reply
    // changes it.
    var left by remember { mutableStateOf(-1) }
    var listening by remember { mutableStateOf(false) }
    // The voice currently listening, if any.
    val voice = remember { arrayOfNulls<Fluence.Voice>(1) }

    // Clearing the slot after stop keeps a later start from stopping an old voice a second time.
    val stopVoice = {
        voice[0]?.stop()
        voice[0] = null
        listening = false
    }
    // When the dialog leaves the composition, the mic and the reader are stopped so neither keeps
    // running.
    DisposableEffect(Unit) {
        onDispose {
            voice[0]?.stop()
            voice[0] = null
            stopReading()
        }
    }
    // Fluence.voice returning null means no speech input here, so the child is told to type
    // instead.
    val startVoice = {
        val v = Fluence.voice(ctx)
        if (v == null) {
            problem = "Le micro ne marche pas sur cette tablette. Écris ta question."
        } else {
            problem = null
            listening = true
            voice[0] = v
            // The first callback replaces q with the recognised text, cut to 300 characters; the
            // second receives an error message and frees the slot.
            v.start({ q = it.take(300) }, {
                problem = it
                listening = false
                voice[0] = null
            })
        }
    }
    // A refusal leaves the mic off and only shows a hint; a grant starts listening at once.
    val permission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) startVoice() else problem = "Sans le micro, tu peux écrire ta question."
    }
    // Empty text or a request already in flight makes this a no-op, so a double tap sends only one
    // request.
    val send = send@{
        val text = q.trim()
        if (text.isEmpty() || waiting) return@send
        // Listening and reading are stopped before sending so the answer reading does not overlap
        // them.
        stopVoice()
        stopReading()
        waiting = true
        problem = null
        scope.launch {
            // The list is copied before the new turn is added, so the question being asked is not
            // in its own "prev"; text is captured so edits during the wait don't change the stored
            // turn.
            val reply = Ask.answer(ctx, store, kid, topic, turns.toList(), text)
            // left is updated even on failure, so a quota reply sets 0 and another failure sets
            // -1.
            left = reply.left
            val answer = reply.text
            if (answer != null) {
                turns.add(Ask.Turn(text, answer))
                // q is cleared only on success; after a failure the question stays in the field
                // for a retry.
                q = ""
                read(answer)
            } else {
                problem = reply.problem
            }
            waiting = false
        }
    }
    val accent = MaterialTheme.colorScheme.primary

    // Dismissal is ignored while waiting, so the coroutine never writes into a closed dialog's
    // turn list.
    Dialog(
        onDismissRequest = {
            if (!waiting) {
                stopVoice()
                close()
            }
        },
        properties = DialogProperties(usePlatformDefaultWidth = false),
    ) {
        // Width is capped at 640 dp because the platform default width is turned off below.
        Column(
            Modifier.padding(16.dp).widthIn(max = 640.dp).fillMaxWidth()
                .clip(RoundedCornerShape(26.dp)).background(Color.White).padding(20.dp)
                .testTag("ask-dialog"),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // The question-of-the-day wording tells the child that a question comes back, not a
            // verdict.
            if (topic.qdj) {
                Text("💭 Pour aller plus loin", color = Pal.ink, fontSize = 22.sp, fontWeight = FontWeight.Black)
                Text(
                    "Sur la question « ${topic.title} ». Envoie ton idée : on ne te dit pas ce qui est juste, on te pose une question pour réfléchir encore.",
                    Modifier.testTag("ask-intro"), color = Pal.soft, fontSize = 15.sp,
                )
            } else {
                Text("🙋 Je pose ma question", color = Pal.ink, fontSize = 22.sp, fontWeight = FontWeight.Black)
                Text(
                    "Sur la leçon « ${topic.title} ». Écris ta question ou dis-la au micro.",
                    Modifier.testTag("ask-intro"), color = Pal.soft, fontSize = 15.sp,
                )
            }
            Column(
                Modifier.heightIn(max = 380.dp).verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // The index in the tag gives each answer bubble its own test tag.
                turns.forEachIndexed { i, turn ->
                    Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.CenterEnd) {
                        Text(
                            turn.q,
                            Modifier.clip(RoundedCornerShape(18.dp)).background(accent)
                                .padding(horizontal = 14.dp, vertical = 10.dp),
                            color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.Bold,
                        )
                    }
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                        Text(
                            turn.a,
                            Modifier.weight(1f).clip(RoundedCornerShape(18.dp)).background(Pal.tip)
                                .padding(horizontal = 14.dp, vertical = 10.dp).testTag("ask-answer-$i"),
                            color = Pal.ink, fontSize = 17.sp,
                        )
                        // Any earlier answer can be read aloud again, not only the latest.
                        TextButton(onClick = { read(turn.a) }) { Text("🔊") }
                    }
                }
                // Shown between the send and the reply, under the existing turns.
                if (waiting) {
                    Text("Je réfléchis…", Modifier.testTag("ask-wait"), color = Pal.soft, fontSize = 16.sp)
                }
                // Only the latest problem is shown; starting the mic or sending clears it.
                problem?.let {
                    InfoBox("warning", null, it, Modifier.testTag("ask-problem"))
                }
            }
            // Disabled while waiting or once left is 0; typed input is cut to 300 characters.
            OutlinedTextField(
                value = q,
                onValueChange = { q = it.take(300) },
                modifier = Modifier.fillMaxWidth().testTag("ask-field"),
                enabled = !waiting && left != 0,
                textStyle = TextStyle(fontSize = 17.sp),
                placeholder = {
                    Text(if (topic.qdj) "Ton idée…" else if (turns.isEmpty()) "Ta question…" else "Une autre question…")
                },
                maxLines = 4,
            )
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
                // Permission is only asked when it is missing and a voice exists; without a voice,
                // startVoice shows the no-mic message without a permission prompt.
                OutlinedButton(
                    onClick = {
                        if (listening) {
                            // Pressing again while listening stops the voice.
                            stopVoice()
                        } else if (ContextCompat.checkSelfPermission(ctx, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED
                            && Fluence.voice(ctx) != null
                        ) {
                            permission.launch(Manifest.permission.RECORD_AUDIO)
                        } else {
                            startVoice()
                        }
                    },
                    modifier = Modifier.heightIn(min = 52.dp).testTag("ask-mic"),
                    enabled = !waiting && left != 0,
                    shape = RoundedCornerShape(18.dp),
                ) {
                    Text(if (listening) "Stop" else "Micro")
                }
                // The same three conditions as the field, plus non-blank text; send() checks empty
                // and waiting again.
                BigButton(
                    "Envoyer",
                    Modifier.weight(1f).testTag("ask-send"),
                    enabled = q.isNotBlank() && !waiting && left != 0,
                ) { send() }
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                // For left = 1 this shows "Encore 1 question", for 3 "Encore 3 questions"; for 0
                // or -1 it shows nothing.
                Text(
                    if (left > 0) "Encore $left question${if (left > 1) "s" else ""} aujourd'hui." else "",
                    Modifier.weight(1f).testTag("ask-left"), color = Pal.soft, fontSize = 14.sp,
                )
                // Closing is blocked while waiting, the same rule as dismissing the dialog.
                TextButton(
                    onClick = {
                        stopVoice()
                        close()
                    },
                    modifier = Modifier.testTag("ask-close"),
                    enabled = !waiting,
                ) { Text("Fermer") }
            }
        }
    }
}

/** Réglages parent du bouton « Je pose ma question » pour un enfant. */
@Composable
fun AskParentBox(store: Store, kid: Kid) {
    // Reading the version recomposes this box when the store changes.
    store.version.intValue
    // Text only; the limits it describes are applied by the server.
    Text(
        "Pendant une leçon, ${kid.name} peut poser une question par écrit ou au micro. La réponse est courte, à son niveau, et ne parle que de la leçon ouverte. Après la question du jour, le bouton « Pour aller plus loin » lui renvoie une question, sans avis ni bonne réponse. Les questions et les réponses sont visibles dans la page Enfants du panneau.",
        color = Pal.soft,
    )
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text("🙋 Bouton « Je pose ma question »", Modifier.weight(1f), fontSize = 17.sp)
        // Turning the switch off hides the cap choices below; Ask.shown also needs the tablet to
        // allow the assistant.
        Switch(store.askOn(kid), { store.setAskOn(kid, it) }, Modifier.testTag("ask-on-${kid.id}"))
    }
    // The cap choices only appear when the assistant is on for this child.
    if (store.askOn(kid)) {
        Text("Questions par jour", fontSize = 16.sp, fontWeight = FontWeight.Bold)
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            for (cap in Ask.CAPS) {
                Box(Modifier.testTag("ask-cap-${kid.id}-$cap")) {
                    // A chip is marked selected only when the stored cap equals it exactly, so a
                    // stored value outside CAPS selects none.
                    Chip(cap.toString(), store.askCap(kid) == cap, MaterialTheme.colorScheme.primary) {
                        store.setAskCap(kid, cap)
                    }
                }
            }
        }
        // The per-day limit set on the panel, read from Sync for this tablet.
        val panel = Sync.askPanelPerDay(LocalContext.current)
        // With a cap of 10 and a panel limit of 5 the note appears; a panel value of 0 or one at
        // or above the cap shows nothing.
        if (panel in 1 until store.askCap(kid)) {
            Text("Le panneau en permet $panel par jour : c'est ce nombre qui compte.", color = Pal.soft, fontSize = 14.sp)
        }
    }
}
