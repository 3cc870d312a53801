/*
 * Draws one cell of the home grid as a composable called with the grid item scope and an index
 * into tiles. The index selects the tile text and destination, and picks a colour from the palette
 * after entries for hidden tiles are dropped. The maths lock is checked first, then the mission
 * lock, and otherwise a normal tile is drawn. Every branch calls go with the tile's destination on
 * click.
 */
package fr.solnenor.ecole

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

/**
 * Cellule de la grille d'accueil : tuile verrouillée (après les maths ou
 * après la mission) ou tuile normale qui ouvre sa destination.
 */
internal class HomeTileItem(
    private val tiles: List<Pair<Triple<String, String, String>, Dest>>,
    private val colors: List<Color>,
    private val gamesLocked: Boolean,
    private val mathsLocked: Boolean,
    private val go: (Dest) -> Unit,
    private val nHeroes: Int,
    private val nMont: Int,
    private val nSons: Int,
    private val blocsOn: Boolean,
) : @Composable (LazyGridItemScope, Int) -> Unit {

    @Composable
    override fun invoke(the: LazyGridItemScope, token: Int) {
        // token must be a valid index into tiles.
        val (tile, dest) = tiles[token]
        // Les couleurs des tuiles absentes de la grille sont retirées
        val unlockedTiles = colors.filterIndexed { i, _ ->
            (i != 6 || nHeroes > 0) &&
                (i != 13 || nMont > 0) &&
                (i != 14 || nSons > 0) &&
                (i != 15 || blocsOn)
        }
        val tileTitle = tile.second
        // The modulo wraps the index around the filtered palette: with 12 colours left, token 13
        // uses colour 1. The filtered palette must not be empty.
        val couleurVerrouillee = unlockedTiles[
            token % unlockedTiles.size
        ]
        // This is computed before the branches but only matters when the maths lock does not
        // apply.
        val verrouCarnet = gamesLocked && lockedUntilMission(dest)
        // The maths lock takes precedence over the mission lock, so a tile matching both shows
        // "Après tes maths".
        if (mathsLocked && lockedUntilMaths(dest)) {
            val d = dest
            // Locked tiles still call go with their destination on click; the app's go keeps it
            // shut. Only the look and the test tag differ.
            Box(
                Modifier.testTag("maths-locked-tile"),
            ) {
                val onClickLabel = tileTitle
                // The padlock replaces the title, the real title moves into the second slot, and
                // the colour is blended 65% of the way toward grey.
                Tile(
                    "\uD83D\uDD12",
                    onClickLabel,
                    "Après tes maths",
                    lerp(couleurVerrouillee, Color(0xFF9AA0B4), .65f),
                    Modifier.height(164.dp),
                    token + 2,
                    onClick = { go(d) },
                )
            }
        } else if (verrouCarnet) {
            val onGo = dest
            Box(
                Modifier
                    .testTag("locked-tile"),
            ) {
                val tileColor = couleurVerrouillee
                Tile(
                    "\uD83D\uDD12",
                    tileTitle,
                    "Après ta mission",
                    lerp(tileColor, Color(0xFF9AA0B4), .65f),
                    Modifier.height(164.dp),
                    token + 2,
                    onClick = { go(onGo) },
                )
            }
        } else {
            val title = tile.first
            val location = tile.second
            val subtitle = tile.third
            // An unlocked tile shows all three strings of the triple and keeps its palette colour
            // unblended.
            Tile(
                title,
                location,
                subtitle,
                couleurVerrouillee,
                Modifier.height(164.dp),
                token + 2,
                onClick = { go(dest) },
            )
        }
    }
}
