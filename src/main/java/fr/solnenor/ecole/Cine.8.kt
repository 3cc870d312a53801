/*
 * Renders one row for tuning a star price, showing the value and its default, and reports every
 * change through onChange without holding state itself, so the caller must pass the new value back
 * in.
 */
package fr.solnenor.ecole

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Ligne de réglage d'un prix en étoiles : « − » / « + » d'un pas (jamais sous 0),
 *  et retour à la valeur par défaut (signalé par -1). */
@Composable
private fun PriceRow(
    label: String,
    value: Int,
    step: Int,
    defaultLabel: String,
    tag: String,
    onChange: (Int) -> Unit,
) {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        Column(modifier = Modifier.weight(1f)) {
            // The tag marks the value text, and the three buttons reuse it with -minus, -plus and
            // -reset suffixes.
            Text("$label : $value \u2605", modifier = Modifier.testTag(tag), fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
            Text("Par d\u00e9faut, $defaultLabel", color = Pal.soft, fontSize = 13.sp)
        }
        // Clamped at zero: with value 3 and step 5 the callback gets 0, not -2.
        OutlinedButton(onClick = { onChange((value - step).coerceAtLeast(0)) }, modifier = Modifier.testTag("$tag-minus")) {
            Text("\u2212")
        }
        // No upper bound is applied here.
        OutlinedButton(onClick = { onChange(value + step) }, modifier = Modifier.testTag("$tag-plus")) {
            Text("+")
        }
        // Sends -1 rather than a price, and the caller maps it to the default.
        TextButton(onClick = { onChange(-1) }, modifier = Modifier.testTag("$tag-reset")) {
            Text("D\u00e9faut")
        }
    }
}
