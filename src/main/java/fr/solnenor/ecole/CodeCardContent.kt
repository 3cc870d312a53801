/*
 * Draws the inside of one code-level card as a centred column: the level number and its stars when
 * the level is open, or a lock symbol when it is not, with openness decided by the caller.
 */
package fr.solnenor.ecole

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal class CodeCardContent(private val open: Boolean, private val n: Int, private val store: Store, private val kid: Kid) {
    @Composable
    fun ColumnScope.Content() {
        Column(
            modifier = Modifier.fillMaxSize().padding(8.dp),
            verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // A locked card shows only the lock symbol, in the same white, large, bold style as a
            // number.
            Text(if (open) "$n" else "🔒", color = Color.White, fontSize = 32.sp, fontWeight = FontWeight.ExtraBold)
            // Stars are read from the store only for open levels.
            if (open) StarRow(store.codeStars(kid, n), size = 18)
        }
    }
}
