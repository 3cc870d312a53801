package fr.solnenor.ecole

import android.content.Context
import androidx.compose.ui.graphics.Color

/**
 * Les cartes à collectionner : une carte par leçon, à 3 paliers (Bronze, Argent, Or).
 */
object Cards {
    /**
     * Index 0 is the no-card placeholder, so a tier number indexes TIERS and MEDALS directly.
     */
    val TIERS = listOf("", "Bronze", "Argent", "Or")
    val MEDALS = listOf("", "🥉", "🥈", "🥇")

    // Deux teintes de dégradé par palier.
    private val TIER_COLORS = listOf(
        listOf(Color(0xFFE6E8F0), Color(0xFFD3D7E3)), // 0 : neutre
        listOf(Color(0xFFE7A16A), Color(0xFFB86B35)), // 1 : bronze
        listOf(Color(0xFFE9EDF5), Color(0xFF9EA7B8)), // 2 : argent
        listOf(Color(0xFFFFE07A), Color(0xFFE0A100))  // 3 : or
    )
    /**
     * Out-of-range tiers fall back to neutral (below 0) or gold (above 3).
     */
    fun colors(tier: Int): List<Color> = TIER_COLORS[tier.coerceIn(0, 3)]

    // Les leçons du niveau de l'enfant, plus les leçons « all » dont il a déjà une carte.
    fun lessons(s: Store, k: Kid, ctx: Context): List<Lesson> {
        val c = Content.get(ctx)
        val base = c.lessonsFor(s.level(k)) + c.languagesFor(s.level(k))
        // Les cartes déjà gagnées restent visibles, même hors des leçons du niveau.
        val seen = base.map { it.id }.toHashSet()
        return base + c.lessons.filter {
            it.kind == "lesson" && it.level == "all" && it.id !in seen && s.cardTier(k, it.id) > 0
        }
    }
    fun owned(s: Store, k: Kid, ctx: Context) = lessons(s, k, ctx).count { s.cardTier(k, it.id) > 0 }
    fun gold(s: Store, k: Kid, ctx: Context) = lessons(s, k, ctx).count { s.cardTier(k, it.id) == 3 }

    /** Le « recto » d'une carte : la phrase à mémoriser. À défaut de bloc « rule », le premier
        bloc qui n'est pas un avertissement, puis le premier bloc. */
    fun fact(l: Lesson): Pair<String, String> {
        val b = l.blocks.firstOrNull { it.type == "rule" }
            ?: l.blocks.firstOrNull { it.type != "warning" }
            ?: l.blocks.firstOrNull()
        return (b?.title ?: "À retenir") to (b?.text ?: l.intro)
    }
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
        // Only lessons with a card (tier above 0) are compared.
        val now = lessons(s, k, ctx).associate { it.id to s.cardTier(k, it.id) }.filterValues { it > 0 }
        // Premier passage : on n'annonce pas l'arriéré, on enregistre seulement l'état actuel.
        val fresh = seen.isEmpty() && !s.hasCardsSeen(k)
        // Only rises count: a lower tier than the last seen is never announced.
        val changed = now.filter { (id, t) -> t > (seen[id] ?: 0) }
        // On the first pass the current state is stored even if nothing rose, so the backlog is
        // not announced later.
        if (changed.isEmpty()) { if (fresh) s.setCardsSeen(k, now); return emptyList() }
        // Merged into the last seen state, so entries absent from now are kept.
        s.setCardsSeen(k, seen + changed)
        // Les cartes gagnées sont marquées comme nouvelles.
        s.setCardsNew(k, s.cardsNew(k) + changed.keys)
        if (fresh) return emptyList()
        val c = Content.get(ctx)
        // Highest tiers first; tier 1 is a new card, higher tiers a new frame.
        val lines = changed.entries.sortedByDescending { it.value }.take(3).map { (id, t) ->
            val title = c.lesson(id)?.title ?: id
            if (t == 1) "🃏 Nouvelle carte : $title" else "${MEDALS[t]} Carte ${TIERS[t].lowercase()} : $title"
        }
        // With 5 changes: three lines, then "🃏 et 2 autres"; with 4: "🃏 et 1 autre".
        return lines + if (changed.size > 3) listOf("🃏 et ${changed.size - 3} autre${if (changed.size > 4) "s" else ""}") else emptyList()
    }
}
