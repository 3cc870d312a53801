/*
 * Confirm button that carries out whatever request is pending in ask. It reads ask and clears it
 * first, then either unlocks the cinema or starts today's session through store. Each refusal puts
 * a message with the missing star count into refused, and only a successful start calls started.
 */
package fr.solnenor.ecole

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag

@Composable
internal fun CineGateButton(
    store: Store,
    kid: Kid,
    unlockPrice: Int,
    cost: Int,
    started: () -> Unit,
    ask: MutableState<String>,
    refused: MutableState<String>,
) {
    // Because ask is cleared before acting, a request is used once even when it is refused. Every
    // value other than "unlock" goes to the session start.
    TextButton(onClick = { val mode = ask.value; ask.value = ""; when (mode) {
            "unlock" -> if (store.cineUnlock(kid)) Fx.party(true)
                else refused.value = "Il te manque ${store.cineMissing(kid, unlockPrice)} ★ pour débloquer le cinéma."
            else -> when (store.cineStart(kid)) {
                // This count uses cost, the daily price, not unlockPrice.
                Store.CineStart.NO_STARS -> refused.value =
                    "Il te manque ${store.cineMissing(kid, cost)} ★ pour aujourd'hui."
                Store.CineStart.DAY_CAP -> refused.value = "C'est fini pour aujourd'hui, on reprend demain"
                Store.CineStart.LOCKED -> refused.value = "Débloque d'abord le cinéma."
                else -> started()
            }
        } }, modifier = Modifier.testTag("cine-confirm")) {
        Text("OK")
    }
}
