package fr.solnenor.ecole

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.Composable
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.OutlinedButton
import androidx.compose.ui.Alignment
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun Cap6Screen(kid: Kid, go: (Dest) -> Unit, back: () -> Unit) {
    val store = LocalStore.current
    val content = Content.get(LocalContext.current)
    var started by remember { mutableStateOf(false) }
    if (!started) {
        store.version.intValue          // relire le bilan à chaque passage
        val prior = store.cap6(kid)
        Screen("Cap sur la 6e", kid, back) { pad ->
            Column(
                Modifier.padding(pad).fillMaxSize().padding(horizontal = 20.dp).verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                Text("🚀", fontSize = 56.sp)
                Text("Es-tu prêt pour la 6e ?", fontSize = 28.sp, fontWeight = FontWeight.Black)
                Text(
                    "${Cap6.topics(content).size} notions du CM2 sur lesquelles s'appuie la " +
                        "6e, deux questions chacune. Les notions à revoir passent dans tes révisions.",
                    color = Pal.soft, fontSize = 18.sp,
                )
                // A previous result shows only once a bilan is stored; the button label follows
                // the same test.
                prior?.let { Cap6Result(kid, it, go) }
                BigButton(if (prior == null) "Je fais le bilan" else "Refaire le bilan",
                    Modifier.fillMaxWidth()) { started = true }
                Spacer(Modifier.height(30.dp))
            }
        }
        // Stops here so the question runner is never composed before the child starts the bilan.
        return
    }
    // Remembered so the verdict in onDone reads the flags against the same list of questions that
    // was asked.
    val items = remember { Cap6.session(content) }
    // Saves strong and weak notions, queues every weak one for review right away, and celebrates
    // only when no notion is weak.
    QuestionRunner(kid, "Cap sur la 6e", items,
        back = { started = false },
        onDone = { flags ->
            val (strong, weak) = Cap6.verdict(items, flags)
            store.setCap6(kid, strong, weak)
            weak.forEach { store.reviewNow(kid, it) }
            if (weak.isEmpty()) Fx.party(true)
        }) { _ ->
        // Reads the saved bilan back from the store; nothing shows if none is stored.
        Screen("Bilan terminé", kid, back) { pad -> Cap6ScreenContent(store, kid, back, go)(pad) }
    }
}

/**
 * Le bilan du cap : [bilan] donne les leçons sûres puis celles à revoir (ids de leçons) ; chaque
 * notion à revoir ouvre sa leçon.
 */
@Composable
fun Cap6Result(kid: Kid, bilan: Pair<List<String>, List<String>>, go: (Dest) -> Unit) {
    val content = Content.get(LocalContext.current)
    val (strong, weak) = bilan
    fun title(id: String) = content.lesson(id)?.title ?: id
    Column(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(20.dp)).background(androidx.compose.ui.graphics.Color.White)
            .padding(16.dp).testTag("cap6-result"),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Text("${strong.size} notions sûres sur ${strong.size + weak.size}", fontSize = 22.sp, fontWeight = FontWeight.ExtraBold)
        strong.forEach { Text("✓ ${title(it)}", color = Pal.good, fontSize = 18.sp, fontWeight = FontWeight.Bold) }
        if (weak.isNotEmpty()) {
            Text("À revoir avant la 6e :", Modifier.padding(top = 8.dp), color = Pal.bad, fontSize = 18.sp, fontWeight = FontWeight.ExtraBold)
            weak.forEach { id ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("• ${title(id)}", Modifier.weight(1f), fontSize = 18.sp)
                    OutlinedButton({ go(Dest.LessonView(kid, id)) }) { ExtrasReplayLessonButton() }
                }
            }
        }
    }
}
