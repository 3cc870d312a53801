/*
 * Lists a kid's experiment notes for a parent in reverse list order, one quoted note per line
 * after the experiment's title.
 */
package fr.solnenor.ecole

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

private class ParentExperimentsSection(
    private val s: Store, private val kid: Kid, private val c: Content
) : @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(scope: ColumnScope) {
        val exps = s.experiments(kid)
        if (exps.isEmpty()) Text("Aucune expérience pour l'instant.", color = Pal.soft)
        for (n in exps.reversed()) {
            // Falls back to the raw id when Content has no experiment with that id.
            val title = c.experiments.firstOrNull { it.id == n.id }?.title ?: n.id
            Text("$title : « ${n.note} »")
        }
    }
}
