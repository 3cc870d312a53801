/*
 * Builds a child's home screen. HomeScreen counts the optional content, drops the tiles that have
 * nothing behind them, and passes the rest to HomeGridContent. On arrival, for each child, it
 * gathers the news from several checks, reads it aloud and shows it in a dialog. homeTiles and
 * HOME_COLORS are parallel lists matched by index. famille sorts destinations into families, and
 * lockedUntilMission builds on it. The HomeGridPart functions are the separate blocks of the grid.
 */
package fr.solnenor.ecole

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.size
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.sp
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp

/** Accueil d'un enfant : maths, mission, bannières, puis les tuiles rangées par famille. */
@Composable
fun HomeScreen(kid: Kid, go: (Dest) -> Unit, back: () -> Unit) {
    val store = LocalStore.current
    val ctx = LocalContext.current
    // The value is unused; reading it recomposes the home screen on store changes.
    store.version.intValue
    // The story count is remembered per kid. takeIf turns it into null when heroes are off, so
    // nHeroes becomes 0.
    val nHeroes = remember(kid) { Heroes.stories(ctx, kid).size }.takeIf { store.heroesOn(kid) } ?: 0
    val nMont = Montessori.enabled(store, ctx, kid).size
    val nSons = Sons.enabled(store, kid).size
    val blocsOn = store.blocsOn(kid)
    // Les tuiles absentes (sans héros, Montessori, sons ou blocs, cinéma éteint) sortent de la grille.
    val tiles = homeTiles(kid).filterIndexed { i, t ->
        (i != 6 || nHeroes > 0) && (i != 13 || nMont > 0) && (i != 14 || nSons > 0) && (i != 15 || blocsOn) &&
            (t.second !is Dest.Cine || store.cineOn(kid))
    }
    // En arrivant : les nouvelles (compagnon, cartes, feuilleton, monde, calendrier de l'Avent), à dire et à lire.
    val news = remember(kid) { mutableStateOf(emptyList<String>()) }
    // read speaks a text and stop cuts it off. Both are used by the news dialog.
    val (read, stop) = rememberReader()
    // Runs once per kid. The checks are called in the order written and their lines are
    // concatenated, and everything is read aloud as one text.
    LaunchedEffect(kid) {
        news.value = Buddy.check(store, kid) + Cards.check(store, kid, ctx) + Serial.check(store, kid, ctx) + World.check(store, kid) +
            Advent.check(store, kid)
        if (news.value.isNotEmpty()) read(news.value.joinToString("\n"))
    }
    val buddy = remember { mutableStateOf(false) }
    val st = Buddy.stage(store, kid)
    // Reloaded only when the kid or the companion's stage changes. When the image is null, no
    // companion appears in the top bar.
    val img = remember(kid, st) { Buddy.image(ctx, kid, st) }
    Screen("Bonjour ${kid.name} !", kid, onBack = back, actions = {
        // Le compagnon ; touché, il se montre en grand.
        if (img != null) Image(img.asImageBitmap(), Buddy.name(store, kid),
            Modifier.padding(end = 10.dp).size(52.dp).bouncy { buddy.value = true }.testTag("home-buddy"))
        StarCount(store.freeStars(kid))
    }) { pad ->
        BoxWithConstraints(Modifier.padding(pad).padding(horizontal = 20.dp)) {
            HomeGridContent(this, kid, go, store, tiles, HOME_COLORS, nHeroes, nMont, nSons, blocsOn,
                store.gamesLocked(kid), store.mathsLocked(kid))
        }
    }
    if (buddy.value) BuddyDialog(kid) { buddy.value = false }
    // Both the dismiss action and the button stop the speech and empty the list. That closes the
    // dialog, which stays closed until the effect runs again for another kid.
    if (news.value.isNotEmpty()) AlertDialog(
        onDismissRequest = { stop(); news.value = emptyList() },
        confirmButton = { TextButton(onClick = { stop(); news.value = emptyList() }) { Text("D'accord", fontSize = 18.sp) } },
        title = { Text("Du nouveau !") },
        text = { Column { news.value.forEach { Text(it, fontSize = 18.sp) } } },
        modifier = Modifier.testTag("home-news"),
    )
}

/** Les tuiles de l'accueil : (emoji, titre, sous-titre) vers leur destination. 6 = héros,
 *  13 = Montessori, 14 = sons, 15 = blocs. */
fun homeTiles(kid: Kid): List<Pair<Triple<String, String, String>, Dest>> = listOf(
    Triple("📚", "Leçons", "Apprendre pas à pas") to Dest.Lessons(kid),
    Triple("🏋️", "Entraînement", "Tables, calcul, dictée…") to Dest.Train(kid),
    Triple("📖", "Histoires", "À lire et à écouter") to Dest.StoriesList(kid),
    Triple("🃏", "Mes cartes", "Cartes de savoir") to Dest.Cards(kid),
    Triple("🔭", "Découvrir", "Le monde autour de toi") to Dest.Discover(kid),
    Triple("🌍", "Langues", "Des mots d'ailleurs") to Dest.Languages(kid),
    Triple("🦸", Heroes.title(kid), "Ton aventure") to Dest.Heroes(kid),
    Triple("🧩", "Logique", "Mémoire, sudoku, ponts…") to Dest.Logic(kid),
    Triple("🐝", "Code", "Guide l'abeille") to Dest.Code(kid),
    Triple("🗝️", "Escape game", "Trouve la sortie") to Dest.Escape(kid),
    Triple("🏝️", "Les îles", "Explore et construis") to Dest.Isles(kid),
    Triple("🗺️", "Mon monde", "Ce que tu as gagné") to Dest.World(kid),
    Triple("⚔️", "Duel", "À deux sur la tablette") to Dest.Duel,
    Triple("🟫", "Montessori", "Toucher, trier, tracer") to Dest.Montessori(kid),
    Triple("🎵", "Les sons", "Écoute et trouve") to Dest.Sons(kid),
    Triple("🧱", "Parcours", "Des blocs en 3D") to Dest.Blocs(kid),
    Triple("🧪", "Expériences", "Petit savant") to Dest.Experiments(kid),
    Triple("📺", "Le feuilleton", "Un épisode à la fois") to Dest.Serial(kid),
    Triple("🎨", "Atelier", "Dessine et colorie") to Dest.Create(kid),
    Triple("🍋", "Mon stand", "Vends et compte") to Dest.Stand(kid),
    Triple("🛍️", "Boutique", "Dépense tes étoiles") to Dest.Shop(kid),
    Triple("🐷", "Ma tirelire", "Épargne tes étoiles") to Dest.Eco(kid),
    Triple("🎁", "Récompenses", "Choisies avec tes parents") to Dest.Rewards(kid),
    Triple("🎬", "Cinéma", "Des films contre des étoiles") to Dest.Cine(kid),
)

/** Une couleur par tuile de [homeTiles], au même rang. */
val HOME_COLORS = listOf(
    Pal.lessons, Pal.coach, Pal.stories, Color(0xFFE5A100), Pal.discover, Pal.languages, Brand.violet,
    Pal.logic, Pal.code, Color(0xFF5B4B8A), Brand.cyan, Color(0xFF3F9B4F), Pal.duel, Color(0xFFB0703C),
    Brand.sky, Color(0xFFE0533D), Pal.experiments, Color(0xFF4D5BD8), Pal.create, Color(0xFFF2B705),
    Brand.pink, Color(0xFFE07BA0), Color(0xFFD9483B), Color(0xFF2B2F6B),
)

/** Famille d'une destination : rangement de l'accueil et temps par famille. */
fun famille(d: Dest): Famille = when (d) {
    is Dest.Logic, is Dest.Memory, is Dest.Sudoku, is Dest.Sequence, is Dest.Pont, is Dest.Pousse,
    is Dest.Glisse, is Dest.Code, is Dest.CodeLevel, is Dest.Blocs, is Dest.BlocsPlay, is Dest.Isles,
    is Dest.World, is Dest.Escape, is Dest.Match, is Dest.Duel -> Famille.JOUER
    is Dest.Create, is Dest.Art, is Dest.Gallery -> Famille.CREER
    is Dest.Shop, is Dest.Eco, is Dest.Rewards, is Dest.Advent, is Dest.Cine, is Dest.Stand,
    is Dest.Home, is Dest.Parent, is Dest.Profiles -> Famille.AUTRE
    else -> Famille.APPRENDRE
}

/** Vrai si la destination attend la mission du jour : les jeux. */
fun lockedUntilMission(d: Dest): Boolean = famille(d) == Famille.JOUER

/** Maths d'abord : le reste de l'accueil attend. */
@Composable
internal fun HomeGridPart2(kid: Kid, go: (Dest) -> Unit) {
    // Opens the same Dest.Maths as HomeGridPart6; only the texts differ.
    Tile("🔢", "Mes maths du jour", "Commence par là, le reste suit !", Brand.blue,
        Modifier.fillMaxWidth().height(164.dp), 1) { go(Dest.Maths(kid)) }
}

/** Bannières de saison ; grisées tant que les maths attendent. */
@Composable
internal fun HomeGridPart4(kid: Kid, go: (Dest) -> Unit, mathsLocked: Boolean) {
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        // Both banners receive mathsLocked.
        AdventBanner(kid, go, mathsLocked)
        MatchBanner(kid, go, mathsLocked)
    }
}

/** Les maths du jour, une fois ouvertes. */
@Composable
internal fun HomeGridPart6(kid: Kid, go: (Dest) -> Unit) {
    val store = LocalStore.current
    // The subtitle follows the store's mathDone for today.
    Tile("🔢", "Mes maths", if (store.mathDone(kid)) "Faites aujourd'hui ✓" else "À faire aujourd'hui",
        Brand.blue, Modifier.fillMaxWidth().height(164.dp), 1) { go(Dest.Maths(kid)) }
}

/** La mission du jour. */
@Composable
internal fun HomeGridPart8(kid: Kid, go: (Dest) -> Unit) {
    Column {
        // The mission card comes first, with the challenge card under it.
        MissionCard(kid, go)
        DefiCard(kid, go)
    }
}

/** Une tuile de la grille. */
@Composable
internal fun LazyGridItemScope.HomeGridPart9(
    i: Int, tiles: List<Pair<Triple<String, String, String>, Dest>>, colors: List<Color>,
    gamesLocked: Boolean, mathsLocked: Boolean, go: (Dest) -> Unit,
    nHeroes: Int, nMont: Int, nSons: Int, blocsOn: Boolean,
) = HomeTileItem(tiles, colors, gamesLocked, mathsLocked, go, nHeroes, nMont, nSons, blocsOn)(this, i)

/** Le bas de l'accueil : messages des parents, objectif d'équipe, décor. */
@Composable
internal fun HomeGridPart11(kid: Kid) {
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        // From top to bottom: parent messages, team card, then the extras.
        ParentMessages(kid)
        TeamCard(kid)
        HomeExtras(kid)
    }
}
