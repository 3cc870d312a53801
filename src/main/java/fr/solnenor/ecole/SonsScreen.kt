/*
 * Shows the sound-games menu and plays one level of a sound game. The menu passes the enabled
 * games, the shared text data and a voice player to SonsMenuBoxContent. A game screen draws its
 * words with Sons.rounds and speaks each one through SonsPlayer. It checks the child's answer with
 * the odd-one-out grid or with SonsAnswers, and after the last word it records the win and the
 * stars in the Store. All per-play state sits inside key(play), so "Rejouer" only has to bump that
 * counter to start a fresh draw.
 */
package fr.solnenor.ecole

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** Le menu des sons (Dest.Sons) : un jeu par carte, un bouton par niveau. */
@Composable
fun SonsScreen(kid: Kid, go: (Dest) -> Unit, back: () -> Unit) {
    val store = LocalStore.current
    val ctx = LocalContext.current
    // Relu à chaque changement du Store (étoile du jour, jeux coupés par les parents).
    store.version.intValue
    val data = remember { Sons.data(ctx) }
    val player = remember { SonsPlayer(ctx) }
    // The effect is keyed on Unit, so it runs once per entry; SonsMenuDisposable receives the
    // player that was remembered above.
    DisposableEffect(Unit) { SonsMenuDisposable(player) }
    Screen("Les sons", kid, back) { pad ->
        BoxWithConstraints(Modifier.padding(pad).fillMaxSize().verticalScroll(rememberScrollState()).padding(20.dp)) {
            // SonsMenuBoxContent returns a content lambda, which is called here with the
            // BoxWithConstraints scope so the content gets its constraints.
            SonsMenuBoxContent(Sons.enabled(store, kid), data, player, store, kid, go)(this)
        }
    }
}

/** Une partie d'un jeu de sons (Dest.SonsGame) : [Sons.ROUNDS] mots du niveau, puis la victoire notée. */
@Composable
fun SonsGameScreen(kid: Kid, id: String, level: Int, back: () -> Unit) {
    val store = LocalStore.current
    val ctx = LocalContext.current
    val data = remember { Sons.data(ctx) }
    // game is rebuilt only when id changes, and lvl only when id or level changes; data and the
    // player last for the whole screen.
    val game = remember(id) { Sons.game(ctx, id) }
    val lvl = remember(id, level) { Sons.level(ctx, id, level) }
    // The same player is also stored in SonsTest.player and is handed to GameScreenDisposable when
    // the screen leaves.
    val player = remember { SonsPlayer(ctx).also { SonsTest.player = it } }
    DisposableEffect(Unit) { GameScreenDisposable(player) }
    var play by remember { mutableIntStateOf(0) }
    // Everything remembered inside this key is dropped when play changes, so play++ redraws the
    // words and resets at, earned, busy and the message.
    key(play) {
        // The draw happens once per play and is not repeated on recomposition.
        val items = remember { Sons.rounds(lvl) }
        var at by remember { mutableIntStateOf(0) }
        // earned stays null while playing; finish sets it to what earnGame returns, which switches
        // the screen to the victory view.
        var earned by remember { mutableStateOf<Int?>(null) }
        // Une bonne réponse se fait entendre avant le mot suivant.
        var busy by remember { mutableStateOf(false) }
        var msg by remember { mutableStateOf("") }
        val scope = rememberCoroutineScope()
        val item = items.getOrNull(at)
        // L'intrus : ordre des images, images barrées et image choisie, remis à zéro à chaque mot.
        val order = remember(at) { item?.words?.indices?.shuffled().orEmpty() }
        val crossed = remember(at) { mutableStateListOf<Int>() }
        // A value of -1 means nothing is picked, which keeps the "C'est l'intrus !" button
        // disabled.
        val selected = remember(at) { mutableIntStateOf(-1) }
        // This runs after each successful composition, so SonsTest.item always follows the current
        // word.
        SideEffect { SonsTest.item = item }

        // Ce qu'on entend pour un mot : le mot, ou les images de l'intrus dans l'ordre.
        fun prompt(it: Sons.Item): Array<String> =
            if (it.words.isNotEmpty()) order.map { i -> it.words[i].say }.toTypedArray() else arrayOf(it.say)
        // This runs each time at changes. The spread covers the whole concatenation, so for word 0
        // with prompt ["chat"] the player gets [intro, "chat"]; later words get only their prompt.
        LaunchedEffect(at) {
            if (item != null) player.say(*(if (at == 0) arrayOf(lvl.intro) else emptyArray()) + prompt(item))
        }

        fun finish() {
            val gid = Sons.gameId(id, level)
            // first is read before noteGameWin, so it reflects the state before this win.
            val first = !store.gameDoneToday(kid, gid)
            store.noteGameWin(kid, gid)
            // A result of 0 still ends the game; the victory view then shows the "Déjà réussi
            // aujourd'hui" line instead of "+n ★".
            earned = store.earnGame(kid, gid, Sons.STARS)
            Fx.party(true)
            // The closing voice line is data.fin for the first win of the day and data.deja
            // otherwise.
            player.say(if (first) data.fin else data.deja)
        }
        fun answer(ok: Boolean) {
            val it = item ?: return
            // busy stays true from a right answer until the next word, so taps during the praise
            // are ignored.
            if (busy) return
            if (ok) {
                busy = true
                val bravo = data.bravo.random()
                msg = "✓ $bravo"
                Sfx.good()
                // Word items that have an explanation hear the praise and then item.why;
                // odd-one-out items hear only the praise.
                val texts = if (it.words.isEmpty() && it.why.isNotEmpty()) arrayOf(bravo, it.why) else arrayOf(bravo)
                // Once player.say calls back, the coroutine waits 700 ms, clears busy and the
                // message, and moves on. With 5 items, a right answer at at = 4 fails 4 + 1 < 5
                // and calls finish.
                player.say(*texts) {
                    scope.launch {
                        delay(700)
                        busy = false; msg = ""
                        if (at + 1 < items.size) at++ else finish()
                    }
                }
            } else {
                // A wrong answer leaves busy false, so the child can try again at once.
                Sfx.bad()
                val why = if (it.words.isNotEmpty()) it.wrong else it.why
                msg = why
                player.say(why)
            }
        }

        Screen("Les sons · ${game.emoji} niveau $level", kid, back) { pad ->
            Column(Modifier.padding(pad).fillMaxSize().padding(horizontal = 24.dp, vertical = 8.dp)) {
                val won = earned
                // item is null when items has no entry at at, for example an empty draw; that case
                // also shows the victory view, without a star line, because won stays null.
                if (won != null || item == null) {
                    Column(Modifier.fillMaxSize(), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(14.dp, Alignment.CenterVertically)) {
                        Text("🎉", fontSize = 72.sp)
                        Text("Bravo, niveau réussi !", color = Pal.ink, fontSize = 28.sp, fontWeight = FontWeight.Black)
                        if (won != null) Text(
                            if (won > 0) "+$won ★" else "Déjà réussi aujourd'hui : pas de nouvelle étoile.",
                            color = if (won > 0) Pal.star else Pal.soft, fontSize = 22.sp, fontWeight = FontWeight.Bold,
                        )
                        Row(horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                            BigButton("Rejouer", color = kidColor(kid)) { play++ }
                            BigButton("Autres sons") { back() }
                        }
                    }
                } else {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        Text(lvl.intro, color = Pal.ink, fontSize = 20.sp, fontWeight = FontWeight.Bold)
                        Text("Mot ${at + 1} / ${items.size}", color = Pal.soft, fontSize = 15.sp)
                    }
                    // The replay uses the same order as the first hearing, because order is fixed
                    // for this word.
                    TextButton(onClick = { player.say(*prompt(item)) }) { Text("🔊 Réécouter", fontWeight = FontWeight.Bold) }
                }
                Spacer(Modifier.height(12.dp))
                if (item.words.isNotEmpty()) {
                    BoxWithConstraints(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.Center) {
                        SonsGameBoxContent(order, item, crossed, kid, selected, player)(this)
                    }
                    Row(Modifier.fillMaxWidth().padding(vertical = 10.dp), horizontalArrangement = Arrangement.Center) {
                        BigButton("C'est l'intrus !", color = kidColor(kid),
                            enabled = !busy && selected.intValue >= 0 && selected.intValue !in crossed) {
                            // A wrong pick is crossed out before answer(false) speaks item.wrong.
                            if (selected.intValue == item.odd) answer(true)
                            else { crossed.add(selected.intValue); answer(false) }
                        }
                    }
                } else Column(Modifier.weight(1f).fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.spacedBy(22.dp, Alignment.CenterVertically)) {
                    // L'image du mot : la toucher le fait réentendre.
                    Column(
                        Modifier.size(220.dp).shadow(8.dp, RoundedCornerShape(28.dp)).clip(RoundedCornerShape(28.dp))
                            .background(Color.White).bouncy { player.say(item.say) }.testTag("sons-word"),
                        horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Center,
                    ) {
                        Text(item.pic, fontSize = 100.sp)
                        Text(item.word, color = Pal.ink, fontSize = 24.sp, fontWeight = FontWeight.Bold)
                    }
                    // answer is passed by reference, so these taps go through the same null and
                    // busy checks.
                    SonsAnswers(id, item, kid, !busy, ::answer)
                }
                // Praise messages start with "✓" and take the good colour; explanations of
                // mistakes take the bad colour.
                Text(msg, color = if (msg.startsWith("✓")) Pal.good else Pal.bad, fontSize = 20.sp, fontWeight = FontWeight.Bold,
                    modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp))
                }
            }
        }
    }
}

/** Les réponses d'un mot : oui/non (entendre), la case du son (placer), le nombre de syllabes. */
@Composable
private fun SonsAnswers(id: String, item: Sons.Item, kid: Kid, enabled: Boolean, answer: (Boolean) -> Unit) {
    // The game id picks the answer pad; any id other than "placer" and "syllabes" gets the yes/no
    // pair.
    when (id) {
        "placer" -> Row(horizontalArrangement = Arrangement.spacedBy(14.dp)) {
            // Boxes are labelled from 1, while i and item.pos count from 0: box "2" is right when
            // pos is 1.
            for (i in 0 until item.slots) Box(
                Modifier.size(96.dp, 72.dp).clip(RoundedCornerShape(18.dp)).background(Color.White)
                    .border(4.dp, kidColor(kid), RoundedCornerShape(18.dp))
                    .bouncy(enabled) { answer(i == item.pos) }
                    .semantics { contentDescription = "case ${i + 1}" }.testTag("sons-slot-$i"),
                contentAlignment = Alignment.Center,
            ) { Text("${i + 1}", color = Pal.soft, fontSize = 22.sp, fontWeight = FontWeight.Bold) }
        }
        "syllabes" -> Row(horizontalArrangement = Arrangement.spacedBy(14.dp)) {
            // At least four clap buttons are offered, and more when needed: n = 2 gives 1..4 and n
            // = 6 gives 1..6.
            for (n in 1..maxOf(4, item.n)) BigButton("👏".repeat(n), Modifier.width(140.dp).testTag("sons-n-$n"),
                color = kidColor(kid), enabled = enabled) { answer(n == item.n) }
        }
        else -> Row(horizontalArrangement = Arrangement.spacedBy(20.dp)) {
            // "Oui" passes item.yes and "Non" passes its negation, so the button that matches
            // item.yes is the right one.
            BigButton("👂 Oui, je l'entends", color = Pal.good, enabled = enabled) { answer(item.yes) }
            BigButton("🙉 Non", color = Pal.bad, enabled = enabled) { answer(!item.yes) }
        }
    }
}
