package fr.solnenor.ecole

import androidx.compose.ui.graphics.Color

/**
 * The secondary palette: inks, answer feedback colors (success, error, tip,
 * warning, rule) and one identity color per home entry. Same tool as [Brand]:
 * hex defined once here.
 */
object Pal {
    /** Main text ink. */
    val ink   = Color(0xFF1B1A3D)
    /** Softer ink. */
    val soft  = Color(0xFF5E6187)
    /** Success. */
    val good  = Color(0xFF16A369)
    /** Success background. */
    val goodBg = Color(0xFFE1F7EC)
    /** Error. */
    val bad   = Color(0xFFE07B1F)
    /** Error background. */
    val badBg = Color(0xFFFFF0DD)
    /** Tip background. */
    val tip   = Color(0xFFFFF6D6)
    /** Tip line. */
    val tipLine = Color(0xFFE5B300)
    /** Warning background. */
    val warn  = Color(0xFFFFE4E1)
    /** Warning line. */
    val warnLine = Color(0xFFE0533D)
    /** Rule background. */
    val rule  = Color(0xFFE8F0FF)
    /** Rule line. */
    val ruleLine = Color(0xFF3D6FE0)
    /** Star (gold score). */
    val star  = Color(0xFFFFB400)
    /** Entry color: lessons. */
    val lessons = Color(0xFF2D7BE9)
    /** Entry color: discovery. */
    val discover = Color(0xFF0FA8A0)
    /** Entry color: logic games. */
    val logic = Color(0xFF8E5BD8)
    /** Entry color: code (same green as [good]). */
    val code = Color(0xFF16A369)
    /** Entry color: experiments. */
    val experiments = Color(0xFFEB5A46)
    /** Entry color: game creation. */
    val create = Color(0xFFF0508C)
    /** Entry color: languages. */
    val languages = Color(0xFFF08A24)
    /** Entry color: stories. */
    val stories  = Color(0xFF3B3F8F)
    /** Entry color: duel. */
    val duel     = Color(0xFF00897B)
    /** Entry color: coach. */
    val coach    = Color(0xFFA84DE1)
    /** Grid cell: selected. */
    val pile     = Color(0xFFDCD0F5)
    /** Grid cell: given. */
    val desk     = Color(0xFFE8EAF2)
    /** Digits the kid writes (maths blue). */
    val mathC    = Color(0xFF2D7BE9)
    /** Panel background (the workshop's cards). */
    val card     = Color.White
    /** Screen background. */
    val bg       = Brand.paper
    /** Quiet line: borders, buttons that are off. */
    val muted    = Color(0xFFB9BDD0)
    /** Small captions. */
    val sub      = Color(0xFF8A8DAE)
    /** Text on the kid's colour. */
    val onkid    = Color.White
    /** The workshop's colour wheel. */
    val wheel: List<Color> get() = ART_COLORS.map { Color(it) }
    /** The kid in front wears a night theme. */
    fun isDark(): Boolean = Look.active?.let { Look.themes[it]?.night } == true
    /** Cards and stickers (the match's « Voir mes cartes »). */
    val zk       = Color(0xFF7B4DD8)
}
