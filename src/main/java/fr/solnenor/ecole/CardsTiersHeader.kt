/*
 * Renders the card collection summary: how many lessons have earned a card, a count per tier, then
 * the rule for earning and upgrading cards. Every figure comes from the tiers map, whose values
 * are tier numbers keyed by lesson id.
 */
package fr.solnenor.ecole

import androidx.compose.foundation.layout.Column
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

@Composable
internal fun CardsTiersHeader(tiers: Map<String, Int>, lessons: List<Lesson>) {
    // Nombre de cartes par palier : bronze (1), argent (2), or (3).
    val tierCount = (1..3).map { t -> tiers.values.count { it == t } }
    Column {
        Text(
            "${tiers.values.count { it > 0 }} cartes sur ${lessons.size}",
            fontSize = 22.sp, fontWeight = FontWeight.Black, color = Pal.ink,
        )
        Text(
            "\uD83E\uDD49 ${tierCount[0]}   \uD83E\uDD48 ${tierCount[1]}   \uD83E\uDD47 ${tierCount[2]}",
            fontSize = 18.sp, fontWeight = FontWeight.Bold, color = Pal.soft,
        )
        Text(
            "Finis une leçon pour gagner sa carte en bronze. Réussis ses révisions : " +
            "elle passe en argent, puis en or.",
            fontSize = 15.sp, color = Pal.soft,
        )
    }
}
