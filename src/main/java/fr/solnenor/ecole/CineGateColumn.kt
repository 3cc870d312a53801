/*
 * Panel for today's cinema offer: it shows the minutes and the day price, a warning when stars are
 * short, and the open button. Pressing the button spends nothing. When stars are short it writes a
 * refusal into refused. Otherwise it clears refused and sets ask to "session", which
 * CineGateButton then treats as a session start.
 */
package fr.solnenor.ecole

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun CineGateColumn(
    min: Int,
    cost: Int,
    store: Store,
    kid: Kid,
    n: Int,
    refused: MutableState<String>,
    ask: MutableState<String>,
) {
    Column(Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Text("🎟️ $min minutes de cinéma aujourd'hui", color = Pal.ink, fontSize = 22.sp, fontWeight = FontWeight.Black)
        Text(
            "$cost ★ pour la journée, payées une seule fois. Le temps se partage entre le catalogue et YouTube, et il continue là où tu t'es arrêté si tu reviens.",
            color = Pal.soft, fontSize = 17.sp, modifier = Modifier.testTag("cine-session-price"),
        )
        // missing is computed once per composition, so the warning and the click handler act on
        // the same value.
        val missing = store.cineMissing(kid, cost)
        if (missing > 0) {
            Text(
                "Il te manque $missing ★.",
                color = Pal.bad, fontSize = 17.sp, fontWeight = FontWeight.ExtraBold,
                modifier = Modifier.testTag("cine-missing-session"),
            )
        }
        // Enabled only when n is above zero.
        BigButton("Ouvrir pour aujourd'hui · $cost ★", Modifier.testTag("cine-start"), enabled = n > 0) {
            // For example, with missing at 3 only the refusal text is set and ask stays unchanged.
            if (missing > 0) refused.value = "Il te manque $missing ★ pour aujourd'hui. Rien n'a été dépensé."
            else { refused.value = ""; ask.value = "session" }
        }
    }
}
