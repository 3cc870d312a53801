package fr.solnenor.ecole

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isFocused
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performTextReplacement
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowMediaPlayer
import java.io.File

/**
 * Le lancement du programme (README) : MainActivity sous Robolectric, les textes de -Dtaps
 * (séparés par « | », textes ou descriptions d'icônes) touchés dans l'ordre, puis les lignes du fichier -Dinput (un terminal,
 * un tube nommé) jusqu'à sa fin ; « =48 » tape 48 dans le champ qui a le focus, sinon le premier. L'écran est imprimé après
 * chaque entrée, puis une capture PNG du dernier écran dans -Dpng (target/start.png par défaut).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
class Start {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun run() {
        // L'hôte : une tablette en ligne, et un lecteur qui prend chaque fichier pour 15 s de son (il ne décode rien).
        online()
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(15_000, 0) }
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Les textes, puis ce que contiennent les champs de saisie.
        fun screen() = compose.texts() + compose.onAllNodes(hasSetTextAction()).fetchSemanticsNodes()
            .mapNotNull { it.config.getOrNull(SemanticsProperties.EditableText)?.text?.let { t -> "[$t]" } }
        println("== écran : ${screen()}")
        fun entry(t: String) {
            if (t.startsWith("=")) {
                val focused = compose.onAllNodes(hasSetTextAction() and isFocused())
                (if (focused.fetchSemanticsNodes().isEmpty()) compose.onAllNodes(hasSetTextAction()) else focused)
                    .onFirst().performTextReplacement(t.drop(1))
                compose.waitForIdle()
            } else compose.tap(t)
            println("== après « $t » : ${screen()}")
        }
        System.getProperty("taps", "").split("|").filter { it.isNotBlank() }.forEach(::entry)
        System.getProperty("input")?.let { f -> File(f).useLines { ls -> ls.map { it.trim() }.filter { it.isNotEmpty() }.forEach(::entry) } }
        // Les entrées animées finissent avant la capture.
        compose.mainClock.advanceTimeBy(2_000)
        compose.waitForIdle()
        val v = activity.window.decorView
        val bmp = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bmp)
        v.draw(canvas)
        // Les dialogues ouverts, centrés par-dessus la page.
        val wm = Class.forName("android.view.WindowManagerGlobal").let { it.getMethod("getInstance").invoke(null) }
        @Suppress("UNCHECKED_CAST")
        for (d in wm.javaClass.getDeclaredField("mViews").apply { isAccessible = true }.get(wm) as List<View>) if (d !== v) {
            canvas.save(); canvas.translate((v.width - d.width) / 2f, (v.height - d.height) / 2f); d.draw(canvas); canvas.restore()
        }
        val out = File(System.getProperty("png", "target/start.png"))
        out.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("== capture : ${out.absolutePath}")
    }
}
