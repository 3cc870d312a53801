/*
 * Renders the side panel of the sliding-crate puzzle: a status line, the move count against the
 * level's best, an optional note, and then either a star summary once won or undo, restart and
 * hint buttons while playing, followed by previous and next level links. It holds no state of its
 * own. Every value comes in as a parameter and every action goes back through the set… callbacks,
 * so the caller owns the level id, move count, note, hint, round and game history. Level ids run
 * from 1 to levels.size, as the bounds on the navigation buttons show.
 */
package fr.solnenor.ecole

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Zone d'info (état, chiffres, indice, navigation). */
@Composable
internal fun GlisseSide(
    m: Modifier,
    lvl: Glisse.Level,
    levels: List<Glisse.Level>,
    kid: Kid,
    won: Boolean,
    levelId: Int, setLevelId: (Int) -> Unit,
    moves: Int, setMoves: (Int) -> Unit,
    note: String?, setNote: (String?) -> Unit,
    history: SnapshotStateList<Long>, setGame: (Long) -> Unit,
    setHint: (Glisse.Move?) -> Unit,
    round: Int, setRound: (Int) -> Unit,
    thinking: Boolean, askHint: () -> Unit,
    maxPlayable: Int,
) {
    Column(m, verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The win test tag is attached only once won, so a test can detect victory by the
            // tag's presence.
            Text(
                if (won) "Bravo, la caisse dorée est sortie ! 🎉"
                else "Fais sortir la caisse dorée par la porte.",
                Modifier.weight(1f).then(if (won) Modifier.testTag("glisse-won") else Modifier),
                color = if (won) Pal.good else Pal.ink,
                fontSize = 19.sp,
                fontWeight = if (won) FontWeight.ExtraBold else FontWeight.SemiBold,
            )
            if (!won) {
                // The instructions button is shown only while the level is unsolved.
                ConsigneButton(kid,
                    "Fais glisser les caisses dans leur sens : à gauche ou à droite si elles sont couchées, en haut ou en bas si elles sont debout. Libère le chemin pour que la caisse dorée sorte par la porte, à droite.",
                    levelId)
            }
        }
        Text(
            "Coups : $moves · Meilleur : ${lvl.best}",
            Modifier.testTag("glisse-count"),
            color = Pal.soft,
            fontSize = 16.sp,
        )
        // Shown only when the caller has set a note; undo clears it.
        note?.let { Text(it, color = Pal.soft, fontSize = 15.sp) }

        if (won) {
            // Bilan + passage au niveau suivant (série de niveaux).
            val stars = when {
                // Integer division sets the 2-star cap: with best 7 it is 7 + 3 + 2 = 12, so 7 or
                // fewer moves earn 3 stars, 8 to 12 earn 2, and 13 or more earn 1.
                moves <= lvl.best -> 3
                moves <= lvl.best + lvl.best / 2 + 2 -> 2
                else -> 1
            }
            Text(
                "⭐".repeat(stars) + "  " +
                        if (moves <= lvl.best) "Le moins de coups possible !" else "Le meilleur : ${lvl.best} coups.",
                color = Pal.ink, fontSize = 17.sp, fontWeight = FontWeight.Bold,
            )
            // With 1-based ids, levelId equal to levels.size is the last level, which shows the
            // trophy message instead of a next button.
            if (levelId < levels.size) {
                // The click lambda is remembered per levels and levelId so the same instance is
                // reused across recompositions. It re-checks the upper bound before advancing, and
                // unlike the bottom link it does not consult maxPlayable.
                val next = remember(levels, levelId) {
                    {
                        if (levelId < levels.size) setLevelId(levelId + 1)
                    }
                }
                BigButton("Niveau suivant ➜", Modifier.fillMaxWidth().testTag("glisse-next-level"), onClick = next)
            } else {
                Text("Tu as fini tous les niveaux ! 🏆", color = Pal.good, fontSize = 18.sp,
                    fontWeight = FontWeight.Bold)
            }
        } else {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top) {
                // Undo pops the last stored game value from history and restores it through
                // setGame, then lowers the move count by one and clears hint and note. On an empty
                // history it does nothing, and the button is disabled.
                OutlinedButton(onClick = {
                    if (history.isNotEmpty()) {
                        setGame(history.removeAt(history.lastIndex))
                        setMoves(moves - 1); setHint(null); setNote(null)
                    }
                }, modifier = Modifier.weight(1f).testTag("glisse-undo"), enabled = history.isNotEmpty()) { undoLabel() }
                // Restart only increments round for the caller to act on, and it is enabled once
                // history holds at least one entry.
                OutlinedButton(onClick = { setRound(round + 1) },
                    modifier = Modifier.weight(1f).testTag("glisse-restart"), enabled = history.isNotEmpty()) {
                    restartLabel()
                }
                // Hint is disabled while thinking is true, so askHint cannot be triggered again
                // while a request is pending.
                OutlinedButton(onClick = askHint, modifier = Modifier.weight(1f).testTag("glisse-hint"),
                    enabled = !thinking) { hintLabel() }
            }
        }

        // Forward navigation stops at the smaller of maxPlayable and levels.size. For example,
        // with 20 levels and maxPlayable 5, next is disabled on level 5.
        Row(verticalAlignment = Alignment.CenterVertically) {
            TextButton(onClick = {
                if (levelId > 1) setLevelId(levelId - 1)
            }, modifier = Modifier.testTag("glisse-prev"), enabled = levelId > 1) { prevLabel() }
            // The spacer takes the remaining width, pushing the next link to the right edge.
            Spacer(Modifier.weight(1f))
            // On ne navigue que jusqu'au dernier niveau ouvert.
            TextButton(onClick = {
                if (levelId < minOf(maxPlayable, levels.size)) setLevelId(levelId + 1)
            }, modifier = Modifier.testTag("glisse-next"),
                enabled = levelId < minOf(maxPlayable, levels.size)) { nextLabel() }
        }
    }
}
