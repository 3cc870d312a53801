/*
 * Shows a kid's writings in reverse list order. Each one gets a bold line with its date and
 * prompt, and then its text in a rounded, light panel. The date pattern comes from the caller's
 * SimpleDateFormat.
 */
package fr.solnenor.ecole

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import java.text.SimpleDateFormat
import java.util.Date

internal class ParentWritingsSection(
    private val s: Store, private val kid: Kid, private val fmt: SimpleDateFormat
) : @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(scope: ColumnScope) {
        val writings = s.writings(kid)
        if (writings.isEmpty()) Text("Aucune rédaction pour l'instant.", color = Pal.soft)
        for (w in writings.reversed()) {
            // Date reads w.time as milliseconds since the epoch.
            Text(fmt.format(Date(w.time)) + " · " + w.prompt, fontSize = 15.sp, fontWeight = FontWeight.Bold)
            Text(
                w.text, fontSize = 17.sp,
                modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp))
                    .background(Color(0xFFF7F8FC)).padding(10.dp)
            )
        }
    }
}
