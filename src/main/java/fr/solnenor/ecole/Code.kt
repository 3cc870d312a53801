/*
 * Runs the coding workshop: a fixed list of grid mazes, a level menu with stars and locking, and a
 * play screen where the child builds a list of move and turn blocks and watches them replayed on
 * the maze. CodeMenu reads each level's star count from the store to decide which tiles are locked
 * and where the grid first scrolls to. CodeScreen keeps the program, token position, direction and
 * result message in state remembered per level number. A LaunchedEffect keyed on a run counter
 * simulates the program step by step, then records stars based on how many blocks were used. A
 * direction is an index 0..3 that selects the same entry in DR, DC and ARROWS.
 */
package fr.solnenor.ecole

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.max

// Chaque carte : '#' mur, '.' sol, 'S' départ, 'G' but.
private val CODE_LEVELS = listOf(
    Maze(listOf("S...G"), 4, false, "Ajoute des blocs « Avance » pour arriver au but."),
    Maze(listOf("S...", "...G"), 5, false, "Il faut tourner ! Tourner ne fait pas avancer."),
    Maze(listOf("S.#.", "..#.", "....", "...G"), 8, false, "Évite les murs. Réfléchis avant de lancer."),
    Maze(listOf("S.....G"), 1, true, "Nouveau : touche un bloc pour le répéter (×2, ×3…). Un seul bloc peut suffire !"),
    Maze(listOf("S...", "###.", "###.", "###G"), 3, true, "Utilise les répétitions pour écrire un programme court."),
    Maze(listOf("S.##", "#..#", "##..", "###G"), 11, true, "Un escalier : avance, tourne, avance, tourne…"),
    Maze(listOf("S..#", "##.#", "G...", "####"), 5, true, "Regarde bien dans quelle direction tu pars."),
    Maze(listOf("S....", "####.", ".G#..", ".###.", "....."), 9, true, "Le grand tour : fais le tour du terrain."),
    Maze(listOf("######", "......", ".####.", "G####.", ".#S..."), 7, true, "Compte les cases d'une ligne droite avant de régler la répétition."),
    Maze(listOf(".....#", ".###.#", ".#.#.#", ".#.#.#", "G..#S#"), 6, true, "Devant toi, c'est fermé. Par où commencer ?"),
    Maze(listOf("......", ".####.", ".###S.", ".#####", ".#...#", "G..#.."), 7, true, "Un petit cul-de-sac se cache sur le chemin. Ne t'y perds pas."),
    Maze(listOf("######", "######", "######", "###S.#", ".....#", "G#..##"), 6, true, "Plusieurs chemins mènent au but. Choisis celui qui tourne le moins."),
    Maze(listOf("....##", "###.##", "..G.##", ".#####", ".#####", ".....S"), 6, true, "Le but est derrière toi. Un seul bloc répété peut te retourner."),
    Maze(listOf("......", ".####.", ".####.", "G###S.", "....##", "###..."), 7, true, "Une grande ligne droite t'attend. Un bloc ×5 ou plus sera utile."),
    Maze(listOf(".#.S.#", ".#.#.#", "G#.#.#", ".###.#", ".....#", "######"), 7, true, "Un petit labyrinthe. Suis le chemin avec ton doigt avant de coder."),
    Maze(listOf(".....#", "...S..", "#..#..", "......", "G#.#..", "##..#."), 7, true, "Le chemin le plus court n'est pas toujours celui qui demande le moins de blocs."),
    Maze(listOf(".#..G#", ".#.#.#", "...#.#", "###..#", "S...##", "#.####"), 7, true, "Deux impasses essaient de te tromper. Regarde où mène chaque couloir."),
    Maze(listOf(".......", ".#####.", ".#####G", ".####..", "....S##", "#######"), 8, true, "Avant d'avancer, demande-toi de quel côté tourner."),
    Maze(listOf("G#..S..", ".#.###.", ".#.#...", ".#.#.##", ".......", "#######"), 8, true, "Deux routes possibles. Compte les virages de chacune."),
    Maze(listOf("###...G", "#....#.", ".S.###.", ".######", "#######", "#######"), 8, true, "Les murs sont éparpillés. Cherche les grandes lignes droites."),
    Maze(listOf("..#..G#", ".#..#.#", "...##.#", "###...#", "###.###", "###...S"), 8, true, "Regarde bien où tu pars. Le but n'est pas devant toi."),
    Maze(listOf("S..#.G.", ".#.###.", ".#...#.", ".#.#.#.", ".#.#.#.", ".#.###.", ".#....."), 9, true, "Le labyrinthe grandit. Pars du but et remonte jusqu'à toi."),
    Maze(listOf("S...#..", "###.#.#", "###.#..", "###.#.#", "##..#.#", "##.#..#", "##..G##"), 9, true, "Plusieurs impasses. Une seule route arrive au but."),
    Maze(listOf("#####G.", "###....", "##...#.", "...##..", "##.#...", "##S...#", "#......"), 9, true, "Un détour peut faire gagner des blocs. Cherche-le."),
    Maze(listOf("....S#.", ".#.#.#.", ".#.#...", ".#.###.", "...#.#.", "####G#.", "......."), 10, true, "Tu pars face à un mur. Choisis bien ton premier virage."),
    Maze(listOf("#..G.##", "#.##...", "..####.", ".#####.", "#S.....", "#######", "#######"), 9, true, "Des lignes droites de toutes les tailles. Compte bien chaque fois."),
    Maze(listOf(".....#.", ".#####.", ".....#S", ".#.#.#.", "...#.#.", "G#.#.#.", "...#..."), 10, true, "Des boucles partout. La route qui tourne le moins est la meilleure."),
    Maze(listOf("#......", "#.####.", "#.####.", "#..###G", "##.###.", "##.##..", "##S#..#"), 10, true, "Gauche ou droite ? Mets-toi à sa place à chaque virage."),
    Maze(listOf("..#####", ".##.S##", "..#...#", "....###", ".#...##", "##.#.G#", "#####.#"), 10, true, "Beaucoup de murs. Trouve d'abord un chemin, puis raccourcis ton programme."),
    Maze(listOf("......G", ".######", ".#..S#.", ".#.#.#.", "...#.#.", ".###.#.", "...#..."), 10, true, "Regarde derrière toi avant d'écrire ton premier bloc."),
    Maze(listOf("######..", "S.####.#", "#...##.#", "###.##.#", "###.##.#", "###.##G#", "###....#"), 11, true, "Le terrain s'allonge. Découpe le trajet en morceaux."),
    Maze(listOf(".S.....#", ".#####.#", ".#...#.#", ".#.#G#.#", ".#...#.#", ".#.###.#", ".......#"), 11, true, "La route évidente coûte cher en blocs. Il y a mieux."),
    Maze(listOf(".......#", "..##.#..", "#.#....#", "####.#.S", "#####..#", "#.G#..##", "#......#"), 12, true, "Bloqué au départ. Quel virage ouvre la meilleure route ?"),
    Maze(listOf("#####...", "###S.##.", "####.##.", "####.##G", "###..##.", "###.###.", "###....."), 11, true, "Beaucoup de couloirs. Vérifie chaque virage avant de lancer."),
    Maze(listOf(".#.....#", ".#.###.#", ".#.....#", ".#.###.#", "...#.G.#", ".###.#.#", "S#...#.#"), 12, true, "Un vrai labyrinthe. Prends ton temps, il n'y a pas de chrono."),
    Maze(listOf("...##...", ".###.##.", ".##.....", "G.#.#...", "#.#.#.#S", "....#...", "#.#....#"), 12, true, "Plusieurs routes, une seule est la plus courte en blocs."),
    Maze(listOf("S#######", ".####...", ".####.#.", ".####.#.", ".#...##.", ".#.#.##.", "...#...G"), 12, true, "Un long voyage. Regroupe les Avance pour garder un programme court."),
    Maze(listOf("........", ".#####.#", ".#..S#.#", ".#.#.#G#", ".#.#.#.#", ".#.#.#.#", "...#.#.#", ".#######"), 12, true, "Huit lignes, huit colonnes. Commence par repérer le but."),
    Maze(listOf("......#.", ".####S#.", "...###..", ".#.###.#", "##.###..", "##.####.", "##.####.", "##.G...."), 12, true, "Les impasses sont longues ici. Ne te fais pas avoir."),
    Maze(listOf("###G....", "#...#...", "###....#", ".###.#..", "..##.#..", ".#......", "S.#.#...", "#...###."), 13, true, "Moins de virages, moins de blocs. Cherche la route la plus droite."),
    Maze(listOf(".#.....#", ".#.#.#S#", "...#.#.#", ".###.###", ".#.#...#", ".#G###.#", "...#...#", "####.###"), 14, true, "Un mur devant, des choix partout. Réfléchis avant le premier bloc."),
    Maze(listOf("##....##", "#..##.##", "#.#S..##", "#.######", "#..G####", ".##.####", ".##.####", "....####"), 13, true, "Le chemin serpente beaucoup. Note les virages un par un."),
    Maze(listOf(".#.S....", ".#.###.#", ".......#", ".#######", ".....#.#", ".#.#.#.#", "...#..G#", "########"), 13, true, "Plein de boucles. La plus courte en cases n'est pas la plus courte en blocs."),
    Maze(listOf("########", "###.####", "##G.####", "#....###", "#.##.#S#", "..###...", "..###.##", "........"), 14, true, "Si ton programme cogne, regarde quel bloc l'a fait tomber."),
    Maze(listOf("......G.", ".######.", ".##.###.", ".##...#.", ".##.#.#.", "..#.#...", "#.#.####", "..#.S###"), 14, true, "Retourne-toi d'abord, puis suis le grand couloir."),
    Maze(listOf(".....#.#", ".#.#G#.#", ".#.#...#", "##.#####", ".#.....#", "S#####.#", "........", ".#######"), 14, true, "Ton programme marche ? Essaie de le refaire avec moins de blocs."),
    Maze(listOf(".......#", ".###G###", "...#..##", "##..#...", "S##.#.##", "...##.##", ".#.##.##", ".#....##"), 14, true, "Quatre impasses. Une seule route est la bonne."),
    Maze(listOf("#.S....#", "#.###...", ".....#..", ".#..##..", ".......#", "##.#####", "...#....", ".....#.G"), 15, true, "Un grand détour peut être plus court en blocs. Ose le chercher."),
    Maze(listOf("...#...#", "G###.#.#", ".....#.#", "######.#", "..S..#.#", ".###.#.#", "...#...#", "######.#"), 15, true, "Le labyrinthe est grand. Suis-le du doigt du départ jusqu'au but."),
    Maze(listOf("########", "###...##", "##..#.##", "##S##.##", "###.#.##", "#...#..#", "#.####.#", "#G.....#"), 16, true, "Un départ difficile, puis un long chemin qui tourne."),
    Maze(listOf("...#....", ".#.#.#.#", ".....#G#", ".#######", ".......#", ".#####.#", ".#S....#", "######.#"), 15, true, "Beaucoup de routes. Compte les blocs de chacune avant de choisir."),
    Maze(listOf("######.#", "#####...", "#####.#.", "####..#.", "###..#S.", "##.G#...", "########", "########"), 15, true, "Des murs presque partout. Le passage existe, trouve-le."),
    Maze(listOf("###...##", "###.#..S", "###.####", "###.#...", "###..##.", "####..#.", "#####G#.", "#####..."), 16, true, "Un chemin très long. Vérifie ton programme morceau par morceau."),
    Maze(listOf(".......#", ".###.#.#", "...#.S.#", "##.#.#.#", "...#...#", "G#####.#", "...#...#", "########"), 15, true, "Fais le chemin dans ta tête, puis cherche la route aux lignes les plus longues."),
    Maze(listOf("########", "########", "###.....", "....###.", "S###..#.", "###..##.", "###.#...", "###G..##"), 16, true, "Presque la fin ! Avance, tourne, et garde ton calme."),
    Maze(listOf(".......#", "##.###.#", "...#...#", ".###.###", "G#.#..S#", "##.#.#.#", ".......#", "########"), 16, true, "Tu es coincé au départ. Choisis le bon côté du premier coup."),
    Maze(listOf("....#...", "..#.....", ".#..#.#.", ".###..#.", "....#.S.", "..#..#..", "#.#.####", "G...####"), 17, true, "Le chemin court en cases est un piège. Compte en blocs."),
    Maze(listOf("...G#.#.", ".##.....", ".#######", ".#######", "..#S..##", "#..##.##", "##....##", "########"), 17, true, "Un grand serpent de couloirs. Ne te trompe pas de virage."),
    Maze(listOf("S..#G..#", "##.#.#.#", "...#.#.#", ".#####.#", "...#...#", ".#.#.###", ".......#", "##.#####"), 17, true, "Avant-dernier niveau. Tu sais tout faire, prends ton temps."),
    Maze(listOf("###S.###", "...#.###", ".#.#.###", "#.G#...#", "..#..###", ".###....", ".#...###", "...#####"), 17, true, "Le dernier labyrinthe. Utilise tout ce que tu as appris.")
)

/**
 * Gives other code read access to the private level list; level number n is stored at index n - 1,
 * as CodeMenu and CodeScreen both assume.
 */
fun getCODE_LEVELS(): List<Maze> = CODE_LEVELS

// Directions sur la grille (x→droite, y→bas). Tourner à droite = +1 dans cet ordre.
private val DR = intArrayOf(0, 1, 0, -1)   // variation de ligne
/**
 * Read together with DR at the same index d: d = 0 moves one column right, 1 one row down, 2 one
 * column left, 3 one row up, so adding 1 mod 4 is a right turn and adding 3 mod 4 is a left turn.
 */
private val DC = intArrayOf(1, 0, -1, 0)   // variation de colonne
/**
 * Uses the same index order as DR and DC, so the arrow shown under the maze matches the way the
 * next forward step will move; any direction used to index it must stay in 0..3.
 */
internal val ARROWS = listOf("➡️", "⬇️", "⬅️", "⬆️")

// Les mesures de l'atelier : tailles de texte (sp) et espacements (dp).
internal object Tk {
    // The text sizes are plain Ints turned into sp where they are used (for example Tk.cap.sp, or
    // (Tk.body + 2).sp for the palette icons), while the spacings are already Dp.
    const val cap = 14
    const val sub = 16
    const val body = 20
    val s1 = 8.dp
    val s2 = 12.dp
    // Minimum height for Button and non-big Tile, and part of the program row's minimum height
    // (touch + s2), so every tappable element gets at least this much height.
    val touch = 56.dp
}

/** Bouton de l'atelier : [big] plus haut, [faint] en retrait. */
@Composable
private fun Button(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    big: Boolean = false,
    faint: Boolean = false,
    color: Color = Pal.code,
    enabled: Boolean = true,
    content: @Composable RowScope.() -> Unit,
) {
    // Qualified so the call reaches the Material3 button rather than this private wrapper of the
    // same name; onClick, the height-adjusted modifier and enabled are passed by position in
    // Material3's parameter order. A faint button swaps the given color for a pale fill with
    // Pal.ink text instead of white.
    androidx.compose.material3.Button(
        onClick, modifier.heightIn(min = if (big) 64.dp else Tk.touch), enabled,
        shape = RoundedCornerShape(16.dp),
        colors = ButtonDefaults.buttonColors(
            containerColor = if (faint) Color(0xFFE6E1F7) else color,
            contentColor = if (faint) Pal.ink else Color.White,
        ),
        content = content,
    )
}

/** Case de l'atelier (niveau, bloc) : [big] pour la grille des niveaux, [faint] grisée. */
@Composable
private fun Tile(modifier: Modifier = Modifier, big: Boolean = false, faint: Boolean = false, content: @Composable ColumnScope.() -> Unit) {
    // The caller's modifier comes first in the chain, so the padding(end = 6.dp) and clickable
    // that the block rows pass sit outside the rounded clip, and the padding becomes the gap
    // between tiles. clip comes before background so the fill is rounded, and heightIn before
    // padding so the minimum height includes the inner padding.
    Column(
        modifier.clip(RoundedCornerShape(16.dp))
            .background(if (faint) Color(0xFFE6E1F7) else Color.White)
            .heightIn(min = if (big) 112.dp else Tk.touch)
            .padding(Tk.s1),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
        content = content,
    )
}

/**
 * Shows one tile per level with its stars, locking each level until the one before it has at least
 * one star, plus a count of solved levels; tapping an unlocked tile calls go with Dest.CodeLevel
 * for that level.
 */
@Composable
fun CodeMenu(kid: Kid, go: (Dest) -> Unit, back: () -> Unit) {
    // Reading version here without using it makes this composable recompose when that state
    // changes, so the counts and lock states below are recomputed after a level is won.
    val s = LocalStore.current; s.version.intValue
    // Levels are numbered from 1, and a level counts as done once it has any star at all.
    val done = (1..CODE_LEVELS.size).count { s.codeStars(kid, it) > 0 }
    // Null when every level has stars; a level with zero stars is the first one not yet solved.
    val firstOpen = (1..CODE_LEVELS.size).firstOrNull { s.codeStars(kid, it) == 0 }
    // Initial scroll index chosen so the first unsolved level appears near the end of the visible
    // area: firstOpen = 20 starts at item 11, firstOpen = 5 clamps to 0, and when all are solved
    // it starts nine items before the end. Being remembered, it only applies when the grid is
    // first shown.
    val gridState = rememberLazyGridState(max(0, (firstOpen ?: CODE_LEVELS.size) - 9))
    Screen("Code", kid, back) { pad ->
        Column(Modifier.padding(pad).padding(horizontal = 20.dp), verticalArrangement = Arrangement.Top) {
            // Names the player's token according to kid.young, matching the emoji CodeScreen
            // draws.
            Text(
                "Programme ton ${if (kid.young) "abeille" else "ballon"} pour l'amener au but. " +
                    "Chaque niveau réussi ouvre le suivant.",
                color = Pal.soft, fontSize = 18.sp
            )
            // French plural: only done > 1 adds "x" and "s", so 0 and 1 stay singular, as in "1
            // niveau réussi" versus "3 niveaux réussis".
            Text(
                "$done niveau${if (done > 1) "x" else ""} réussi${if (done > 1) "s" else ""} sur ${CODE_LEVELS.size}",
                Modifier.padding(top = 6.dp), fontSize = 16.sp, fontWeight = FontWeight.Bold
            )
            Spacer(Modifier.height(12.dp))
            // Adaptive(112.dp) fits as many columns of at least 112 dp as the width allows, which
            // matches the 112 dp minimum height of a big Tile.
            LazyVerticalGrid(
                columns = GridCells.Adaptive(112.dp),
                modifier = Modifier.fillMaxSize(),
                state = gridState,
                contentPadding = PaddingValues(bottom = 24.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                // The grid index is 0-based, while levels and store keys are 1-based.
                items(CODE_LEVELS.size) { index ->
                    val level = index + 1
                    // Un niveau s'ouvre quand le précédent est réussi.
                    val locked = level > 1 && s.codeStars(kid, level - 1) == 0
                    // A locked tile has its click disabled and is drawn faint, so a player cannot
                    // open a level out of order from this menu.
                    Tile(
                        Modifier.clickable(enabled = !locked) { go(Dest.CodeLevel(kid, level)) },
                        big = true, faint = locked
                    ) {
                        // The lock text spans three lines; the 24 sp line height gives it the same
                        // height as the star line of an unlocked tile.
                        Text(
                            if (locked) "Se débloque\nen réussissant\nle précédent" else Store.stars(s.codeStars(kid, level)),
                            textAlign = TextAlign.Center,
                            fontSize = Tk.cap.sp,
                            lineHeight = 24.sp,
                            color = if (locked) Pal.soft else Pal.star
                        )
                        // Dims the level label of a locked tile by lowering its alpha rather than
                        // by changing the color.
                        Text("Niveau $level", color = Pal.ink.copy(alpha = if (locked) 0.62f else 1f), fontSize = Tk.sub.sp, fontWeight = FontWeight.Black)
                    }
                }
            }
        }
    }
}

/**
 * Plays level n: the child edits a block list, runs it, and sees the token move one step every 450
 * ms; reaching the goal stores stars and shows a button that calls next.
 */
@Composable
fun CodeScreen(kid: Kid, n: Int, back: () -> Unit, next: () -> Unit) {
    val s = LocalStore.current
    // getOrNull turns any n outside 1..size (0, negative or too large) into a message screen, and
    // the early return skips all the state and effects below.
    val level = CODE_LEVELS.getOrNull(n - 1)
    if (level == null) { Screen("Code", kid, back) { pad -> Text("Niveau introuvable.", Modifier.padding(pad).padding(20.dp), color = Pal.soft) }; return }

    val map = level.map
    val rows = map.size
    // The column count comes from the first row, and the bounds check and drawing use it for every
    // row, so each map's rows must share one length.
    val cols = map[0].length
    // Finds the first 'S', scanning rows from top to bottom; firstNotNullOf throws if a map has no
    // 'S', so every map must contain one.
    val start = map.indices.firstNotNullOf { r -> map[r].indexOf('S').takeIf { it >= 0 }?.let { r to it } }

    // All of the play state is keyed on n, so opening another level starts with an empty program,
    // the token on its start cell and direction 0 (facing right).
    val program = remember(n) { mutableStateListOf<CodeBlock>() }
    var pos by remember(n) { mutableStateOf(start) }
    var dir by remember(n) { mutableIntStateOf(0) }
    var running by remember(n) { mutableStateOf(false) }
    // The Boolean is true for a win; it shows the "next" button and disables Lancer.
    var message by remember(n) { mutableStateOf<Pair<String, Boolean>?>(null) }  // texte, réussi?
    // Incremented by Lancer to restart the effect below; 0 means no run has been requested yet.
    var runToken by remember(n) { mutableIntStateOf(0) }
    var editToken by remember(n) { mutableIntStateOf(0) }

    // A change of runToken cancels any earlier run of this block and starts a new replay.
    LaunchedEffect(runToken) {
        // Prevents a replay when the screen is first composed and the token is still 0.
        if (runToken == 0) return@LaunchedEffect
        // Moves the token back to the start before replaying, so each run starts from the same
        // place even after an earlier run or a failed attempt.
        running = true; message = null; pos = start; dir = 0
        kotlinx.coroutines.delay(300)
        // The simulation works on local copies and only publishes them to pos and dir, so display
        // state never feeds back into the walk.
        var p = start; var d = 0; var bumped = false; var reached = false
        // toList takes a snapshot, so the loop walks a fixed sequence of blocks even if the state
        // list changes mid-run.
        for (block in program.toList()) {
            repeat(block.count) {
                // After a bump or reaching the goal, the remaining repeats and blocks are skipped
                // without delays: blocks placed after the goal do not undo a win, and the token
                // stays where it stopped.
                if (reached || bumped) return@repeat
                when (block.cmd) {
                    'L' -> d = (d + 3) % 4
                    'R' -> d = (d + 1) % 4
                    else -> {
                        // Example: from p = (0, 0) with d = 1 (down), the next cell is (1, 0).
                        val nr = p.first + DR[d]; val nc = p.second + DC[d]
                        // Leaving the grid or entering '#' ends the run as a bump, and the token
                        // keeps its last valid cell.
                        if (nr !in 0 until rows || nc !in 0 until cols || map[nr][nc] == '#') bumped = true
                        else p = nr to nc
                    }
                }
                // Turns and bumps are published too, each followed by the same 450 ms pause, so
                // the arrow visibly changes before the next move.
                pos = p; dir = d
                // Checked after every step, so the run ends as soon as the token stands on 'G',
                // even in the middle of a repeated block.
                if (map[p.first][p.second] == 'G') reached = true
                kotlinx.coroutines.delay(450)
            }
        }
        running = false
        if (reached) {
            // Stars count blocks, not steps, so a ×5 block counts as one. With best = 7, 7 blocks
            // or fewer give 3 stars, 8 or 9 give 2, and 10 give 1.
            val stars = if (program.size <= level.best) 3 else if (program.size <= level.best + 2) 2 else 1
            // These store calls run on every successful run, with the level number and this
            // workshop's level count.
            s.setCodeStars(kid, n, stars); s.earn(kid, 1); s.report(kid, "code", true, CODE_LEVELS.size)
            // Shown only below 3 stars; "bloc" gets an "s" only when best > 1.
            val tip = if (stars < 3) "\nTu peux le faire avec ${level.best} bloc${if (level.best > 1) "s" else ""} seulement." else ""
            message = "Bravo, c'est au but ! ${"★".repeat(stars)}$tip" to true
        } else {
            // Tells a bump apart from a program that ends before the goal without hitting
            // anything.
            message = (if (bumped) "Oups, ça cogne ! Change ton programme et relance." else "Pas encore arrivé. Ajoute des blocs et relance.") to false
        }
    }

    // The same kid.young choice as in CodeMenu picks both the token and the goal emoji.
    val emoji = if (kid.young) "🐝" else "⚽"
    val goal = if (kid.young) "🌻" else "🥅"
    Screen("Code · niveau $n", kid, back) { pad ->
        BoxWithConstraints(Modifier.padding(pad).fillMaxSize().padding(20.dp)) {
            // The cell size fits the columns to the maze's half of the row (the program takes the
            // other half) and the rows to the height, with two spare rows for the text. For
            // example, 812×600 dp with an 8×8 map gives min(50, 60) = 50 dp.
            val cell = minOf((maxWidth - Tk.s2) / 2 / cols, maxHeight / (rows + 2))
            // Both halves use weight(1f), so the maze and the program panel share the width
            // equally, which the cell formula above relies on.
            Row(Modifier.fillMaxSize(), horizontalArrangement = Arrangement.spacedBy(Tk.s2)) {
                // Labyrinthe
                Column(
                    Modifier.weight(1f).verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Text(level.tip, color = Pal.soft, fontSize = Tk.sub.sp)
                    Spacer(Modifier.height(Tk.s1))
                    Column {
                        // Draws the map cell by cell: '#' cells are dark and every other cell uses
                        // the paper color.
                        for (r in 0 until rows) Row {
                            for (c in 0 until cols) {
                                val ch = map[r][c]
                                Box(
                                    Modifier.size(cell).background(
                                        if (ch == '#') Color(0xFF5B4A6B) else Brand.paper
                                    ),
                                    contentAlignment = Alignment.Center,
                                ) {
                                    // The goal is tested first, so when the token stands on 'G'
                                    // the goal emoji is drawn instead of the token; an 'S' cell
                                    // shows nothing once the token leaves it.
                                    when {
                                        ch == 'G' -> Text(goal, fontSize = (cell.value * 0.6f).sp)
                                        // Emoji size is 60% of the cell, taking the cell's dp
                                        // number as sp: a 50 dp cell gives 30 sp.
                                        pos == (r to c) -> Text(emoji, fontSize = (cell.value * 0.6f).sp)
                                    }
                                }
                            }
                        }
                    }
                    Text("Direction : ${ARROWS[dir]}", color = Pal.soft, fontSize = Tk.sub.sp)
                    // Destructures the message pair into its text and its win flag.
                    message?.let { (text, won) ->
                        Text(
                            text, color = if (won) Pal.good else Pal.soft,
                            textAlign = TextAlign.Center, fontWeight = FontWeight.Bold,
                            modifier = Modifier.padding(top = Tk.s2)
                        )
                        // Only a win shows this button; on the last level it leads back to the
                        // menu instead of the next level.
                        if (won) Button(next, big = true, modifier = Modifier.fillMaxWidth()) {
                            Text(if (n >= CODE_LEVELS.size) "Retour au menu" else "Niveau suivant →")
                        }
                    }
                }
                // Programme + palette
                Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top) {
                    Text("Ton programme (touche un bloc pour l'enlever)", color = Pal.soft, fontSize = Tk.sub.sp)
                    LazyRow(
                        Modifier.heightIn(min = Tk.touch + Tk.s2, max = 200.dp),
                        contentPadding = PaddingValues(bottom = Tk.s2)
                    ) {
                        // Each program block is a tile showing its icon and repeat count; taps are
                        // ignored while a run is in progress.
                        items(program) { b ->
                            Tile(
                                Modifier.padding(end = 6.dp)
                                    .clickable(enabled = !running) {
                                        program.remove(b)
                                        editToken++
                                    }
                            ) {
                                Text("${when (b.cmd) { 'L' -> "↩️"; 'R' -> "↪️"; else -> "⏩" }}×${b.count}", fontSize = Tk.body.sp)
                            }
                        }
                    }
                    Spacer(Modifier.height(Tk.s2))
                    Text("Les blocs", color = Pal.soft, fontSize = Tk.sub.sp)
                    // The simulation handles 'L' and 'R' and treats every other command as a
                    // forward step, which is how 'F' moves.
                    val availableBlocks = listOf('F', 'L', 'R')
                    Row(Modifier.horizontalScroll(rememberScrollState())) {
                        availableBlocks.forEach { cmd ->
                            Tile(
                                Modifier.padding(end = 6.dp).clickable(enabled = !running) {
                                    // A new block always starts with a count of 1; the repeat row
                                    // below can raise it.
                                    program.add(CodeBlock(cmd, 1))
                                    editToken++
                                }
                            ) {
                                Text(
                                    when (cmd) { 'L' -> "↩️"; 'R' -> "↪️"; else -> "⏩" },
                                    fontSize = (Tk.body + 2).sp
                                )
                            }
                        }
                    }
                    Text("Répéter le dernier bloc :", color = Pal.soft, fontSize = Tk.sub.sp, modifier = Modifier.padding(top = Tk.s2))
                    Row(Modifier.horizontalScroll(rememberScrollState())) {
                        (2..9).forEach { count ->
                            Tile(
                                Modifier.padding(end = 6.dp).clickable(enabled = !running && level.repeat && program.isNotEmpty()) {
                                    val last = program.removeLast()
                                    // Replaces the last block's count rather than multiplying it:
                                    // tapping ×3 and then ×2 leaves the block at ×2.
                                    program.add(CodeBlock(last.cmd, count))
                                    editToken++
                                },
                                faint = !level.repeat
                            ) { Text("×$count", fontSize = Tk.body.sp) }
                        }
                    }
                    Spacer(Modifier.height(Tk.s2))
                    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(Tk.s1)) {
                        // Resets the program, the message, the token and the direction together,
                        // which also clears a win message so Lancer can be used again.
                        Button({ program.clear(); message = null; pos = start; dir = 0 }, Modifier.weight(1f), faint = true, enabled = !running) { Text("Effacer") }
                        // Needs at least one block and no win message on screen; a failure message
                        // still allows another run.
                        Button(
                            { runToken++ }, Modifier.weight(2f),
                            color = Pal.star, enabled = !running && program.isNotEmpty() && message?.second != true
                        ) { Text("▶️ Lancer") }
                    }
                }
            }
        }
    }
}
