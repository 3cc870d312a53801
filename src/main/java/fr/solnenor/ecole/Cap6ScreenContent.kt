/*
 * Shows the Cap6 screen body as a scrolling column: the Cap6 result when the store has one for
 * this kid, then a full-width back button. The store is read on every recomposition, so the result
 * appears or disappears as the store's data changes.
 */
package fr.solnenor.ecole

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** Contenu de l'écran Cap6 : résultat éventuel puis bouton retour. */
internal class Cap6ScreenContent(
    private val store: Store,
    private val kid: Kid,
    private val back: () -> Unit,
    private val go: (Dest) -> Unit,
) {
    /**
     * The operator lets callers invoke an instance like a composable function, passing the
     * scaffold's inner padding.
     */
    @Composable
    operator fun invoke(pad: PaddingValues) {
        // Modifier order matters: the scaffold padding is applied first, then the 20dp side
        // margins, and scrolling comes last so that it covers the whole content.
        Column(
            modifier = Modifier
                .padding(pad)
                .fillMaxSize()
                .padding(horizontal = 20.dp)
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.Start
        ) {
            // Lu pour recomposer quand les données du store changent.
            val dataVersion = store.version.intValue
            // When cap6 returns null, no result block is drawn and only the back button shows.
            val c6 = store.cap6(kid)
            if (c6 != null) Cap6Result(kid, c6, go)

            // Always rendered, so the screen stays exitable whether or not a result exists.
            BigButton("Retour", modifier = Modifier.fillMaxWidth(), onClick = back)
        }
    }
}
