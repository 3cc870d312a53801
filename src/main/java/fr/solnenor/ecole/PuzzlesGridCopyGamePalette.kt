package fr.solnenor.ecole

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

/** Les couleurs des jeux de grille, de la couleur 1 à la couleur 6. */
internal val PUZZLE_COLORS = listOf(Brand.blue, Brand.pink, Brand.gold, Pal.good, Brand.violet, Pal.languages)

/** Palette du jeu « copie la grille » : une pastille par couleur, la couleur choisie est entourée. */
@Composable
internal fun GridCopyPalette(round: GridCopyRound, sel: MutableIntState) {
    Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
        // Colour numbers run from 1, so the dot for colour c uses PUZZLE_COLORS[c - 1].
        // round.colors must not exceed the size of PUZZLE_COLORS.
        for (c in 1..round.colors) {
            // Every dot keeps the same 54 dp size. Only the border width marks the selected colour
            // (5 dp against 0 dp).
            Box(Modifier.size(54.dp).clip(CircleShape).background(PUZZLE_COLORS[c - 1])
                .border(if (sel.intValue == c) 5.dp else 0.dp, Brand.navy, CircleShape)
                .testTag("gc-color-$c")
                .bouncy { sel.intValue = c })
        }
    }
}
