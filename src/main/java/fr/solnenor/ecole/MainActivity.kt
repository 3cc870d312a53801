package fr.solnenor.ecole

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import kotlinx.coroutines.delay

/** Activité principale : l'interface est en Compose. */
class MainActivity : ComponentActivity() {
    // On retient le Store pour rattraper un changement de jour quand l'app REVIENT au premier plan.
    private var shown: Store? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        CrashLog.install(this)
        AutoUpdate.schedule(this)
        // Kept so onResume can check for a new day on this same Store.
        val store = Store(applicationContext).also { shown = it }
        Sfx.init(applicationContext, store.sounds())
        // Mode confiné à l'app : épinglage au lancement à froid seulement.
        if (savedInstanceState == null && store.keepInApp()) window.decorView.post { Kiosk.pin(this) }
        setContent {
            CompositionLocalProvider(LocalStore provides store) { App() }
            // Vérifie le changement de jour chaque minute.
            LaunchedEffect(store) {
                // Runs until the composition leaves, so a day change is caught at most about a
                // minute late.
                while (true) { delay(60_000); store.checkNewDay() }
            }
        }
    }

    override fun onStart() { super.onStart(); Sync.later(this) }

    override fun onResume() {
        super.onResume()
        AutoUpdate.inFront = true
        // Bumping this counter on each resume notifies anything that reads it.
        Kiosk.changes.intValue++
        shown?.checkNewDay()
        if (Export.repin) {
            // Cleared before pinning, so each request is handled once.
            Export.repin = false
            // N'épingler que SI le mode « confiné » est encore actif.
            if (Store(applicationContext).keepInApp()) {
                window.decorView.post { Kiosk.pin(this) }
            }
        }
    }
    override fun onPause() { super.onPause(); AutoUpdate.inFront = false }

    override fun onStop() {
        super.onStop()
        // Unlike onStart, the sync waits a minute after leaving.
        Sync.later(this, 60_000)
        // En changement de configuration (rotation/clavier) l'activité se recrée → on ne planifie rien.
        if (!isChangingConfigurations) AutoUpdate.soon(this)
    }
}
