package fr.solnenor.ecole

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.currentStateAsState
import androidx.lifecycle.repeatOnLifecycle
import kotlinx.coroutines.delay

/** Le Store de l'app, fourni par MainActivity. */
val LocalStore = staticCompositionLocalOf<Store> { error("Store non fourni") }

/** Racine : une pile de destinations ; la première est le choix de l'enfant. */
@Composable
fun App() {
    val store = LocalStore.current
    // Avec un propriétaire, la tablette s'ouvre sur son accueil, le choix du profil dessous.
    val stack = remember {
        mutableStateListOf<Dest>(Dest.Profiles).apply { KIDS.firstOrNull { it.id == store.owner() }?.let { add(Dest.Home(it)) } }
    }
    // Une destination verrouillée pour l'enfant (maths d'abord, jeux après la mission) ne s'ouvre pas.
    val go: (Dest) -> Unit = { d ->
        val k = d.kid ?: stack.last().kid
        if (k == null || !(store.mathsLocked(k) && lockedUntilMaths(d) || store.gamesLocked(k) && lockedUntilMission(d))) stack.add(d)
    }
    val back: () -> Unit = { if (stack.size > 1) stack.removeAt(stack.lastIndex) }
    BackHandler(stack.size > 1) { back() }
    val dest = stack.last()
    val kid = dest.kid
    val timeUp = remember(kid) { mutableStateOf(false) }
    // Revu à chaque écran et à chaque changement du Store (limite, rallonge, nouveau jour).
    LaunchedEffect(kid, dest) { snapshotFlow { store.version.intValue }.collect { timeUp.value = kid != null && store.timeUp(kid) } }
    // Le temps d'un enfant compte tant qu'un de ses écrans est au premier plan, dans la famille de l'écran.
    val shown by rememberUpdatedState(dest)
    // Une partie à deux s'arrête avec le temps de l'enfant.
    SideEffect { Room.timeUp = kid != null && timeUp.value }
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    LaunchedEffect(kid) {
        if (kid == null) return@LaunchedEffect
        lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) {
            while (true) {
                delay(TICK_S * 1000L)
                store.addSeconds(kid, TICK_S, famille(shown))
                if (store.timeUp(kid)) timeUp.value = true
            }
        }
    }
    YoozTheme(kid) {
        Box {
            AppScreensContent(dest, go, back, stack)()
            // Plus de temps : l'écran du dessus, sauf pour les histoires qu'il propose.
            if (kid != null && timeUp.value && dest !is Dest.StoriesList && dest !is Dest.StoryView)
                AppScreensTimeUpScreen(kid, store, stack, timeUp)()
            KidRoomHost(kid, go)
        }
    }
}

/** Les invitations du partenaire, par-dessus l'écran ; en mission ou avant les maths, sans « Jouer ». */
@Composable
private fun KidRoomHost(kid: Kid?, go: (Dest) -> Unit) {
    val store = LocalStore.current
    store.version.intValue
    val resumed = LocalLifecycleOwner.current.lifecycle.currentStateAsState().value.isAtLeast(Lifecycle.State.RESUMED)
    val maths = kid != null && store.mathsLocked(kid)
    RoomHost(kid, resumed, kid != null && store.blocsOn(kid), true, maths || kid != null && store.gamesLocked(kid), maths, go)
}

/** Pas du décompte du temps d'écran, en secondes. */
private const val TICK_S = 10

/** L'enfant d'une destination, s'il y en a un. */
val Dest.kid: Kid? get() = javaClass.methods.firstOrNull { it.name == "getKid" && it.parameterCount == 0 }?.invoke(this) as? Kid

/** Un écran par destination. */
@Composable
fun ScreenFor(dest: Dest, go: (Dest) -> Unit, back: () -> Unit, replaceTop: (Dest) -> Unit) {
    when (dest) {
        is Dest.Profiles -> ProfilesScreen(go)
        is Dest.Home -> HomeScreen(dest.kid, go, back)
        is Dest.StoriesList -> StoryList(dest.kid, go, back)
        is Dest.Defi -> DefiScreen(dest.kid, back)
        is Dest.StoryView -> StoryScreen(dest.kid, dest.id, back)
        is Dest.Serial -> SerialScreen(dest.kid, go, back)
        is Dest.Heroes -> HeroesScreen(dest.kid, go, back)
        is Dest.Logic -> LogicMenu(dest.kid, go, back)
        is Dest.Memory -> MemoryScreen(dest.kid, back)
        is Dest.Sudoku -> SudokuScreen(dest.kid, back)
        is Dest.Sequence -> SequenceScreen(dest.kid, back)
        is Dest.Pont -> PontScreen(dest.kid, back)
        is Dest.Pousse -> PousseScreen(dest.kid, back)
        is Dest.Glisse -> GlisseScreen(dest.kid, back)
        is Dest.Code -> CodeMenu(dest.kid, go, back)
        // Après le dernier niveau, « suivant » ramène au menu.
        is Dest.CodeLevel -> CodeScreen(dest.kid, dest.n, back) {
            if (dest.n >= getCODE_LEVELS().size) back() else replaceTop(Dest.CodeLevel(dest.kid, dest.n + 1))
        }
        is Dest.Lessons -> LessonsScreen(dest.kid, ListMode.LESSONS, go, back)
        is Dest.Discover -> LessonsScreen(dest.kid, ListMode.DISCOVERY, go, back)
        is Dest.Languages -> LessonsScreen(dest.kid, ListMode.LANGUAGES, go, back)
        is Dest.LessonView -> LessonScreen(dest.kid, dest.id, go, back)
        is Dest.Quiz -> QuizScreen(dest.kid, dest.id, dest.review, back, replaceTop)
        is Dest.Cards -> CardsScreen(dest.kid, go, back)
        is Dest.Errors -> ErrorsScreen(dest.kid, back)
        is Dest.Experiments -> ExperimentsScreen(dest.kid, go, back)
        is Dest.ExperimentView -> ExperimentScreen(dest.kid, dest.id, back)
        is Dest.Parent -> ParentScreen(back)
        is Dest.Shop -> ShopScreen(dest.kid, dest.tab, back)
        is Dest.Eco -> EcoScreen(dest.kid, dest.tab, go, back)
        is Dest.Rewards -> RewardsScreen(dest.kid, back)
        is Dest.Stand -> StandScreen(dest.kid, back)
        is Dest.Advent -> AdventScreen(dest.kid, back)
        is Dest.Montessori -> MontessoriScreen(dest.kid, go, back)
        is Dest.MontessoriGame -> MontessoriGameScreen(dest.kid, dest.id, back)
        is Dest.Sons -> SonsScreen(dest.kid, go, back)
        is Dest.SonsGame -> SonsGameScreen(dest.kid, dest.id, dest.level, back)
        is Dest.Cine -> CineScreen(dest.kid, back)
        is Dest.Create -> CreateMenu(dest.kid, go, back)
        is Dest.Art -> ArtScreen(dest.kid, dest.mode, dest.page, dest.resume, dest.idea, back)
        is Dest.Gallery -> ArtGallery(dest.kid, go, back)
        is Dest.Train -> TrainMenu(dest.kid, go, back)
        is Dest.Coach -> CoachScreen(dest.kid, back)
        is Dest.CoachFr -> FrenchCoachScreen(dest.kid, back)
        is Dest.Dictation -> DictationScreen(dest.kid, back)
        is Dest.Tables -> TablesScreen(dest.kid, back)
        is Dest.Problems -> ProblemsScreen(dest.kid, back)
        is Dest.Tracing -> TracingScreen(dest.kid, back)
        is Dest.Cap6 -> Cap6Screen(dest.kid, go, back)
        is Dest.ReadAloud -> ReadAloudScreen(dest.kid, back)
        is Dest.Maths -> MathsScreen(dest.kid, back)
        is Dest.Escape -> EscapeScreen(dest.kid, back)
        is Dest.World -> WorldScreen(dest.kid, back)
        is Dest.Match -> MatchScreen(dest.kid, go, back)
        is Dest.Blocs -> BlocsScreen(dest.kid, go, back)
        is Dest.BlocsPlay -> BlocsPlayScreen(dest.kid, dest.n, dest.duo, back, replaceTop)
        is Dest.Isles -> IslesScreen(dest.kid, dest.duo, go, back)
        is Dest.Duel -> DuelScreen(back)
    }
}
