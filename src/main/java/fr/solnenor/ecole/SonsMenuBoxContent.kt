/*
 * Lays out the sounds menu by looking up each id in ids within data.games and drawing it as a
 * white card with the game's emoji and one pill per level. Boxes wider than 700 dp get two cards
 * per row, narrower ones get one. Tapping the emoji speaks the first level's intro through the
 * player, while tapping a pill calls go with a Dest.SonsGame for this kid, game id and level. Each
 * pill asks store whether the per-level id built by Sons.gameId was done today for this kid and,
 * if so, appends a star.
 */
package fr.solnenor.ecole

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal class SonsMenuBoxContent(
    private val ids: List<String>,
    private val data: Sons.Data,
    private val player: SonsPlayer,
    private val store: Store,
    private val kid: Kid,
    private val go: (Dest) -> Unit
) : @Composable (BoxWithConstraintsScope) -> Unit {
    @Composable
    override fun invoke(boxScope: BoxWithConstraintsScope) {
        val box = boxScope
        // The threshold is strict, so exactly 700 dp still gives one column, while 720 dp with
        // five ids gives rows of 2, 2 and 1.
        val wide = box.maxWidth > 700.dp
        val columns = if (wide) 2 else 1

        Column(
            verticalArrangement = Arrangement.spacedBy(14.dp),
            horizontalAlignment = Alignment.Start
        ) {
            ids.chunked(columns).forEach { row ->
                Row(
                    horizontalArrangement = Arrangement.spacedBy(14.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    row.forEach { id ->
                        val game = data.games.first { it.id == id }
                        Column(
                            modifier = Modifier.weight(1f)
                                .shadow(8.dp, RoundedCornerShape(26.dp))
                                .clip(RoundedCornerShape(26.dp))
                                .background(Color.White)
                                .padding(16.dp)
                                .testTag("sons-game-$id"),
                            verticalArrangement = Arrangement.Top,
                            horizontalAlignment = Alignment.CenterHorizontally
                        ) {
                            Text(
                                game.emoji, fontSize = 60.sp,
                                modifier = Modifier.bouncy {
                                    // Only the first level's intro is spoken here, and a game with
                                    // an empty levels list would make first throw.
                                    player.say(game.levels.first().intro)
                                }
                            )
                            Spacer(Modifier.height(10.dp))
                            Row(
                                horizontalArrangement = Arrangement.spacedBy(14.dp),
                                verticalAlignment = Alignment.Top
                            ) {
                                game.levels.forEach { level ->
                                    val gameId = Sons.gameId(id, level.level)
                                    // This is read on every composition of this content, so the
                                    // star shows whatever the store reports at that moment.
                                    val done = store.gameDoneToday(kid, gameId)
                                    Box(
                                        modifier = Modifier.height(64.dp)
                                            .widthIn(min = 96.dp)
                                            .clip(RoundedCornerShape(32.dp))
                                            .background(
                                                kidColor(kid).copy(
                                                    alpha = if (level.level == 1) 0.75f else 1f
                                                )
                                            )
                                            .bouncy {
                                                go(Dest.SonsGame(kid, id, level.level))
                                            }
                                            .semantics {
                                                contentDescription = "niveau ${level.level}"
                                            }
                                            .testTag("sons-play-$id-${level.level}"),
                                        contentAlignment = Alignment.Center
                                    ) {
                                        // The number of dots equals the level number, so level 3
                                        // shows "●●●", followed by a star when done today.
                                        Text(
                                            "●".repeat(level.level) + (if (done) "  ⭐" else ""),
                                            color = Color.White, fontSize = 24.sp
                                        )
                                    }
                                }
                            }
                        }
                    }
                    // Fills the empty slot of a short last row, so with three ids in two columns
                    // the lone third card keeps half the width instead of stretching across the
                    // row.
                    if (row.size < columns) Spacer(Modifier.weight(1f))
                }
            }
        }
    }
}
