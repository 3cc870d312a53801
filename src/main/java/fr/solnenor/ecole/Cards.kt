/*
 * Shows one collectible card per lesson, with a tier from 0 (not yet earned) to 3 (gold) read
 * through Store.cardTier. The Cards object decides which lessons have a card, counts owned and
 * gold cards, pulls the front text and tip out of a lesson's blocks, and compares current tiers
 * with the last recorded ones to build announcement lines. CardsScreen reads the store version so
 * it redraws when data changes, passes per-lesson tiers to the grid, and opens CardDialog when the
 * grid stores a lesson in the shared open state. The dialog then sends the child either to a
 * review quiz or to the lesson.
 */
package fr.solnenor.ecole

import android.content.Context
import androidx.compose.ui.graphics.Color
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

/**
 * Les cartes à collectionner : une carte par leçon, à 3 paliers (Bronze, Argent, Or).
 */
object Cards {
    /**
     * Both lists are indexed directly by tier, so index 0 is an empty placeholder: tier 2 gives
     * "Argent" and 🥈.
     */
    val TIERS = listOf("", "Bronze", "Argent", "Or")
    /**
     * isCardLine drops the empty first entry on purpose, because every string starts with the
     * empty string and would otherwise count as a card line.
     */
    val MEDALS = listOf("", "🥉", "🥈", "🥇")

    // Deux teintes de dégradé par palier.
    private val TIER_COLORS = listOf(
        listOf(Color(0xFFE6E8F0), Color(0xFFD3D7E3)), // 0 : neutre
        listOf(Color(0xFFE7A16A), Color(0xFFB86B35)), // 1 : bronze
        listOf(Color(0xFFE9EDF5), Color(0xFF9EA7B8)), // 2 : argent
        listOf(Color(0xFFFFE07A), Color(0xFFE0A100))  // 3 : or
    )
    /**
     * Out-of-range tiers are clamped, so tier 5 gets the gold colors and -1 the neutral ones;
     * index 1 of the result is the darker shade, which is used for the shadow and the dialog
     * heading.
     */
    fun colors(tier: Int): List<Color> = TIER_COLORS[tier.coerceIn(0, 3)]

    // Les leçons du niveau de l'enfant, plus les leçons « all » dont il a déjà une carte.
    fun lessons(s: Store, k: Kid, ctx: Context): List<Lesson> {
        val c = Content.get(ctx)
        // The base list is the child's level lessons followed by that level's language lessons.
        val base = c.lessonsFor(s.level(k)) + c.languagesFor(s.level(k))
        // Les cartes déjà gagnées restent visibles, même hors des leçons du niveau.
        val seen = base.map { it.id }.toHashSet()
        // The id set stops an "all" lesson that is already in the base from being added twice; an
        // "all" lesson is added only if its kind is "lesson" and the child has reached tier 1 or
        // more on it.
        return base + c.lessons.filter {
            it.kind == "lesson" && it.level == "all" && it.id !in seen && s.cardTier(k, it.id) > 0
        }
    }
    /**
     * Both counts use the same list as the screen, so earned "all" cards are included.
     */
    fun owned(s: Store, k: Kid, ctx: Context) = lessons(s, k, ctx).count { s.cardTier(k, it.id) > 0 }
    fun gold(s: Store, k: Kid, ctx: Context) = lessons(s, k, ctx).count { s.cardTier(k, it.id) == 3 }

    /** Le « recto » d'une carte : la phrase à mémoriser. À défaut de bloc « rule », le premier
        bloc qui n'est pas un avertissement, puis le premier bloc. */
    fun fact(l: Lesson): Pair<String, String> {
        // Fallback order: the rule block, else the first non-warning block, else any first block;
        // with no blocks at all, the result is the title "À retenir" with the lesson intro.
        val b = l.blocks.firstOrNull { it.type == "rule" }
            ?: l.blocks.firstOrNull { it.type != "warning" }
            ?: l.blocks.firstOrNull()
        return (b?.title ?: "À retenir") to (b?.text ?: l.intro)
    }
    /**
     * Returns null when the lesson has no tip block, and CardDialog then leaves out the tip box.
     */
    fun tip(l: Lesson): String? = l.blocks.firstOrNull { it.type == "tip" }?.text

    /** Une ligne de carte : une nouvelle carte, ou un cadre gagné. */
    fun isCardLine(s: String): Boolean =
        s.startsWith("🃏") || MEDALS.drop(1).any { s.startsWith(it) }

    /**
     * Compare l'état des cartes au dernier vu et renvoie les lignes à montrer (au plus trois
     * cartes, puis un résumé). Le premier appel sert juste à mémoriser l'état de départ,
     * sans rien annoncer.
     */
    fun check(s: Store, k: Kid, ctx: Context): List<String> {
        val seen = s.cardsSeen(k)
        // Only earned cards are kept, so a tier-0 lesson never appears as a change.
        val now = lessons(s, k, ctx).associate { it.id to s.cardTier(k, it.id) }.filterValues { it > 0 }
        // Premier passage : on n'annonce pas l'arriéré, on enregistre seulement l'état actuel.
        val fresh = seen.isEmpty() && !s.hasCardsSeen(k)
        // A card counts as changed only if its tier rose; a missing entry counts as 0. Example:
        // seen {a:1}, now {a:2, b:1} gives changed {a:2, b:1}.
        val changed = now.filter { (id, t) -> t > (seen[id] ?: 0) }
        if (changed.isEmpty()) { if (fresh) s.setCardsSeen(k, now); return emptyList() }
        // Adding the map overwrites only the raised entries and leaves every other entry as it
        // was.
        s.setCardsSeen(k, seen + changed)
        // Les cartes gagnées sont marquées comme nouvelles.
        s.setCardsNew(k, s.cardsNew(k) + changed.keys)
        if (fresh) return emptyList()
        val c = Content.get(ctx)
        // The highest tiers come first and at most three get their own line. Example: five changes
        // give three lines plus "🃏 et 2 autres"; four changes give "et 1 autre".
        val lines = changed.entries.sortedByDescending { it.value }.take(3).map { (id, t) ->
            val title = c.lesson(id)?.title ?: id
            // Tier 1 is announced as a new card; higher tiers use their medal and lowercased tier
            // name.
            if (t == 1) "🃏 Nouvelle carte : $title" else "${MEDALS[t]} Carte ${TIERS[t].lowercase()} : $title"
        }
        return lines + if (changed.size > 3) listOf("🃏 et ${changed.size - 3} autre${if (changed.size > 4) "s" else ""}") else emptyList()
    }
}

@Composable
fun CardsScreen(kid: Kid, go: (Dest) -> Unit, back: () -> Unit) {
    val store = LocalStore.current
    // Reading the state value subscribes this composable, so any store update triggers
    // recomposition.
    store.version.intValue    // lu pour recomposer quand le store change
    val ctx = LocalContext.current
    val catalog = Content.get(ctx)
    val level = store.level(kid)
    // The lesson list is cached per level only, while the tiers on the next line are recomputed on
    // every recomposition.
    val lessons = remember(level) { Cards.lessons(store, kid, ctx) }
    val tiers = lessons.associate { it.id to store.cardTier(kid, it.id) }
    val collected = store.cardsNew(kid) // nouvelles cartes
    // The state object itself is passed to the grid so a tapped card can set it; null means no
    // dialog.
    val openState = remember { mutableStateOf<Lesson?>(null) }
    var open by openState
    val bySubject = lessons.groupBy { it.subject }
    Screen("Mes cartes de savoir", kid, back) { p ->
        // Contenu scrollable unique
        BoxWithConstraints(
            modifier = Modifier.padding(p).fillMaxSize()
                .padding(horizontal = 20.dp),
        ) {
            // La grille des cartes : une colonne par 170 dp, paliers puis matières.
            CardsGridContent(this, tiers, lessons, bySubject, catalog, collected, store, kid, openState)
        }
    }
    // The delegated var is copied to a local so the null check can smart-cast it.
    val opened = open
    if (opened != null) {
        // The tier is read again from the store, and the subject emoji falls back to 📘.
        CardDialog(kid, opened, store.cardTier(kid, opened.id),
            catalog.subjects[opened.subject]?.emoji ?: "📘", go) { open = null }
    }
}

/**
 * Petite carte de savoir, style jeu de cartes : grisée « à gagner » tant
 * que son grade vaut 0, en couleurs selon le grade sinon.
 */
@Composable
fun KnowledgeCard(
    l: Lesson,
    tier: Int,
    emoji: String,
    isNew: Boolean,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    // The 0.72 aspect ratio makes the card taller than it is wide, whatever width the grid gives
    // it.
    val shape = RoundedCornerShape(18.dp)
    val colors = Cards.colors(tier)
    Box(
        modifier = modifier
            .aspectRatio(0.72f)
            .shadow(if (tier > 0) 8.dp else 2.dp, shape, spotColor = colors[1])
            .clip(shape)
            .background(Brush.linearGradient(colors))
            .border(3.dp, Color.White.copy(alpha = if (tier > 0) 0.85f else 0.5f), shape)
            .drawBehind {
                // Reflet brillant : la carte en OR brille.
                if (tier == 3) drawCircle(
                    color = Color.White.copy(alpha = 0.25f),
                    radius = size.minDimension * 0.6f,
                    center = Offset(size.width * 0.85f, size.height * 0.08f),
                )
            }
            .bouncy(onClick = onClick),
        contentAlignment = Alignment.TopStart,
    ) {
        Column(
            modifier = Modifier.fillMaxSize().padding(10.dp),
            verticalArrangement = Arrangement.SpaceBetween,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top,
            ) {
                // Médaille du grade (rien tant que la carte n'est pas gagnée).
                Text(if (tier > 0) Cards.MEDALS[tier] else "", fontSize = 20.sp)
                if (isNew) Text("Nouveau",
                    Modifier.clip(RoundedCornerShape(50)).background(Pal.bad)
                        .padding(horizontal = 7.dp, vertical = 2.dp),
                    color = Color.White, fontSize = 12.sp, fontWeight = FontWeight.Black)
            }
            Box(
                Modifier.size(58.dp).clip(CircleShape).background(Color.White.copy(alpha = 0.6f)),
                contentAlignment = Alignment.Center,
            ) {
                // Emoji de la matière, estompé tant que la carte n'est pas gagnée.
                Text(if (tier > 0) emoji else "❔", fontSize = 30.sp,
                    modifier = Modifier.graphicsLayer { alpha = if (tier > 0) 1f else 0.5f })
            }
            Text(
                l.title,
                color = if (tier > 0) Pal.ink else Pal.soft,
                fontSize = 15.sp, fontWeight = FontWeight.ExtraBold,
                textAlign = TextAlign.Center, lineHeight = 18.sp,
                maxLines = 3, overflow = TextOverflow.Ellipsis,
            )
        }
    }
}

/** Détail d'une carte : la règle + une astuce, et la révision à portée. */
@Composable
private fun CardDialog(
    kid: Kid, lesson: Lesson, tier: Int, emoji: String,
    go: (Dest) -> Unit, close: () -> Unit
) {
    val store = LocalStore.current
    // The rule text is computed even for unearned cards but is only displayed when tier > 0.
    val (rule, detail) = Cards.fact(lesson)
    val tip = Cards.tip(lesson)
    // Turning off the platform width lets the column set the width itself: 90% of the screen,
    // capped at 520 dp.
    Dialog(
        onDismissRequest = close,
        properties = DialogProperties(usePlatformDefaultWidth = false),
    ) {
        val colors = Cards.colors(tier)
        Column(
            Modifier.widthIn(max = 520.dp).fillMaxWidth(.9f).pop()
                .clip(RoundedCornerShape(30.dp))
                .background(Brush.verticalGradient(colors))
                .padding(6.dp)
                .testTag("card-dialog"),
        ) {
            Column(
                Modifier.clip(RoundedCornerShape(26.dp)).background(Color.White)
                    .verticalScroll(rememberScrollState())
                    .padding(22.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text(
                    if (tier > 0) "${Cards.MEDALS[tier]} " +
                        "Carte ${Cards.TIERS[tier].lowercase()}" else "Carte à gagner",
                    color = colors[1], fontSize = 17.sp, fontWeight = FontWeight.Black,
                )
                Floating(if (tier > 0) emoji else "❔", 54)
                Text(lesson.title, color = Pal.ink, fontSize = 26.sp,
                    fontWeight = FontWeight.Black, textAlign = TextAlign.Center)
                Spacer(Modifier.height(12.dp))
                if (tier > 0) {
                    InfoBox("rule", rule, detail)
                    if (tip != null) { Spacer(Modifier.height(10.dp)); InfoBox("tip", "Astuce", tip) }
                } else {
                    Text("Finis cette leçon pour gagner sa carte et découvrir ce qu'il faut en retenir.",
                        color = Pal.soft, fontSize = 18.sp, textAlign = TextAlign.Center)
                }
                Spacer(Modifier.height(12.dp))
                // Tier 0 has no hint, because the unearned message above already tells the child
                // what to do.
                val hint = when (tier) {
                    1 -> "Réussis ses révisions pour la faire passer en argent 🥈."
                    2 -> "Encore quelques révisions et elle passe en or 🥇."
                    3 -> "Carte en or : tu sais cette leçon par cœur !"
                    else -> null
                }
                if (hint != null) Text(hint, color = Pal.soft, fontSize = 16.sp,
                    fontWeight = FontWeight.SemiBold, textAlign = TextAlign.Center)
                Spacer(Modifier.height(14.dp))
                // The review button appears only for an earned card of kind "lesson" whose review
                // the store reports as due; every other case offers to play the lesson.
                if (tier > 0 && lesson.kind == "lesson" && store.reviewDue(kid, lesson.id)) {
                    BigButton("Réviser maintenant 🔁", Modifier.fillMaxWidth(), Pal.logic) {
                        // The dialog is closed before navigating so it does not stay open over the
                        // destination screen.
                        close(); go(Dest.Quiz(kid, lesson.id, true))
                    }
                } else {
                    BigButton(if (tier > 0) "Rejouer la leçon" else "Faire la leçon",
                        Modifier.fillMaxWidth()) {
                        close(); go(Dest.LessonView(kid, lesson.id))
                    }
                }
                Spacer(Modifier.height(8.dp))
                TextButton(onClick = close) { Text("Fermer") }
            }
        }
    }
}
