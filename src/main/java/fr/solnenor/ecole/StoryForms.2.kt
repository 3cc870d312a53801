package fr.solnenor.ecole

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Carte « Ce que tu as fait » : liste les exercices faits et affiche le bouton consigne avec ce bilan.
@Composable
fun DidCard(kid: Kid, types: List<String>) {
    // getValue throws if a type has no entry in StoryForms.NAME. An empty list gives "Ce que tu as
    // fait : .".
    val consigne = "Ce que tu as fait : " + types.joinToString(", ") {
        StoryForms.NAME.getValue(it)
    } + "."
    Row(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(20.dp)).background(Pal.rule).padding(16.dp).testTag("did-card"),
        horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically
    ) {
        // Weight 1f gives the column all width left after the button, so the button stays at the
        // row's end.
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            Text("Ce que tu as fait", color = Pal.ruleLine, fontSize = 20.sp, fontWeight = FontWeight.ExtraBold)
            // Names are capitalised only in this list; the consigne keeps them as stored
            // mid-sentence.
            types.forEach { n ->
                Text("• " + StoryForms.NAME.getValue(n).replaceFirstChar { c -> c.uppercase() }, modifier = Modifier.padding(top = 4.dp), fontSize = 18.sp)
            }
        }
        ConsigneButton(kid, consigne, types)
    }
}
