/*
 * Shows the panel that explains how a child earns bricks: a title, one row per action with its
 * brick reward, and a closing line built around the kid's place from World.place. The row list is
 * rebuilt on each composition, and only the fourth action depends on the kid.
 */
package fr.solnenor.ecole

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

class WorldScreenSummary(
    private val kid: Kid,
) {
    @Composable
    operator fun invoke() {
        Column(Modifier.padding(18.dp)) {
            Text(
                "Comment gagner des briques",
                fontSize = 20.sp,
                fontWeight = FontWeight.Black,
                color = Pal.ink,
            )
            Spacer(Modifier.height(6.dp))
            // Each pair is label to reward, and the forEach destructuring turns each pair into one
            // row. The fourth label switches on kid.young while its +5 stays the same, so adding
            // an action means adding one more pair here.
            listOf(
                "📚 Une leçon finie" to "+3",
                "🎯 Une mission du jour" to "+5",
                "🥇 Une leçon acquise (révisions finies)" to "+4",
                (if (kid.young) "🖼️ Un tableau magique réussi" else "⚽ Un grand match gagné") to "+5",
            ).forEach { (label, reward) ->
                Row(Modifier
                    .fillMaxWidth()
                    .padding(vertical = 3.dp)) {
                    // weight(1f) gives the label all leftover width, pushing each reward to the
                    // row's right edge so the rewards line up in one column.
                    Text(label, fontSize = 17.sp, color = Pal.ink, modifier = Modifier.weight(1f))
                    Text(
                        "$reward 🧱",
                        fontSize = 17.sp,
                        fontWeight = FontWeight.Black,
                        color = kidColor(kid),
                    )
                }
            }
            // The place name is built into the sentence, so the wording of this line changes with
            // the kid.
            Text(
                "Les briques ne se perdent jamais : ton ${World.place(
                    kid
                )} ne fait que grandir.",
                fontSize = 15.sp,
                color = Pal.soft,
                modifier = Modifier.padding(top = 6.dp),
            )
        }
    }
}
