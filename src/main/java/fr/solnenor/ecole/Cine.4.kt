package fr.solnenor.ecole

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

private fun readPending(state: MutableIntState): Int = state.intValue

private fun readWatchSeconds(state: MutableIntState): Int = state.intValue

private fun readPhase(state: MutableIntState): Int = state.intValue

private fun selectedVideo(state: MutableState<CineVideo?>): CineVideo? = state.value

private fun setPending(state: MutableIntState, n: Int) { state.intValue = n }

private fun setPhase(state: MutableIntState, n: Int) { state.intValue = n }

private fun setSelectedVideo(state: MutableState<CineVideo?>, v: CineVideo?) { state.value = v }

/** Add the pending watch time for [kid] and reset the counter. */
private fun addPendingWatch(store: Store, kid: Kid, pending: MutableIntState) {
    // Zero or negative pending time never reaches the store.
    if (readPending(pending) > 0) {
        store.cineAddWatch(kid, readPending(pending))
        // Resetting to 0 makes a repeat call add nothing, so flushing on both pause and dispose
        // never counts the same seconds twice.
        setPending(pending, 0)
    }
}

/** Call [onPause] when [lifecycle] reaches ON_PAUSE, and once more when the effect is disposed. */
private fun DisposableEffectScope.observePause(lifecycle: Lifecycle, onPause: () -> Unit): DisposableEffectResult {
    val observer = LifecycleEventObserver { _, e ->
        if (e == Lifecycle.Event.ON_PAUSE) onPause()
    }
    lifecycle.addObserver(observer)
    return onDispose {
        lifecycle.removeObserver(observer)
        // onPause also runs on dispose, so it can run twice in a row (pause, then dispose) and
        // must tolerate that.
        onPause()
    }
}

/** One step back: exit the player, or return to the list, or leave the cinema. */
private fun handleBack(videoState: MutableState<CineVideo?>, phaseState: MutableIntState, onBack: () -> Unit) {
    // Order matters: an open player closes first, then phase 1 drops to 0. Only phase 0 with no
    // video leaves through onBack.
    when {
        selectedVideo(videoState) != null -> setSelectedVideo(videoState, null)
        readPhase(phaseState) == 1 -> setPhase(phaseState, 0)
        else -> onBack()
    }
}

/** The two tabs of the cinema: the catalogue and the YouTube search. */
@Composable
internal fun CineTabs(selected: Int, onSelect: (Int) -> Unit) {
    Row(
        Modifier.fillMaxWidth().padding(bottom = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // List position is the tab index passed to onSelect and compared with selected: 0 is the
        // catalogue, 1 the search.
        listOf(
            "🎬 Le catalogue" to "cine-tab-cat",
            "🔎 Chercher sur YouTube" to "cine-tab-yt",
        ).forEachIndexed { i, (label, tag) ->
            val on = selected == i
            // clip precedes background so the fill takes the 50% pill shape. Padding after bouncy
            // keeps the padded area clickable.
            Box(
                Modifier.clip(RoundedCornerShape(50))
                    .background(if (on) Pal.ink else Color(0x14000000))
                    .bouncy(onClick = { onSelect(i) })
                    .padding(horizontal = 18.dp, vertical = 10.dp)
                    .testTag(tag),
            ) {
                Text(label, color = if (on) Color.White else Pal.ink, fontSize = 17.sp, fontWeight = FontWeight.ExtraBold)
            }
        }
    }
}
