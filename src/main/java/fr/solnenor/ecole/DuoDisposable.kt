package fr.solnenor.ecole

import android.content.Context
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import java.util.concurrent.atomic.AtomicBoolean

/** Le « leave » d'une partie de blocs à deux, qui dit si la course est finie. */
internal fun sendLeave(ctx: Context, kid: Kid, duoId: String?, finished: MutableState<Int?>) =
    Room.call(ctx, kid, "leave") {
        put("id", duoId); put("reason", if (Room.timeUp) "time" else "left"); put("fin", finished.value != null)
    }

class DuoDisposable(
    private val duoId: String?, private val leftSent: AtomicBoolean,
    private val ctx: Context, private val kid: Kid,
    private val finished: MutableState<Int?>,
) : DisposableEffectResult {
    override fun dispose() {
        // Left the screen during a duo: stop playing and send "leave" once, on its own thread.
        if (duoId != null) {
            RoomHub.playing = null
            // This is read now, not on the thread, so the post reports the state at the moment the
            // screen is left.
            val fin = finished.value != null
            // leftSent is shared with the poll loop, so whichever side gets there first sends the
            // only "leave".
            if (leftSent.compareAndSet(false, true))
                Thread {
                    Room.call(ctx, kid, "leave") {
                        put("id", duoId); put("reason", if (Room.timeUp) "time" else "left"); put("fin", fin)
                    }
                }.start()
        }
    }
}
