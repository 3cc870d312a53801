/*
 * Shows a child's world: the brick count, how many bricks the next step still needs, a picture of
 * one reached step and a way to rename the world. Bricks come from the Store, World.stage turns
 * them into the number of reached steps, and that number decides which step chips can be opened.
 * Reading store.version makes the screen recompose after any Store change, such as a finished
 * lesson or a new name.
 */
package fr.solnenor.ecole

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Mon monde : le camp de l'enfant, son palier, ses briques, et comment en gagner. */
@OptIn(androidx.compose.foundation.layout.ExperimentalLayoutApi::class)
@Composable
fun WorldScreen(kid: Kid, back: () -> Unit) {
    val store = LocalStore.current
    val ctx = LocalContext.current
    store.version.intValue  // relu à chaque changement du Store
    val bricks = World.bricks(store, kid)
    val stage = World.stage(bricks)
    val labels = World.labels(kid)
    // shown is the step on display; it resets to the newest reached step whenever stage changes,
    // and a chip tap overrides it until then.
    var shown by remember(stage) { mutableIntStateOf(stage) }
    var naming by remember { mutableStateOf(false) }
    var name by remember { mutableStateOf("") }
    Screen(World.name(store, kid), kid, back) { pad ->
        Column(
            Modifier.padding(pad).fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 20.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text("$bricks 🧱", fontSize = 30.sp, fontWeight = FontWeight.Black, color = kidColor(kid))
            // Steps are numbered from 1, so labels[stage] names the next step: with 3 bricks the
            // test expects "Encore 3 briques pour l'étape 2 : un atelier." labels is read only
            // while bricks are missing.
            val missing = World.missing(bricks)
            Text(
                if (missing > 0) "Encore $missing briques pour l'étape ${stage + 1} : ${labels[stage].replaceFirstChar { it.lowercase() }}."
                else "Ton ${World.place(kid)} est terminé, bravo !",
                fontSize = 18.sp, color = Pal.ink,
            )
            // WorldScreenItem returns a content lambda that is called with shown and draws that
            // step.
            Column(Modifier.widthIn(max = 900.dp)) { WorldScreenItem(kid, ctx, labels)(shown) }
            // Les étapes déjà atteintes se revoient ; les autres restent fermées.
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                for (i in 1..World.STEPS.size) {
                    // Steps past stage are disabled and marked 🔒, so only reached steps can be
                    // viewed.
                    FilterChip(i == shown, { shown = i }, { Text(if (i <= stage) "$i" else "$i 🔒") }, enabled = i <= stage)
                }
            }
            // The editor starts from the current name, which the pencil button copies in when it
            // opens the editor.
            if (naming) Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                // Typed text is cut to 24 characters.
                OutlinedTextField(name, { name = it.take(24) }, label = { Text("Nom de ton ${World.place(kid)}") }, singleLine = true)
                // OK is enabled only for a name that is not blank; it saves the name through the
                // Store and closes the editor.
                BigButton("OK", enabled = name.isNotBlank()) { store.setWorldName(kid, name); naming = false }
            } else TextButton(onClick = { name = World.name(store, kid); naming = true }) { Text("✏️ Changer le nom") }
            SoftCard(Modifier.widthIn(max = 900.dp).fillMaxWidth()) { WorldScreenSummary(kid)() }
        }
    }
}
