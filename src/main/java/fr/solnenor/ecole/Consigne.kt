package fr.solnenor.ecole

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight

/**
 * Bouton « écouter la consigne » : relit la consigne à la demande et déclenche
 * aussi la lecture automatique de la consigne à l'arrivée sur l'écran (si l'option
 * est active pour l'enfant, via [AutoReadConsigne]).
 *
 * La lecture est coupée quand le bouton quitte la composition.
 *
 * `key` permet de changer la pièce/question et de relancer la lecture (le texte
 * de la consigne relance aussi la lecture quand il change).
 */
@Composable
fun ConsigneButton(kid: Kid, text: String, key: Any? = null, modifier: Modifier = Modifier) {
    val (speak, hush) = rememberReader()
    // Keyed on Unit so it runs once and calls hush only when the button leaves composition.
    DisposableEffect(Unit) { onDispose { hush() } }
    AutoReadConsigne(kid, text, speak, key)
    TextButton(
        onClick = { speak(text) },
        modifier = modifier.testTag("consigne-listen"),
    ) { Text("🔊 Écouter la consigne", fontWeight = FontWeight.Bold) }
}

/**
 * Variante SANS bouton : elle ne joue que la lecture AUTOMATIQUE de la consigne à
 * l'arrivée (si l'option de lecture auto est active pour l'enfant). À utiliser
 * quand un bouton de lecture serait un DOUBLON de celui déjà affiché ailleurs.
 */
@Composable
fun AutoReadConsigne(kid: Kid, text: String?, speak: (String) -> Unit, key: Any? = null, store: Store = LocalStore.current) {
    // Reading the version state makes this recompose whenever the store changes, so autoRead is
    // re-evaluated; the value itself is discarded.
    val autoRead = store.version.intValue.let { store.autoRead(kid) }
    // Restarts when text, key or autoRead changes, so turning the option on also triggers a
    // reading. Null or blank text is never spoken.
    LaunchedEffect(text, key, autoRead) { if (autoRead && !text.isNullOrBlank()) speak(text) }
}
