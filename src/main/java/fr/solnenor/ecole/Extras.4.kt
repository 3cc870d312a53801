package fr.solnenor.ecole

import android.os.SystemClock
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay

/**
 * Match des tables : 60 secondes pour répondre à un maximum de multiplications,
 * chaque bonne réponse compte comme un but.
 */
@Composable
fun TablesScreen(kid: Kid, back: () -> Unit) {
    val store = LocalStore.current
    // Lu pour recomposer l'écran quand le store change.
    store.version.intValue
    val ctx = LocalContext.current
    // The chosen tables are remembered across phases, so a replay keeps the last selection.
    val tables = remember { mutableStateListOf(2, 3, 4, 5, 6, 7, 8, 9) }
    // 0 is the setup screen, 1 is the match in progress, and any other value shows the result.
    var phase by remember { mutableIntStateOf(0) }
    var goals by remember { mutableIntStateOf(0) }
    var misses by remember { mutableIntStateOf(0) }
    // Match length in milliseconds. The same 60000 is repeated in the reset, the countdown and the
    // progress bar.
    var left by remember { mutableLongStateOf(60000L) }
    // The question is drawn again at kick-off, so changes to the chosen tables take effect there.
    var q by remember { mutableStateOf(Tables.next(tables)) }
    var value by remember { mutableStateOf("") }
    var flash by remember { mutableStateOf<String?>(null) }
    var newRecord by remember { mutableStateOf(false) }

    // The timer exists only while phase is 1, so leaving that phase cancels it, and each new match
    // starts a fresh timer.
    if (phase == 1) {
        LaunchedEffect(Unit) {
            // Le temps restant se calcule depuis le départ réel, pas en cumulant les délais.
            val start = SystemClock.uptimeMillis()
            while (left > 0L) {
                delay(100L)
                // Elapsed time comes from the monotonic uptime clock. For example, 250 ms elapsed
                // leaves 59750. The floor at 0 lets the loop end.
                left = (60000L - (SystemClock.uptimeMillis() - start)).coerceAtLeast(0L)
            }
            // Compare before saving the record, or the new score would be checked against itself.
            newRecord = goals > store.tablesRecord(kid)
            store.setTablesRecord(kid, goals)
            // Integer division gives one star per 5 goals, so 23 goals earns 4 stars and 4 goals
            // earns none.
            store.addStars(kid, "tables", goals / 5)
            store.earn(kid, goals / 5)
            Mission.mark(ctx, store, kid, "coach")
            if (newRecord) Fx.party(true)
            phase = 2
        }
    }

    Screen("Match des tables", kid, back) { pad ->
        Column(
            Modifier
                .padding(pad)
                .fillMaxSize()
                .padding(horizontal = 20.dp)
                .verticalScroll(rememberScrollState()),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            when (phase) {
                0 -> {
                    Text("\u26bd", fontSize = 64.sp)
                    Text(
                        "60 secondes pour marquer un maximum de buts",
                        fontSize = 24.sp,
                        fontWeight = FontWeight.ExtraBold,
                        textAlign = TextAlign.Center,
                    )
                    Text(
                        "Chaque bonne r\u00e9ponse est un but. Ton record : ${store.tablesRecord(kid)} buts.",
                        color = Pal.soft,
                        fontSize = 18.sp,
                        textAlign = TextAlign.Center,
                    )
                    Spacer(Modifier.height(16.dp))
                    Text("Les tables du match", fontSize = 18.sp, fontWeight = FontWeight.Bold)
                    Row(
                        Modifier.horizontalScroll(rememberScrollState()),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        // Tables 2 to 10 are offered, but 10 is not chosen by default.
                        for (n in 2..10) {
                            Chip("\u00d7 $n", tables.contains(n), kidColor(kid)) {
                                // Au moins une table reste toujours choisie.
                                if (tables.contains(n)) {
                                    if (tables.size > 1) tables.remove(n)
                                } else {
                                    tables.add(n)
                                }
                            }
                        }
                    }
                    Spacer(Modifier.height(20.dp))
                    BigButton("Coup d'envoi !", Modifier.fillMaxWidth(0.6f), Pal.code) {
                        goals = 0
                        misses = 0
                        // This reset must happen before phase becomes 1. Otherwise a timer started
                        // after a finished match would see left at 0 and end at once.
                        left = 60000L
                        q = Tables.next(tables)
                        value = ""
                        flash = null
                        phase = 1
                    }
                }
                1 -> {
                    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                        Text(
                            "\u26bd $goals",
                            Modifier.weight(1f),
                            color = Pal.good,
                            fontSize = 30.sp,
                            fontWeight = FontWeight.Black,
                        )
                        Text(
                            "\u23f1 ${(left + 999) / 1000} s",
                            color = if (left < 10000L) Pal.bad else Pal.ink,
                            fontSize = 30.sp,
                            fontWeight = FontWeight.Black,
                        )
                    }
                    LinearProgressIndicator(
                        progress = { left / 60000f },
                        modifier = Modifier.fillMaxWidth().height(10.dp).clip(RoundedCornerShape(50)),
                        color = Pal.code,
                    )
                    Spacer(Modifier.height(16.dp))
                    Text(
                        "${q.first} \u00d7 ${q.second} = ${value.ifEmpty { "?" }}",
                        Modifier.testTag("tables-q"),
                        fontSize = 48.sp,
                        fontWeight = FontWeight.Black,
                    )
                    // A blank placeholder keeps this line's height, so the layout does not jump
                    // when feedback appears.
                    Text(
                        flash ?: " ",
                        color = if (flash?.startsWith("\u26bd") == true) Pal.good else Pal.bad,
                        fontSize = 22.sp,
                        fontWeight = FontWeight.ExtraBold,
                    )
                    Spacer(Modifier.height(8.dp))
                    NumPad(value, false, { value = it }, Modifier.fillMaxWidth(0.6f))
                    Spacer(Modifier.height(10.dp))
                    BigButton("\u26bd Tirer", Modifier.fillMaxWidth(0.6f), Pal.code, value.isNotEmpty()) {
                        // A value that does not parse as a number counts as a miss. An empty value
                        // never gets here because the button is disabled.
                        val ok = value.toIntOrNull() == q.first * q.second
                        // Every shot is recorded under "tab", whether it scores or not.
                        store.record(kid, "tab", ok)
                        if (ok) {
                            goals += 1
                            flash = "\u26bd BUT !"
                            Sfx.good()
                        } else {
                            misses += 1
                            flash = "Arr\u00eat\u00e9 ! ${q.first} \u00d7 ${q.second} = ${q.first * q.second}"
                            Sfx.bad()
                        }
                        // The previous question is passed along with the chosen tables.
                        q = Tables.next(tables, q)
                        value = ""
                    }
                }
                else -> {
                    // A new record is only set when the score strictly beats the previous record,
                    // so tying it shows no trophy.
                    Text(if (newRecord) "\ud83c\udfc6" else "\u26bd", fontSize = 64.sp)
                    Text("$goals buts !", fontSize = 34.sp, fontWeight = FontWeight.Black)
                    Text(
                        if (newRecord) "Nouveau record !" else "Ton record : ${store.tablesRecord(kid)} buts",
                        color = if (newRecord) Pal.good else Pal.soft,
                        fontSize = 22.sp,
                        fontWeight = FontWeight.Bold,
                    )
                    if (misses > 0) {
                        Text(
                            "$misses tirs arr\u00eat\u00e9s : les tables rat\u00e9es reviendront dans l'entra\u00eenement.",
                            color = Pal.soft,
                            fontSize = 17.sp,
                            textAlign = TextAlign.Center,
                        )
                    }
                    Spacer(Modifier.height(20.dp))
                    Row(horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                        // Replay returns to setup instead of restarting directly. The counters are
                        // reset by the kick-off button.
                        OutlinedButton(
                            { phase = 0 },
                            Modifier.heightIn(min = 56.dp),
                            shape = RoundedCornerShape(18.dp),
                        ) {
                            Text("Rejouer")
                        }
                        BigButton("Retour") { back() }
                    }
                }
            }
            Spacer(Modifier.height(40.dp))
        }
    }
}
