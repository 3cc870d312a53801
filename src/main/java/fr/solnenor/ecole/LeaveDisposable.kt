package fr.solnenor.ecole

import android.content.Context
import androidx.compose.runtime.DisposableEffectResult
import java.util.concurrent.atomic.AtomicBoolean

/* À la sortie de l'écran d'une partie en duo : on n'est plus en train
   de jouer et on prévient le serveur qu'on quitte. */
private class LeaveDisposable(
    private val duo: String?,
    private val leftSent: AtomicBoolean,
    private val ctx: Context,
    private val kid: Kid,
) : DisposableEffectResult {
    override fun dispose() {
        /* Un seul envoi par sortie : le leftSent partagé évite le double envoi. */
        if (duo != null) {
            // Only duo sessions touch the room; solo play leaves RoomHub untouched.
            RoomHub.playing = null
            if (leftSent.compareAndSet(false, true)) {
                // dispose cannot suspend, so the leave request runs on its own thread.
                Thread { leaveRoom(ctx, kid, duo) }.start()
            }
        }
    }
}
