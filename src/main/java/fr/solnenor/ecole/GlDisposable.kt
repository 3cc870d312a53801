package fr.solnenor.ecole

import android.opengl.GLSurfaceView
import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

class GlDisposable(
    private val lifecycle: Lifecycle, private val observer: LifecycleEventObserver,
    private val view: GLSurfaceView?, private val hush: () -> Unit, private val game: BlocsGame,
) : DisposableEffectResult {
    override fun dispose() {
        // Stop observing, pause GL rendering and silence the audio; forget the game if it is
        // still the last one drawn.
        lifecycle.removeObserver(observer); view?.onPause(); hush()
        // The game is compared by identity, so a game drawn since is kept. It is cleared only when
        // GL drawing is on.
        if (Blocs.drawGl && Blocs.lastGame === game) Blocs.lastGame = null
    }
}
