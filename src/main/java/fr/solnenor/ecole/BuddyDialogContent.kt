/*
 * Shows a child's companion mascot in a dialog, with its equipped hat, name, stage, a phrase and
 * its progress toward the next stage, plus a way to rename it. BuddyDialog reads the store and
 * context, computes the stars earned and the stage, and passes them to BuddyDialogContent. A
 * single boolean state, shared by both, switches between the mascot Dialog and a naming
 * AlertDialog. Reading store.version during composition makes the dialog recompose whenever that
 * value changes.
 */
package fr.solnenor.ecole

import android.content.Context
import android.graphics.Bitmap
import androidx.compose.foundation.background
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.TextButton
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.window.Dialog
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Contenu du BuddyDialog (mascotte, hat, étapes, 2 actions).
private class BuddyDialogContent(
    private val store: Store,
    private val kid: Kid,
    private val st: Int,
    private val phrase: String,
    private val earned: Int,
    private val img: Bitmap?,
    private val ctx: Context,
    private val close: () -> Unit,
    private val namingState: MutableState<Boolean>,
) : @Composable () -> Unit {
    /**
     * The caller builds an instance and invokes it at once, so the content always draws with the
     * values BuddyDialog just computed.
     */
    @Composable
    override fun invoke() {
        Column(
            Modifier
                .widthIn(max = 460.dp).clip(RoundedCornerShape(28.dp))
                .background(Color.White).padding(24.dp).testTag("buddy-dialog"),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Mascotte avec le chapeau équipé.
            Box(Modifier.size(200.dp)) {
                // With no bitmap, the box stays 200 dp and only the hat, if any, is drawn.
                if (img != null) Image(
                    img.asImageBitmap(), null, Modifier.fillMaxSize(),
                )
                // The hat overlays the top-end corner of the mascot, and nothing is drawn when the
                // hat slot is empty.
                Shop.equipped(store, ctx, kid, Slot.HAT)?.let {
                    HatMark(it, 76f, Modifier.align(Alignment.TopEnd))
                }
            }
            Text(Buddy.name(store, kid), fontSize = 30.sp, fontWeight = FontWeight.Black,
                color = Pal.ink)
            Text(
                "${Buddy.stageName(kid, st)} · ton ${Buddy.kind(kid)}",
                fontSize = 16.sp, color = Pal.soft, fontWeight = FontWeight.SemiBold,
            )
            Spacer(Modifier.height(10.dp))
            Text("« $phrase »", fontSize = 19.sp, fontWeight = FontWeight.Bold,
                color = kidColor(kid), textAlign = TextAlign.Center)
            Spacer(Modifier.height(12.dp))
            // Progression vers le prochain étage.
            val miss = Buddy.missing(earned)
            // A missing count of zero or less means the last stage is reached, so the bar is
            // replaced by the final-form message.
            if (miss > 0) {
                // This needs st to be at least 1 and st to be a valid index in STEPS. For example,
                // with lo 10, hi 30 and earned 20, the bar shows (20 − 10) / (30 − 10) = 0.5.
                val lo = Buddy.STEPS[st - 1]; val hi = Buddy.STEPS[st]
                LinearProgressIndicator(
                    progress = { (earned - lo).toFloat() / (hi - lo) },
                    modifier = Modifier.fillMaxWidth().height(12.dp).clip(RoundedCornerShape(50)),
                    color = kidColor(kid), trackColor = Color(0xFFEDEFF6),
                )
                // At stage 1 the next step is the hatching. Otherwise the next stage's name comes
                // from stageName with st + 1.
                Text(
                    if (st == 1) "Encore $miss étoiles pour l'éclosion"
                    else "Encore $miss étoiles avant « ${Buddy.stageName(kid, st + 1)} »",
                    fontSize = 15.sp, color = Pal.soft,
                    modifier = Modifier.padding(top = 6.dp),
                )
            } else Text(
                if (kid.young) "Elle a atteint sa plus belle forme !"
                else "Il a atteint sa plus belle forme !",
                fontSize = 15.sp, fontWeight = FontWeight.Bold, color = Pal.good,
            )
            Spacer(Modifier.height(16.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                // Setting the shared state makes BuddyDialog drop this dialog and show the name
                // editor instead.
                OutlinedButton(
                    onClick = { namingState.value = true },
                    modifier = Modifier.testTag("buddy-rename"),
                ) { Text("Renommer", fontSize = 16.sp, fontWeight = FontWeight.Bold) }
                Button(
                    onClick = close,
                ) { Text("Super !", fontSize = 18.sp, fontWeight = FontWeight.Bold) }
            }
        }
    }
}

/** Le compagnon en grand ; « Renommer » demande son nouveau nom. */
@Composable
internal fun BuddyDialog(kid: Kid, close: () -> Unit) {
    val store = LocalStore.current
    val ctx = LocalContext.current
    // The value is unused and is read only to subscribe this composable to store changes.
    store.version.intValue
    val earned = store.earnedAll(kid)
    val st = Buddy.stage(earned)
    // Without keys, the phrase is picked once and kept while BuddyDialog stays composed, including
    // across a rename. Reopening the dialog picks a new one.
    val phrase = remember { Buddy.phrases(store, kid).random() }
    val naming = remember { mutableStateOf(false) }
    if (!naming.value) Dialog(onDismissRequest = close) {
        // The image is fetched again on every recomposition, using the current stage.
        BuddyDialogContent(store, kid, st, phrase, earned, Buddy.image(ctx, kid, st), ctx, close, naming)()
    } else {
        // This state lives only in the else branch, so each time renaming opens, the field starts
        // from the current saved name.
        val name = remember { mutableStateOf(Buddy.name(store, kid)) }
        AlertDialog(
            onDismissRequest = { naming.value = false },
            title = { Text("Son nouveau nom") },
            text = { OutlinedTextField(name.value, { name.value = it }, singleLine = true, modifier = Modifier.testTag("buddy-name")) },
            confirmButton = {
                TextButton(onClick = { store.setBuddyName(kid, name.value); naming.value = false },
                    enabled = name.value.isNotBlank()) { Text("Enregistrer") }
            },
            dismissButton = { TextButton(onClick = { naming.value = false }) { Text("Annuler") } },
        )
    }
}
