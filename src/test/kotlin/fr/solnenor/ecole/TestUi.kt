package fr.solnenor.ecole

import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode

/** Les textes à l'écran, dans l'ordre de l'arbre. */
fun ComposeTestRule.texts(): List<String> {
    fun SemanticsNode.all(): List<SemanticsNode> = listOf(this) + children.flatMap { it.all() }
    return onRoot(useUnmergedTree = true).fetchSemanticsNode().all().flatMap { n ->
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
