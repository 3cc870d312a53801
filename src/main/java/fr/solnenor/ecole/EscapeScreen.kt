/*
 * Runs one escape-game screen. EscapeScreen holds all the state of a run in remembered values and
 * hands it to EscapeScreenContent. EscapeIntro, EscapeWon, EscapeRiddle and EscapeDoor draw the
 * parts of a run and report back only through their callbacks. The clock counts from started while
 * a run is on and freezes once won is set. The riddle and door panels keep their typed input in
 * state keyed on the thing or room shown, so showing another one starts from a blank field.
 */
package fr.solnenor.ecole

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay

/** Escape game : l'état d'une run, hissé ici et lu par [EscapeScreenContent]. */
@Composable
fun EscapeScreen(kid: Kid, back: () -> Unit) {
    val store = LocalStore.current
    // Taken from wall-clock time once, at first composition. remember keeps it the same across
    // recompositions of this screen.
    val seed = remember { System.currentTimeMillis() }
    // A snapshot state map, so writing an entry recomposes whatever reads it.
    val solved = remember { mutableStateMapOf<Int, Boolean>() }
    // Null means no run has started yet; running below depends on it.
    val game = remember { mutableStateOf<List<Escape.Room>?>(null) }
    val runs = remember { mutableIntStateOf(0) }
    val roomIndex = remember { mutableIntStateOf(0) }
    val pos = remember { mutableStateOf(Escape.START) }
    val open = remember { mutableStateOf<Int?>(null) }
    val door = remember { mutableStateOf(false) }
    val won = remember { mutableStateOf<Int?>(null) }
    // Start time of the run in milliseconds, read by the clock loop. If it were left at 0 when a
    // run starts, the clock would count from the epoch.
    val started = remember { mutableLongStateOf(0L) }
    val seconds = remember { mutableIntStateOf(0) }
    // Le chrono tourne pendant la run, et s'arrête à la victoire.
    val running = game.value != null && won.value == null
    // Keyed on running. When running becomes true, a coroutine starts ticking. When it becomes
    // false, the coroutine is cancelled and a new one starts with running false, so the loop never
    // enters and seconds keeps its last value.
    LaunchedEffect(running) {
        while (running) {
            // Elapsed time is recomputed from the wall clock instead of being incremented, so a
            // late tick does not add drift. For example, started 10 000 and now 75 500 give 65 500
            // / 1000 = 65.
            seconds.intValue = ((System.currentTimeMillis() - started.longValue) / 1000).toInt()
            delay(1000)
        }
    }
    val s = seconds.intValue
    // Minutes are not wrapped into hours. For example, 65 gives "1:05" and 3 725 gives "62:05".
    val clock = "%d:%02d".format(s / 60, s % 60)
    // The timer shows in the top bar only while running. After a win, the frozen clock string is
    // still passed down for the win screen.
    Screen("Escape game", kid, back, actions = {
        if (running) Text("⏱ $clock", fontSize = 18.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(end = 16.dp))
    }) { pad ->
        EscapeScreenContent(kid, store, kid.young, seed, clock, solved, game, runs, roomIndex, pos, open, door, won, started, seconds)(pad)
    }
}

/** L'accueil : le petit mot, les manoirs déjà quittés, le départ. */
@Composable
internal fun EscapeIntro(kid: Kid, winsTotal: Int, onStart: () -> Unit) {
    Text("🏚️", fontSize = 64.sp)
    Text("Le vieux manoir", fontSize = 28.sp, fontWeight = FontWeight.ExtraBold)
    Text(Escape.intro(kid), fontSize = 18.sp, textAlign = TextAlign.Center, modifier = Modifier.widthIn(max = 640.dp))
    if (winsTotal > 0) Text("Manoirs quittés : $winsTotal 🗝️", fontSize = 16.sp)
    BigButton("Entrer dans le manoir", Modifier.widthIn(min = 280.dp)) { onStart() }
}

/** Sorti ! Le temps, les étoiles gagnées (0 si déjà gagnées aujourd'hui). */
@Composable
internal fun EscapeWon(kid: Kid, clock: String, stars: Int, onDone: () -> Unit) {
    Text("🎉", fontSize = 64.sp)
    // A feminine ending is added to the verb when kid.young is true.
    Text("Tu t'es échappé${if (kid.young) "e" else ""} du manoir en $clock !", fontSize = 24.sp,
        fontWeight = FontWeight.ExtraBold, textAlign = TextAlign.Center)
    if (stars > 0) {
        StarRow(stars, Escape.STARS, 36)
        Text("+$stars ⭐", fontSize = 20.sp, fontWeight = FontWeight.Bold)
    } else Text("Les étoiles du manoir sont déjà gagnées aujourd'hui.", fontSize = 16.sp)
    BigButton("Rejouer", Modifier.widthIn(min = 240.dp)) { onDone() }
}

/** L'énigme d'un objet : après une erreur, l'indice ; après deux, l'explication. */
@Composable
internal fun EscapeRiddle(kid: Kid, thing: Escape.Thing, onClose: () -> Unit, onSolved: () -> Unit) {
    // All three values are keyed on thing, so opening another object resets the answer, the miss
    // count and the solved flag.
    var answer by remember(thing) { mutableStateOf("") }
    var misses by remember(thing) { mutableIntStateOf(0) }
    var right by remember(thing) { mutableStateOf(false) }
    Text("${thing.emoji} ${thing.name}", fontSize = 26.sp, fontWeight = FontWeight.ExtraBold)
    SoftCard(Modifier.widthIn(max = 720.dp).fillMaxWidth()) {
        Column(Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(thing.riddle.text, fontSize = 20.sp, modifier = Modifier.weight(1f))
                ConsigneButton(kid, thing.riddle.text)
            }
            // The hint appears after the first wrong answer and the explanation after the second.
            // Both disappear once the answer is right.
            if (misses >= 1 && !right) Text("💡 ${thing.riddle.hint}", fontSize = 17.sp)
            if (misses >= 2 && !right) Text("🔎 ${thing.riddle.why}", fontSize = 17.sp)
        }
    }
    if (right) {
        Text("${cheer()} Le chiffre secret ${Escape.DOTS[thing.color]} est ${thing.digit}.", fontSize = 22.sp,
            fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
        BigButton("Continuer", Modifier.widthIn(min = 240.dp)) { onSolved() }
    } else {
        // Only digits are kept, five at most, so toIntOrNull never sees a sign and cannot overflow
        // an Int. For example, typing "12a3" leaves "123".
        OutlinedTextField(answer, { answer = it.filter(Char::isDigit).take(5) }, label = { Text("Ta réponse") },
            singleLine = true, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number))
        if (misses > 0) Text(soft(), fontSize = 16.sp)
        BigButton("Valider", Modifier.widthIn(min = 240.dp), enabled = answer.isNotEmpty()) {
            // A wrong answer clears the field and counts a miss. The button is disabled while the
            // field is empty.
            if (answer.toIntOrNull() == thing.riddle.answer) right = true else { misses++; answer = "" }
        }
        TextButton(onClick = onClose) { Text("Retour dans la salle") }
    }
}

/** La porte : le code à 3 chiffres, rangés dans l'ordre des couleurs de la salle. */
@Composable
internal fun EscapeDoor(room: Escape.Room, onClose: () -> Unit, onPassed: () -> Unit) {
    // Keyed on room, so another room's door starts empty.
    var code by remember(room) { mutableStateOf("") }
    var wrong by remember(room) { mutableStateOf(false) }
    Text("🚪 ${room.title}", fontSize = 26.sp, fontWeight = FontWeight.ExtraBold)
    Text("La porte s'ouvre avec un code à 3 chiffres : le chiffre de chaque couleur, dans cet ordre.",
        fontSize = 18.sp, textAlign = TextAlign.Center, modifier = Modifier.widthIn(max = 640.dp))
    // The colour dots appear in room.order; the typed digits must follow that same order.
    Text(room.order.joinToString("  ") { Escape.DOTS[it] }, fontSize = 36.sp)
    // Any edit hides the "stays closed" message.
    OutlinedTextField(code, { code = it.filter(Char::isDigit).take(3); wrong = false }, label = { Text("Code") },
        singleLine = true, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number))
    if (wrong) Text("La porte reste fermée… Vérifie l'ordre des couleurs.", fontSize = 16.sp)
    BigButton("Ouvrir", Modifier.widthIn(min = 240.dp), enabled = code.length == 3) {
        // This is a string comparison, so leading zeros count: "042" matches only a code of "042".
        // The button is enabled only with exactly three digits.
        if (code == room.code) onPassed() else { wrong = true; code = "" }
    }
    TextButton(onClick = onClose) { Text("Retour dans la salle") }
}
