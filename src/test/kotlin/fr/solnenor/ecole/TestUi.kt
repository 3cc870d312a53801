package fr.solnenor.ecole

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

/** Les textes à l'écran (la page, puis ses dialogues), dans l'ordre de l'arbre. */
fun ComposeTestRule.texts(): List<String> {
    fun SemanticsNode.all(): List<SemanticsNode> = listOf(this) + children.flatMap { it.all() }
    return onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes().flatMap { it.all() }.flatMap { n ->
        n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text }
    }
}

/** Touche le texte (ou la description d'une icône) [t] comme un doigt, en faisant d'abord défiler la
 *  liste qui le contient. */
fun ComposeTestRule.tap(t: String) {
    waitForIdle()
    val m = hasText(t) or hasContentDescription(t)
    if (onAllNodes(m).fetchSemanticsNodes().isEmpty())
        for (i in onAllNodes(hasScrollToNodeAction()).fetchSemanticsNodes().indices)
            runCatching { onAllNodes(hasScrollToNodeAction())[i].performScrollToNode(m) }
    onAllNodes(m).onFirst().performClick()
    waitForIdle()
}

/** Fait défiler chaque conteneur (pas seulement les listes paresseuses) jusqu'au nœud voulu. */
fun ComposeTestRule.scrollTo(m: SemanticsMatcher) {
    waitForIdle()
    for (i in onAllNodes(hasScrollAction()).fetchSemanticsNodes().indices)
        runCatching { onAllNodes(hasScrollAction())[i].performScrollToNode(m) }
}

/** Touche le nœud marqué [tag], après l'avoir fait venir à l'écran. */
fun ComposeTestRule.click(tag: String) {
    scrollTo(hasTestTag(tag))
    onNodeWithTag(tag).performClick()
    waitForIdle()
}

/** Tape [text] touche par touche dans le champ marqué [tag]. */
fun ComposeTestRule.type(tag: String, text: String) {
    scrollTo(hasTestTag(tag))
    for (c in text) { onNodeWithTag(tag).performTextInput(c.toString()); waitForIdle() }
}

/** Touche la carte des îles au point (tx, ty), en cases, là où la vue le dessine. */
fun ComposeTestRule.tapIsleAt(tx: Float, ty: Float) {
    onNodeWithTag("isles-map").performTouchInput {
        val g = IsleView.game!!; val t = IsleView.tilePx
        val c = IsleView.camera(g.x, g.focusY(), g.map.w, g.map.h, t, width, height)
        click(Offset(tx * t - c.x, ty * t - c.y))
    }
    waitForIdle()
}

/** L'hôte en ligne (en Wi-Fi si [wifi]) : l'app se synchronise et télécharge. */
fun online(wifi: Boolean = false) {
    val cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)!!
    shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, ShadowNetworkCapabilities.newInstance().also {
        if (wifi) shadowOf(it).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    })
}

/** Attend le travail fait hors du fil principal (réseau), en faisant tourner la boucle principale. */
fun wait(what: String, ok: () -> Boolean) {
    val end = System.nanoTime() + 20_000_000_000L
    while (!ok()) {
        if (System.nanoTime() > end) throw AssertionError("waited for $what")
        Thread.sleep(50)
        shadowOf(Looper.getMainLooper()).idle()
    }
}

/** Le Store que MainActivity garde pour le changement de jour. */
val MainActivity.store: Store
    get() = MainActivity::class.java.getDeclaredField("shown").let { it.isAccessible = true; it.get(this) as Store }
