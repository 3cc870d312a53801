/*
 * Draws a lesson's scrollable text: the intro, an optional vocabulary card, the Bright word card
 * and then the info boxes. Both word cards build their rows with WordCard and WordRow. Each row's
 * speaker button plays a recording or asks a LangSpeaker, and rememberLangSpeaker ties that
 * speaker to the composition.
 */
package fr.solnenor.ecole

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun LessonText(lesson: Lesson, modifier: Modifier) {
    Column(
        modifier.verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // A blank intro is skipped instead of leaving an empty text line.
        if (lesson.intro.isNotBlank()) Text(lesson.intro, color = Pal.soft, fontSize = 16.sp)
        lesson.vocab?.let { VocabList(it) }
        if (lesson.words.isNotEmpty()) BrightWordList(lesson.words)
        lesson.blocks.forEach { block ->
            InfoBox(block.type, block.title, block.text)
        }
        // Adds room at the bottom, on top of the 12 dp spacing, so the last box is not flush with
        // the end of the scroll.
        Spacer(Modifier.height(24.dp))
    }
}

/** Le vocabulaire d'une leçon de langue ([vocab] = « en:couleurs ») : chaque mot et sa traduction,
 *  à écouter. Un texte qui n'est pas un thème connu s'affiche tel quel. */
@Composable
fun VocabList(vocab: String) {
    // Keyed on vocab, so the pairs are looked up again only when the theme string changes.
    val pairs = remember(vocab) { Vocab.pairs(vocab) }
    // Falls back to a tip box that shows the raw string, and returns before any speaker is
    // created.
    if (pairs.isEmpty()) { InfoBox("tip", "Vocabulaire", vocab); return }
    val speaker = rememberLangSpeaker()
    // Keeps the part before the colon, so « en:couleurs » gives « en »; with no colon the whole
    // string is kept.
    val lang = vocab.substringBefore(":")
    WordCard("📖  Vocabulaire en ${Vocab.LANGS[lang]}", "vocab-list") {
        // Each pair is French first, but the row shows the foreign word first; the speaker gets
        // the language and the word joined by a bar.
        for ((fr, word) in pairs) WordRow(word, fr) { speaker.speak("$lang|$word") }
    }
}

/** Les mots d'un cours de la piste Bright : l'enregistrement maison s'il existe, sinon la voix. */
@Composable
fun BrightWordList(words: List<BrightWord>) {
    val ctx = LocalContext.current
    // Remembered without a key and built on the application context, so one player lasts while
    // this list stays composed.
    val audio = remember { BrightAudio(ctx.applicationContext) }
    // Keyed on the player; ReleaseBrightAudio supplies the effect's disposal result.
    DisposableEffect(audio) { ReleaseBrightAudio(audio) }
    val speaker = rememberLangSpeaker()
    WordCard("🇬🇧  Les mots", "bright-words") {
        for (w in words) WordRow(w.en, w.fr) {
            // The row displays w.en, but both the recording lookup and the English voice fallback
            // use w.gb.
            if (audio.has(w.gb)) audio.play(w.gb) else speaker.speak("en|${w.gb}")
        }
    }
}

@Composable
private fun rememberLangSpeaker(): LangSpeaker {
    val ctx = LocalContext.current
    val speaker = remember { LangSpeaker(ctx.applicationContext) }
    // Pairs each remembered speaker with ReleaseLangSpeaker as its disposal result.
    DisposableEffect(speaker) { ReleaseLangSpeaker(speaker) }
    return speaker
}

@Composable
private fun WordCard(title: String, tag: String, rows: @Composable () -> Unit) {
    Column(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(18.dp)).background(Pal.tip)
            .padding(14.dp).testTag(tag),
    ) {
        Text(title, color = Pal.tipLine, fontSize = 17.sp, fontWeight = FontWeight.ExtraBold)
        rows()
    }
}

@Composable
private fun WordRow(word: String, fr: String, say: () -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // Word and translation each have weight 1, so they split evenly the width left after the
        // button.
        Text(word, Modifier.weight(1f), color = Pal.ink, fontSize = 18.sp, fontWeight = FontWeight.Bold)
        Text(fr, Modifier.weight(1f), color = Pal.soft, fontSize = 17.sp)
        TextButton(onClick = say) { Text("🔊") }
    }
}
