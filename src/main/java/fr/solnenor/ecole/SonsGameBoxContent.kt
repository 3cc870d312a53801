/*
 * Draws the sound game's picture grid inside a BoxWithConstraints, with order giving the display
 * sequence of indices into item.words, laid out two per row as square cards sized from the
 * available space. Tapping a card writes its index into the caller's selected state and speaks
 * that word through the player, and the card whose index matches selected gets a border in the
 * kid's colour. Indices present in crossed are drawn greyed out under a red cross. Both selected
 * and crossed are snapshot state owned by the caller, so changes to either recompose the cards
 * here.
 */
package fr.solnenor.ecole

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal class SonsGameBoxContent(
    private val order: List<Int>,
    private val item: Sons.Item,
    private val crossed: SnapshotStateList<Int>,
    private val kid: Kid,
    private val selected: MutableIntState,
    private val player: SonsPlayer
) : @Composable (BoxWithConstraintsScope) -> Unit {
    @Composable
    override fun invoke(boxScope: BoxWithConstraintsScope) {
        val box = boxScope
        // Carré le plus grand possible : au plus 2 images côte à côte
        val side = (minOf(box.maxWidth, box.maxHeight) / 2) - 18.dp

        // Worked example: in an 800×600 dp box, side is 600 / 2 − 18 = 282 dp, so two cards plus
        // the 16 dp gap take 580 dp of width.
        Column(
            verticalArrangement = Arrangement.spacedBy(16.dp),
            horizontalAlignment = Alignment.Start
        ) {
            // An odd count leaves a last row with one card, which sits at the left because of
            // Alignment.Start.
            order.chunked(2).forEach { pair ->
                Row(
                    horizontalArrangement = Arrangement.spacedBy(16.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    pair.forEach { img ->
                        val word = item.words[img]
                        // Reading the snapshot list during composition makes the card redraw when
                        // an index is added to or removed from crossed.
                        val isCrossed = img in crossed
                        Box(
                            modifier = Modifier.size(side)
                                .shadow(8.dp, RoundedCornerShape(28.dp))
                                .clip(RoundedCornerShape(28.dp))
                                .background(if (isCrossed) Color(0xFFE6E7EE) else Color.White)
                                .border(
                                    if (selected.intValue == img) 6.dp else 0.dp,
                                    kidColor(kid), RoundedCornerShape(28.dp)
                                )
                                .bouncy {
                                    // Selection and speech happen in the same tap, so the
                                    // highlighted card is always the one just heard.
                                    selected.intValue = img
                                    player.say(word.say)
                                }
                                .semantics {
                                    // The label uses the display position, not the word index:
                                    // with order [3, 0, 1], index 0 is announced as "image 2".
                                    contentDescription = "image ${order.indexOf(img) + 1}"
                                }
                                .testTag("sons-card-$img"),
                            contentAlignment = Alignment.Center
                        ) {
                            // The picture scales with the card: a 282 dp side gives a 141 sp
                            // glyph.
                            Text(
                                word.pic,
                                fontSize = (side.value * 0.5f).sp,
                                modifier = Modifier.graphicsLayer {
                                    alpha = if (isCrossed) 0.35f else 1f
                                }
                            )
                            // The cross is centred over the dimmed picture at 0.3 of the side,
                            // about 85 sp for a 282 dp card.
                            if (isCrossed) {
                                Text(
                                    "✖",
                                    fontSize = (side.value * 0.3f).sp,
                                    color = Color(0xFFD64545)
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}
