package fr.solnenor.ecole

import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import kotlinx.coroutines.delay

@Composable
fun CineScreen(kid: Kid, back: () -> Unit) {
    val store = LocalStore.current
    // Read so the screen recomposes when the store changes.
    store.version.intValue
    val context = LocalContext.current
    // Read so the screen recomposes when the cinema data changes.
    Cine.changes.intValue
    LaunchedEffect(Unit) { Cine.refresh(context, store) }
    var tick by remember { mutableIntStateOf(0) }
    var pending by remember { mutableIntStateOf(0) }
    var playing by remember { mutableStateOf<CineVideo?>(null) }
    var tab by remember { mutableIntStateOf(0) }
    val total = store.cineLeftMs(kid)
    // Subtracts the seconds counted but not yet committed, so the timer keeps moving between
    // flushes. Example: total 90_000 with pending 3 gives 87_000.
    val leftMs = (total - pending * 1000L).coerceAtLeast(0)
    val left = leftMs > 0
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // The timer loop outlives recompositions, so it must call the latest back lambda, not the one
    // it first captured.
    val leave by rememberUpdatedState(back)
    // Commits the seconds watched so far to the store.
    val flush = {
        store.cineAddWatch(kid, pending)
        pending = 0
    }
    // Keyed on left: no loop runs while time is already used up, and the loop restarts when time
    // becomes available again.
    LaunchedEffect(left) {
        if (!left) return@LaunchedEffect
        delay(1_000)
        while (true) {
            // Only seconds spent while the screen is resumed count against the allowance.
            if (lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) pending += 1
            tick += 1
            // Reads the store again on each pass instead of using total, so it sees the latest
            // stored value.
            val spent = store.cineLeftMs(kid) - pending * 1000L <= 0L
            // Commits every 5 seconds, and at once when time runs out, so the store reaches zero
            // before leaving.
            if (pending >= 5 || spent) flush()
            if (spent) {
                playing = null
                tab = 0
                // A failing toast must not stop leave() below.
                runCatching { Toast.makeText(context, "C'est fini pour aujourd'hui, on reprend demain", Toast.LENGTH_LONG).show() }
                leave()
                return@LaunchedEffect
            }
            delay(1_000)
        }
    }
    DisposableEffect(Unit) {
        // Commits pending seconds when the app goes to the background.
        val observer = LifecycleEventObserver { _, event -> if (event == Lifecycle.Event.ON_STOP) flush() }
        lifecycle.addObserver(observer)
        onDispose { flush(); lifecycle.removeObserver(observer) }
    }
    // Active only while a video plays, so back closes the player instead of leaving the screen.
    BackHandler(enabled = playing != null) { playing = null }
    Screen("Cinéma", kid, onBack = {
        if (playing != null) playing = null else { tab = 0; back() }
    }, actions = {
        if (left) Box(
            Modifier.padding(end = 8.dp).clip(RoundedCornerShape(50))
                .background(if (leftMs < 60_000) Pal.bad else Pal.ink)
                .padding(horizontal = 14.dp, vertical = 8.dp).testTag("cine-timer"),
            contentAlignment = Alignment.TopStart,
        ) { Text("⏱ ${Cine.clock(leftMs)}", color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Black) }
        else StarCount(store.freeStars(kid), Modifier.padding(end = 8.dp))
    }) { pad ->
        Box(Modifier.padding(pad).padding(horizontal = 20.dp).fillMaxSize(), Alignment.TopStart) {
            val shown = playing
            when {
                !left -> CineGate(kid) { tick += 1 }
                shown != null -> CinePlayer(kid, shown) { playing = null }
                else -> Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                    CineTabs(tab) { tab = it }
                    if (tab == 1) CineYoutubeTab { tab = 0 } else CineBrowser(kid) { playing = it }
                }
            }
        }
    }
}
