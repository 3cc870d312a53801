package fr.solnenor.ecole

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * Le lancement du programme (README) : MainActivity sous Robolectric, les textes de -Dtaps
 * (séparés par « | », textes ou descriptions d'icônes) touchés dans l'ordre, l'écran imprimé après chacun, puis une capture PNG
 * du dernier écran dans -Dpng (target/start.png par défaut).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
class Start {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun run() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        println("== écran : ${compose.texts()}")
        for (t in System.getProperty("taps", "").split("|").filter { it.isNotBlank() }) {
            compose.tap(t)
            println("== après « $t » : ${compose.texts()}")
        }
        // Les entrées animées finissent avant la capture.
        compose.mainClock.advanceTimeBy(2_000)
        compose.waitForIdle()
        val v = activity.window.decorView
        val bmp = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888)
        v.draw(Canvas(bmp))
        val out = File(System.getProperty("png", "target/start.png"))
        out.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("== capture : ${out.absolutePath}")
    }
}
