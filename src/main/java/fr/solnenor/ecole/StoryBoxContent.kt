/*
 * Renders the story screen's content inside a Box: an optional night sky behind a column holding
 * the top bar, a waiting notice, a progress bar and the scrolling story list. The reader's flags
 * (waiting, silent, playing, recorded, index, progress) decide which parts appear, the button
 * label and how paragraphs fade. The scroll position lives in the caller's listState. The class
 * writes back only through back, retryDelegate and quizDelegate. Because invoke extends BoxScope,
 * it can only be called from inside a Box's content lambda.
 */
package fr.solnenor.ecole

import android.content.Context
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Contenu de l'écran d'histoire : ciel de nuit éventuel, barre du haut
// (retour + lecture), avis d'attente, progression de la voix enregistrée
// et liste défilante (en-tête, paragraphes, pied avec le quiz).
internal class StoryBoxContent(
    private val night: Boolean,
    private val reader: Reader,
    private val story: Story,
    private val fg: Color,
    private val accent: Color,
    private val listState: LazyListState,
    private val kid: Kid,
    private val store: Store,
    private val context: Context,
    private val back: () -> Unit,
    private val retryDelegate: MutableIntState,
    private val quizDelegate: MutableState<Boolean>,
) {
    /**
     * Every value is read from constructor fields, so a change to reader's observable state
     * recomposes only the branches that depend on it.
     */
    @Composable
    operator fun BoxScope.invoke() {
        // Ciel de nuit derrière les histoires du soir.
        if (night) NightSky()

        // The sky is drawn before this column, so the column sits on top of it, and
        // safeDrawingPadding keeps the bar clear of system bars and cutouts.
        Column(
            Modifier
                .fillMaxSize()
                .safeDrawingPadding(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // Barre : retour à gauche, bouton de lecture à droite.
            Row(
                Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 10.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The reader is paused first and then back() runs, so this button never leaves the
                // screen without calling pause.
                Box(
                    Modifier
                        .size(48.dp)
                        .clip(CircleShape)
                        .background(
                            if (night) Color.White.copy(alpha = 0.14f) else Color.White
                        )
                        .bouncy(onClick = { reader.pause(); back() }),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        "←",
                        color = if (night) fg else accent,
                        fontSize = 24.sp,
                        fontWeight = FontWeight.Black,
                    )
                }
                // The weighted spacer takes all free width, pushing the play button to the right
                // edge.
                Spacer(Modifier.weight(1f))
                // The play button is hidden while the text is still waiting or the reader is
                // silent, so no play control appears in those states.
                if (!reader.waiting && !reader.silent) {
                    BigButton(
                        text = when {
                            // Playing is checked first, so a night story that is playing shows
                            // Pause rather than the evening label.
                            reader.playing -> "⏸  Pause"
                            night -> "🔊  Écouter l'histoire"
                            else -> "🔊  Lis-la-moi"
                        },
                        color = accent,
                        onClick = { if (reader.playing) reader.pause() else reader.play() },
                    )
                }
            }

            // Texte pas encore prêt : avis avec un bouton pour réessayer.
            if (reader.waiting) {
                // Each retry tap raises the shared counter by one. This class only writes it, so
                // the retry itself happens wherever that state is read.
                StoryFetchNotice(
                    story = story,
                    faded = night,
                    textColor = fg,
                    accent = accent,
                    retry = { retryDelegate.intValue += 1 },
                )
            }

            // Progression discrète (voix enregistrée seulement).
            if (reader.recorded) {
                // The track is the accent at 18% opacity, so the unplayed part reads as a faint
                // version of the filled part.
                val trackColor = accent.copy(alpha = 0.18f)
                LinearProgressIndicator(
                    progress = { reader.progress },
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 40.dp)
                        .height(6.dp)
                        .clip(RoundedCornerShape(50)),
                    color = accent,
                    trackColor = trackColor,
                )
            }

            // Le conte s'affiche paragraphe après paragraphe.
            val paragraphs = story.paragraphs
            // weight(1f) gives the list whatever height the bar, notice and progress bar leave.
            // Its 40 dp horizontal padding matches the progress bar's, so the two align.
            LazyColumn(
                Modifier.fillMaxWidth().weight(1f).testTag("story-text"),
                state = listState,
                contentPadding = PaddingValues(horizontal = 40.dp, vertical = 16.dp),
                verticalArrangement = Arrangement.spacedBy(14.dp),
            ) {
                // The header is its own item, so list positions run one ahead of paragraph
                // indices.
                item { StoryHeaderItem(story, night, accent, fg) }
                // The alpha compares reader.current with the paragraph index, not the list position.
                // While playing at index 2, paragraph 2 stays at 1 and every other paragraph eases
                // to 0.45. When playback stops, all paragraphs return to 1.
                itemsIndexed(paragraphs) { index, paragraph ->
                    // Le paragraphe en cours de lecture reste net, les autres s'estompent.
                    val alpha by animateFloatAsState(
                        if (!reader.playing || reader.current == index) 1f else 0.45f,
                        label = "paragraph-alpha",
                    )
                    // The fade is applied by copying fg with the animated alpha, so only the text
                    // colour dims, not the whole item.
                    StoryText(
                        text = paragraph,
                        story = story,
                        kid = kid,
                        night = night,
                        color = fg.copy(alpha = alpha),
                        modifier = Modifier.fillMaxWidth(),
                    )
                }
                // Pied de l'histoire, avec l'entrée du quiz.
                item {
                // quizState is set to true by the footer, and nothing in this class sets it back to
                // false. back is the same lambda the top bar uses.
                StoryFooterItem(
                    night = night,
                    fg = fg,
                    story = story,
                    reader = reader,
                    store = store,
                    kid = kid,
                    context = context,
                    back = back,
                    quizState = quizDelegate,
                )
                }
            }

        }
    }
}

/** Un paragraphe de l'histoire, en gros caractères pour les petits lecteurs, suivi de son illustration s'il en a une. */
@Composable
fun StoryText(text: String, story: Story, kid: Kid, night: Boolean, color: Color, modifier: Modifier = Modifier) {
    Column(modifier) {
        Text(text, color = color, fontSize = if (kid.young) 26.sp else 23.sp, lineHeight = if (kid.young) 40.sp else 36.sp)
        val i = story.paragraphs.indexOf(text)
        if (i in story.pics) rememberStoryImage(story.id, "$i")?.let {
            Image(it, null, Modifier.padding(vertical = 6.dp).fillMaxWidth().aspectRatio(1.5f)
                .clip(RoundedCornerShape(22.dp)).alpha(if (night) 0.85f else 1f), contentScale = ContentScale.Crop)
        }
    }
}
