/*
 * Lists the experiments from Content and shows one of them. ExperimentsScreen draws a card per
 * experiment that opens Dest.ExperimentView, with a done pill taken from the store.
 * ExperimentScreen shows the material, steps and question. While no note exists for that id, it
 * offers a field to record one. Once a note is stored, it shows the saved notes and the
 * explanation in place of the field. Both screens read store.version so that store changes
 * recompose them.
 */
package fr.solnenor.ecole

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Les expériences du petit savant : une carte chacune, cochée une fois faite. */
@Composable
fun ExperimentsScreen(kid: Kid, go: (Dest) -> Unit, back: () -> Unit) {
    val store = LocalStore.current
    // The value is unused. Reading it subscribes this screen to store changes, so the done pill
    // can refresh.
    store.version.intValue
    val exps = Content.get(LocalContext.current).experiments
    Screen("Expériences", kid, back) { pad ->
        LazyColumn(
            Modifier.padding(pad).fillMaxSize().padding(horizontal = 20.dp).testTag("experiments"),
            contentPadding = PaddingValues(bottom = 28.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // With an empty list this single text item is shown, and itemsIndexed adds nothing
            // after it.
            if (exps.isEmpty()) item { Text("Pas encore d'expérience.", color = Pal.soft, fontSize = 18.sp) }
            // Items are keyed by id. LazyColumn throws on duplicate keys, so experiment ids must
            // be unique.
            itemsIndexed(exps, key = { _, e -> e.id }) { i, e ->
                SoftCard(Modifier.fillMaxWidth(), tint = Pal.experiments, index = i,
                    onClick = { go(Dest.ExperimentView(kid, e.id)) }) {
                    Row(Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
                        EmojiBadge(e.emoji, 52, Pal.experiments.copy(alpha = .12f))
                        Spacer(Modifier.width(14.dp))
                        Column(Modifier.weight(1f)) {
                            Text(e.title, color = Pal.ink, fontSize = 19.sp, fontWeight = FontWeight.ExtraBold)
                            // The subtitle joins only the parts present. Duration "10 min" with
                            // adult true gives "⏱ 10 min · Avec un adulte". A blank duration with
                            // adult false gives an empty line.
                            Text(listOfNotNull(e.duration.ifBlank { null }?.let { "⏱ $it" },
                                "Avec un adulte".takeIf { e.adult }).joinToString(" · "),
                                color = Pal.soft, fontSize = 15.sp)
                        }
                        if (store.experimentDone(kid, e.id)) Pill("✅ Faite", Pal.good)
                    }
                }
            }
        }
    }
}

/** Une expérience : le matériel, les étapes, la question ; l'enfant note ce qu'il a vu, puis
 *  l'explication se découvre. Ses notes vont au carnet (voir l'espace parent). */
@Composable
fun ExperimentScreen(kid: Kid, id: String, back: () -> Unit) {
    val store = LocalStore.current
    store.version.intValue
    // Null when no experiment in the content has this id. That case is handled inside the column
    // below.
    val e = Content.get(LocalContext.current).experiments.firstOrNull { it.id == id }
    Screen(e?.title ?: "Expérience", kid, back) { pad ->
        Column(
            Modifier.padding(pad).fillMaxSize().padding(horizontal = 20.dp).verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // return@Column ends the column content early, so nothing below is drawn for a missing
            // experiment.
            if (e == null) { Text("Cette expérience n'existe plus.", fontSize = 20.sp); return@Column }
            var note by remember { mutableStateOf("") }
            // Every stored note for this id is kept, so if several exist, all of them are shown.
            val notes = store.experiments(kid).filter { it.id == id }
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(e.emoji, fontSize = 56.sp)
                Spacer(Modifier.width(12.dp))
                Column {
                    Text(e.title, color = Pal.ink, fontSize = 26.sp, fontWeight = FontWeight.Black)
                    if (e.duration.isNotBlank()) Text("⏱ ${e.duration}", color = Pal.soft, fontSize = 16.sp)
                }
            }
            if (e.adult) Pill("👨‍👩‍👧 Avec un adulte", Pal.experiments)
            if (e.safety.isNotBlank()) InfoBox("warning", "Attention", e.safety)
            InfoBox("example", "Le matériel", e.materials.joinToString("\n") { "• $it" })
            // Steps are numbered from 1: ["a", "b"] gives "1. a\n2. b".
            InfoBox("rule", "Les étapes", e.steps.mapIndexed { n, s -> "${n + 1}. $s" }.joinToString("\n"))
            InfoBox("tip", "Ta question", e.question)
            for (n in notes) Text("📝 « ${n.note} »", color = Pal.ink, fontSize = 17.sp)
            // The form is chosen by whether a note is stored for this id. Once notes is no longer
            // empty, the explanation takes the form's place.
            if (notes.isEmpty()) {
                OutlinedTextField(note, { note = it }, Modifier.fillMaxWidth().testTag("exp-note"),
                    minLines = 2, textStyle = TextStyle(fontSize = 18.sp),
                    label = { Text("Ce que j'ai vu, ce que je pense") })
                BigButton("J'ai fini l'expérience ✓", Modifier.fillMaxWidth(), Pal.experiments,
                    enabled = note.isNotBlank()) {
                    // The note is trimmed before it is stored. The button is disabled for blank
                    // text, so a stored note is never empty.
                    store.addExperiment(kid, e.id, note.trim())
                    Fx.party(true)
                }
            } else {
                InfoBox("rule", "Pourquoi ?", e.explain)
            }
            // Extra space at the end so the last box can scroll clear of the bottom edge.
            Spacer(Modifier.height(28.dp))
        }
    }
}
