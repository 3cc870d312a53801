/*
 * Builds the app's shared Compose look: a per-child Material theme, an animated blob backdrop, a
 * screen scaffold, tiles, cards, buttons, info boxes, star displays and a confetti burst. Screen
 * records the uptime at which it was first composed and publishes it through LocalScreenStart. The
 * appear() modifier used by Tile and SoftCard reads that time to decide whether to play an
 * entrance animation, so cards only animate under a Screen that has just been composed. The child
 * passed in picks the primary color, the backdrop palette and the text scale. ConfettiHost watches
 * a burst counter from outside and restarts a Confetti composable each time that counter changes.
 */
package fr.solnenor.ecole

import android.graphics.Paint
import android.os.SystemClock
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.LocalIndication
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.material3.Typography
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin
import kotlin.random.Random

/**
 * Kit d'interface : thème, fond animé, cartes, boutons et célébration
 * (confettis, étoiles qui se remplissent).
 */

/** Nunito arrondie, la police de toute l'app. */
val Nunito = FontFamily(
    Font(R.font.nunito_regular, FontWeight.Normal),
    Font(R.font.nunito_semibold, FontWeight.Medium),
    Font(R.font.nunito_semibold, FontWeight.SemiBold),
    Font(R.font.nunito_bold, FontWeight.Bold),
    Font(R.font.nunito_extrabold, FontWeight.ExtraBold),
    Font(R.font.nunito_black, FontWeight.Black),
)

/** Moment (uptime) où l'écran courant a commencé à s'afficher ; 0 hors d'un écran. */
val LocalScreenStart = compositionLocalOf { 0L }

/**
 * Maps a child to its primary color by id; null or any unrecognized id falls back to the same blue
 * as "ethan".
 */
fun kidColor(kid: Kid?): Color = when (kid?.id) {
    "ethan" -> Brand.blue
    "naelle" -> Brand.violet
    else -> Brand.blue
}

/**
 * Returns exactly three colors in every case, which Backdrop relies on when it reads indices 0 to
 * 2 of this fallback palette.
 */
fun kidColors(kid: Kid?): List<Color> = when (kid?.id) {
    "ethan" -> listOf(Brand.sky, Brand.blue, Color(0xFF2343B8))
    "naelle" -> listOf(Brand.pink, Brand.violet, Color(0xFF7A45B4))
    else -> listOf(Brand.sky, Brand.blue, Brand.violet)
}

/** La typographie Material par défaut, passée en Nunito. */
private fun typography(): Typography {
    // Starts from the default Material type scale so every size, weight and line height is kept;
    // only the font family is swapped in each of the fifteen styles below.
    val base = Typography()
    return Typography(
        displayLarge = base.displayLarge.withNunito(),
        displayMedium = base.displayMedium.withNunito(),
        displaySmall = base.displaySmall.withNunito(),
        headlineLarge = base.headlineLarge.withNunito(),
        headlineMedium = base.headlineMedium.withNunito(),
        headlineSmall = base.headlineSmall.withNunito(),
        titleLarge = base.titleLarge.withNunito(),
        titleMedium = base.titleMedium.withNunito(),
        titleSmall = base.titleSmall.withNunito(),
        bodyLarge = base.bodyLarge.withNunito(),
        bodyMedium = base.bodyMedium.withNunito(),
        bodySmall = base.bodySmall.withNunito(),
        labelLarge = base.labelLarge.withNunito(),
        labelMedium = base.labelMedium.withNunito(),
        labelSmall = base.labelSmall.withNunito(),
    )
}

/**
 * copy keeps every other attribute of the style, so the sizes from the default scale are
 * preserved.
 */
private fun TextStyle.withNunito() = copy(fontFamily = Nunito)

@Composable
fun YoozTheme(kid: Kid?, content: @Composable () -> Unit) {
    // Primary and secondary both take the child's color, so Material components tinted with either
    // look the same.
    val color = kidColor(kid)
    val scheme = lightColorScheme(
        primary = color,
        onPrimary = Color.White,
        secondary = color,
        background = Brand.paper,
        onBackground = Pal.ink,
        surface = Color.White,
        onSurface = Pal.ink,
        surfaceVariant = Color(0xFFECE9FB),
        outline = Color(0xFFB9B6D6),
    )
    // Les plus jeunes ont un texte agrandi de 20 %.
    val scale = LocalDensity.current
    // Multiplying the current fontScale keeps the user's system setting: with a system scale of
    // 1.1 a young child gets 1.32, so a 17.sp text renders like 22.44.sp, while dp sizes stay
    // unchanged because density is passed through as is.
    val factor = if (kid?.young == true) 1.2f else 1f
    // The typography does not depend on the child, so it is built once and kept across
    // recompositions; the color scheme above is rebuilt each time.
    val typo = remember { typography() }
    CompositionLocalProvider(
        LocalDensity provides Density(scale.density, scale.fontScale * factor),
    ) {
        MaterialTheme(colorScheme = scheme, typography = typo, content = content)
    }
}

/** Entrée animée : la carte arrive, glisse un peu et grossit. */
fun Modifier.appear(index: Int = 0): Modifier = composed {
    // On n'anime que si l'écran vient tout juste de s'afficher (moins de
    // 500 ms) ; sinon la carte est déjà en place.
    val start = LocalScreenStart.current
    // Evaluated once when the modifier enters composition: outside any Screen the start is 0 and
    // the card appears already settled; inside a Screen, a card composed 300 ms after the screen
    // animates, while one composed at 600 ms does not.
    val isFirstBuild = remember { start != 0L && SystemClock.uptimeMillis() - start < 500 }
    val anim = remember { Animatable(if (isFirstBuild) 0f else 1f) }
    LaunchedEffect(Unit) {
        if (isFirstBuild) {
            // Staggers cards by position: index 3 waits 180 ms before starting, so a list enters
            // one card after another.
            delay(index * 60L)
            anim.animateTo(1f)
        }
    }
    graphicsLayer {
        alpha = anim.value
        // At value 0 the card sits 26 dp lower, fully transparent and at 95 % size; all three move
        // linearly with the value toward their rest state at 1.
        translationY = (1f - anim.value) * 26.dp.toPx()
        val s = 0.95f + 0.05f * anim.value
        scaleX = s
        scaleY = s
    }
}

/** Petit rebond d'apparition. */
fun Modifier.pop(): Modifier = composed {
    // Starts at 60 % size and overshoots past 1 because of the low damping ratio, which gives the
    // bounce; it runs once per entry into composition.
    val scale = remember { Animatable(0.6f) }
    LaunchedEffect(Unit) { scale.animateTo(1f, spring(dampingRatio = 0.45f, stiffness = 400f)) }
    graphicsLayer { scaleX = scale.value; scaleY = scale.value }
}

/** Rebond au toucher. */
fun Modifier.bouncy(enabled: Boolean = true, onClick: () -> Unit): Modifier = composed {
    val interaction = remember { MutableInteractionSource() }
    // The same interaction source is handed to clickable below, so its press state drives the
    // scale.
    val pressed by interaction.collectIsPressedAsState()
    val scale by animateFloatAsState(
        if (pressed) 0.94f else 1f,
        spring(dampingRatio = 0.45f, stiffness = 500f),
        label = "appui",
    )
    // The scaling layer comes before clickable, so the ripple and the touch area are scaled along
    // with the content.
    graphicsLayer { scaleX = scale; scaleY = scale }
        .clickable(
            interactionSource = interaction,
            indication = LocalIndication.current,
            enabled = enabled,
            onClick = onClick,
        )
}

/**
 * Fond animé de l'app : quatre taches de couleur qui dérivent lentement.
 */
@Composable
fun Backdrop(
    kid: Kid?,
    modifier: Modifier = Modifier,
    dark: Boolean = false,
    content: @Composable BoxScope.() -> Unit,
) {
    // A theme palette from Look takes priority; the child palette is used only when it returns
    // null, and whichever list is used must hold at least three colors.
    val palette = Look.themeColors(kid) ?: kidColors(kid)
    val night = dark || Look.night(kid)
    // Un seul cycle suffit : les taches circulent à des phases différentes.
    val transition = rememberInfiniteTransition(label = "fond")
    // One 26-second loop from 0 to 1, restarting at 0; since each blob's angle is t times a full
    // turn, the restart lands on the same position and the motion has no jump.
    val t by transition.animateFloat(
        initialValue = 0f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(tween(26000, easing = LinearEasing), RepeatMode.Restart),
        label = "dérive",
    )
    val base = if (night) Color(0xFF10123A) else Brand.paper
    val blobAlpha = if (night) 0.30f else 0.26f
    Box(
        modifier = modifier.fillMaxSize().background(base).drawBehind {
            // Each blob circles around its anchor point, given as a fraction of the canvas, with
            // an amplitude of 4 % of the width and 5 % of the height; the radial gradient fades
            // from the blob alpha at its center to transparent at its edge.
            fun blob(color: Color, ox: Float, oy: Float, radius: Float, phase: Float) {
                // Example: at t = 0 the first blob (phase 0) sits at 0.08 + 0.04 = 12 % of the
                // width and 5 % of the height.
                val angle = t * 2f * PI.toFloat() + phase
                val cx = size.width * ox + cos(angle) * size.width * 0.04f
                val cy = size.height * oy + sin(angle) * size.height * 0.05f
                // The radius scales with the larger side, so blobs keep their relative size in
                // portrait and landscape; anchors near or past the edges (1.02, 0.98) leave only
                // part of a blob visible.
                val r = size.maxDimension * radius
                drawCircle(
                    brush = Brush.radialGradient(
                        listOf(color.copy(alpha = blobAlpha), color.copy(alpha = 0f)),
                        center = Offset(cx, cy), radius = r,
                    ),
                    radius = r, center = Offset(cx, cy),
                )
            }
            blob(palette[0], 0.08f, 0.05f, 0.42f, 0f)
            blob(palette[1], 0.95f, 0.22f, 0.40f, 2.1f)
            // This third blob ignores the palette and depends only on day or night.
            blob(if (night) Brand.violet else Brand.gold, 0.70f, 1.02f, 0.34f, 4.0f)
            blob(palette[2], 0.10f, 0.98f, 0.30f, 5.2f)
        },
        contentAlignment = Alignment.TopStart,
    ) { content() }
}

/**
 * Squelette d'écran : fond, en-tête avec retour et actions, puis le contenu.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun Screen(
    title: String,
    kid: Kid?,
    onBack: () -> Unit,
    actions: @Composable RowScope.() -> Unit = {},
    content: @Composable (PaddingValues) -> Unit,
) {
    // Moment d'affichage de l'écran, lu par appear().
    val start = remember { SystemClock.uptimeMillis() }
    // Runs after each successful composition with a non-null child, recording that child's id in
    // Look; a null child leaves the previous value untouched.
    if (kid != null) SideEffect { Look.active = kid.id }
    // Everything below, including cards built by content, reads this start time through appear().
    CompositionLocalProvider(LocalScreenStart provides start) {
    Backdrop(kid) {
        // The transparent container and app bar let the animated Backdrop show through behind the
        // header and the content.
        Scaffold(
            containerColor = Color.Transparent,
            topBar = {
                TopAppBar(
                    title = {
                        Column {
                            // A long title is cut to one line with an ellipsis, so it cannot push
                            // the back button or the actions around.
                            Text(title, maxLines = 1, overflow = TextOverflow.Ellipsis)
                        }
                    },
                    navigationIcon = {
                        IconButton(onClick = { onBack() }) {
                            Icon(Icons.AutoMirrored.Rounded.ArrowBack, contentDescription = "Retour")
                        }
                    },
                    actions = {
                        actions()
                    },
                    colors = TopAppBarDefaults.topAppBarColors(containerColor = Color.Transparent),
                )
            },
        ) { pad ->
            content(pad)
        }
    }
    }
}

/** Étoiles d'une activité (0 à 3). */
@Composable
fun StarRow(filled: Int, total: Int = 3, size: Int = 22) {
    Row(verticalAlignment = Alignment.Top) {
        for (i in 0 until total) {
            // L'étoile se dépose d'un coup quand elle est grande ; en petite
            // taille elle est simplement là.
            val on = i < filled
            // Only large filled stars (size 40 or more) start at zero and grow in; small ones and
            // empty ones are created at full size.
            val scale = remember { Animatable(if (size >= 40 && on) 0f else 1f) }
            // Keyed on on, so the effect restarts whenever a star switches between filled and
            // empty; the early return skips small and empty stars.
            LaunchedEffect(on) {
                if (size < 40 || !on) return@LaunchedEffect
                // Stars drop in one after another: the third one waits 360 ms.
                delay(i * 180L)
                scale.animateTo(1f, spring(dampingRatio = 0.35f, stiffness = 260f))
            }
            Text(
                if (on) "★" else "☆",
                color = if (on) Pal.star else Color(0xFFC9CCDA),
                fontSize = size.sp,
                modifier = Modifier.graphicsLayer {
                    scaleX = scale.value
                    scaleY = scale.value
                    // A star starting at scale 0 is turned by -40 degrees and straightens as it
                    // grows, reaching 0 degrees at full size.
                    rotationZ = (1f - scale.value) * -40f
                },
            )
        }
    }
}

/** Compteur d'étoiles. */
@Composable
fun StarCount(count: Int, modifier: Modifier = Modifier) {
    // The shadow is applied before clip, so it is drawn outside the pill instead of being cut off
    // by it.
    Row(
        modifier.shadow(6.dp, RoundedCornerShape(50), spotColor = Pal.star)
            .clip(RoundedCornerShape(50)).background(Color.White)
            .padding(horizontal = 14.dp, vertical = 7.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text("★", color = Pal.star, fontSize = 20.sp)
        Spacer(Modifier.width(6.dp))
        Text(count.toString(), color = Pal.ink, fontSize = 19.sp, fontWeight = FontWeight.Black)
    }
}

/** Pastille emoji (le héros d'une tuile ou d'une question). */
@Composable
fun EmojiBadge(emoji: String, size: Int = 60, bg: Color = Color.White.copy(alpha = 0.24f)) {
    // The emoji font is 54 % of the diameter, so the default 60 gives 32.4.sp; it is measured in
    // sp while the circle uses dp, so a larger system font scale enlarges the emoji inside a fixed
    // circle.
    Box(
        Modifier.size(size.dp).clip(CircleShape).background(bg),
        contentAlignment = Alignment.Center,
    ) { Text(emoji, fontSize = (size * 0.54f).sp) }
}

/**
 * Tuile pleine couleur, avec des cercles en filigrane et un léger
 * effet de relief.
 */
@Composable
fun Tile(
    emoji: String,
    title: String,
    subtitle: String?,
    color: Color,
    modifier: Modifier = Modifier,
    index: Int = 0,
    onClick: () -> Unit,
) {
    // Dégradé mémorisé par couleur.
    val shape = RoundedCornerShape(28.dp)
    // The gradient runs from the color lightened 30 % toward white, through the color itself, to
    // the color darkened 22 % toward navy; it is rebuilt only when the color changes.
    val gradient = remember(color) {
        Brush.linearGradient(
            listOf(lerp(color, Color.White, 0.30f), color, lerp(color, Brand.navy, 0.22f)),
        )
    }
    // Modifier order matters: appear wraps everything including the shadow, the shadow sits
    // outside the clip, the watermark circles are drawn over the gradient and clipped to the
    // rounded shape, and bouncy comes last so the press area follows the clipped tile.
    Box(
        modifier
            .appear(index)
            .shadow(10.dp, shape, ambientColor = color, spotColor = color)
            .clip(shape)
            .background(gradient)
            .drawBehind {
                // Deux cercles clairs en filigrane.
                drawCircle(Color.White.copy(alpha = 0.13f), radius = size.height * 0.62f, center = Offset(size.width * 0.92f, size.height * 0.02f))
                // Both circle centers lie near or past the tile edges, so only arcs show; on a 160
                // px tall tile the first circle has a radius of about 99 px and is centered almost
                // at the top right corner.
                drawCircle(Color.White.copy(alpha = 0.08f), radius = size.height * 0.42f, center = Offset(size.width * 0.70f, size.height * 1.05f))
            }
            .bouncy { onClick() },
        contentAlignment = Alignment.TopStart,
    ) {
        // SpaceBetween pushes the badge to the top and the titles to the bottom, whatever the
        // tile's height.
        Column(Modifier.fillMaxSize().padding(18.dp), verticalArrangement = Arrangement.SpaceBetween) {
            EmojiBadge(emoji)
            Column {
                Text(
                    title, color = Color.White, fontSize = 22.sp, fontWeight = FontWeight.Black,
                    maxLines = 1, overflow = TextOverflow.Ellipsis,
                )
                // A null subtitle leaves only the title in the bottom group.
                if (subtitle != null) {
                    Text(
                        subtitle, color = Color.White.copy(alpha = 0.92f), fontSize = 14.sp,
                        fontWeight = FontWeight.SemiBold, maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
        }
    }
}

/** Carte blanche douce, le cadre de tout le reste (leçons, résultats). */
@Composable
fun SoftCard(
    modifier: Modifier = Modifier,
    tint: Color = Brand.violet,
    fill: Color = Color.White,
    index: Int = 0,
    onClick: (() -> Unit)? = null,
    content: @Composable () -> Unit,
) {
    val shape = RoundedCornerShape(24.dp)
    // Without onClick the card gets no click handling and no press bounce; with it, bouncy comes
    // after the clip so the pressed area is the rounded card.
    Box(
        modifier
            .appear(index)
            .shadow(7.dp, shape, ambientColor = tint.copy(alpha = 0.25f), spotColor = tint.copy(alpha = 0.55f))
            .clip(shape)
            .background(fill)
            .then(if (onClick != null) Modifier.bouncy { onClick() } else Modifier),
        contentAlignment = Alignment.TopStart,
    ) { content() }
}

/** Gros bouton plein, de la taille d'un pouce de 6 ans. */
@Composable
fun BigButton(
    text: String,
    modifier: Modifier = Modifier,
    color: Color = MaterialTheme.colorScheme.primary,
    enabled: Boolean = true,
    onClick: () -> Unit,
) {
    val interaction = remember { MutableInteractionSource() }
    val pressed by interaction.collectIsPressedAsState()
    // Pressing shrinks the button to 95 % with a springy return; the same interaction source,
    // passed to Button, feeds the pressed state.
    val scale by animateFloatAsState(
        if (pressed) 0.95f else 1f,
        spring(dampingRatio = 0.45f, stiffness = 500f),
        label = "bouton",
    )
    // The height is only a minimum, so a long label wraps onto more lines and makes the button
    // taller instead of being cut.
    Button(
        onClick = onClick, enabled = enabled, interactionSource = interaction,
        modifier = modifier.heightIn(min = 58.dp).graphicsLayer { scaleX = scale; scaleY = scale },
        shape = RoundedCornerShape(20.dp),
        colors = ButtonDefaults.buttonColors(containerColor = color),
        elevation = ButtonDefaults.buttonElevation(defaultElevation = 4.dp, pressedElevation = 1.dp),
    ) {
        Text(text, fontSize = 18.sp, fontWeight = FontWeight.ExtraBold, textAlign = TextAlign.Center)
    }
}

/** Encadré du cours : attention, astuce, exemple ou règle. */
@Composable
fun InfoBox(type: String, title: String?, text: String, modifier: Modifier = Modifier) {
    // Any type other than warning, tip or example, including an unknown one, gets the rule colors
    // and the pin icon.
    val (bg, line, icon) = when (type) {
        "warning" -> Triple(Pal.warn, Pal.warnLine, "⚠️")
        "tip" -> Triple(Pal.tip, Pal.tipLine, "💡")
        "example" -> Triple(Color(0xFFF1EEFB), Color(0xFF8E5BD8), "✏️")
        else -> Triple(Pal.rule, Pal.ruleLine, "📌")
    }
    // Height at IntrinsicSize.Min lets the side stripe, which fills the maximum height, match the
    // height of the text column instead of expanding without bound.
    Row(
        modifier.fillMaxWidth().height(IntrinsicSize.Min)
            .clip(RoundedCornerShape(18.dp)).background(bg),
        verticalAlignment = Alignment.Top,
    ) {
        Box(Modifier.width(6.dp).fillMaxHeight().background(line))
        Column(Modifier.padding(14.dp)) {
            // Without a title no icon is shown either, but the 4 dp spacer below is still kept.
            if (title != null) {
                Text("$icon  $title", color = line, fontSize = 17.sp, fontWeight = FontWeight.ExtraBold)
            }
            Spacer(Modifier.height(4.dp))
            Text(text, color = Pal.ink, fontSize = 17.sp, lineHeight = 25.sp)
        }
    }
}

/** Pastille colorée (catégorie, tag). */
@Composable
fun Pill(text: String, color: Color) {
    // The background is the text color at 14 % alpha, so the pill and its label always share a
    // hue.
    Text(
        text,
        modifier = Modifier.clip(RoundedCornerShape(50)).background(color.copy(alpha = 0.14f))
            .padding(horizontal = 12.dp, vertical = 5.dp),
        color = color, fontSize = 14.sp, fontWeight = FontWeight.ExtraBold,
    )
}

/** Message d'encouragement. Jamais de honte. */
fun cheer() = listOf("Bravo !", "Super !", "Génial !", "Bien joué !", "Excellent !", "Trop fort !").random()
/**
 * Like cheer, it picks a random message on every call, so two calls in a row may return different
 * strings.
 */
fun soft() = listOf("Pas tout à fait…", "Presque !", "On regarde ensemble.", "Ce n'est pas grave, on apprend !").random()

/** Conteneur vertical centré, le gabarit des messages et des états vides. */
@Composable
fun Centered(content: @Composable ColumnScope.() -> Unit) {
    Column(
        Modifier.fillMaxSize().padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center,
        content = content,
    )
}

/** Relance des confettis à chaque nouvelle salve demandée par [Fx]. */
@Composable
fun ConfettiHost() {
    // Reading the count here makes the host recompose when it changes; 0 means no burst has been
    // requested yet.
    val bursts = Fx.bursts.intValue
    if (bursts > 0) {
        // Keying on the count discards the previous Confetti and its state and starts a fresh one,
        // so each new burst replays from the beginning with new particles, even while an earlier
        // one is still running.
        key(bursts) { Confetti(Fx.big) }
    }
}

/** Une salve de confettis (ou d'emojis) qui retombe puis s'efface. */
@Composable
fun Confetti(big: Boolean) {
    val t = remember { Animatable(0f) }
    // Big bursts last 2.6 s and small ones 1.3 s, moving linearly from 0 to 1.
    LaunchedEffect(Unit) { t.animateTo(1f, tween(if (big) 2600 else 1300, easing = LinearEasing)) }
    // Once the animation ends nothing is composed, so a finished burst leaves no canvas behind.
    if (t.value >= 1f) return
    val bits = remember {
        // Seeded from the clock, so each burst gets its own layout; remember keeps that layout
        // fixed for the burst's lifetime.
        val random = Random(System.nanoTime())
        val colors = listOf(Brand.sky, Brand.blue, Brand.violet, Brand.pink, Brand.gold, Brand.cyan)
        val count = if (big) 150 else 46
        List(count) { i ->
            if (big) {
                // Deux canons, depuis les coins du bas.
                val left = i % 2 == 0
                // Left bits (even indices) aim between -88 and -52 degrees and right bits between
                // -128 and -92, where negative angles point up on screen, so both cannons fire
                // upward and toward the middle.
                val angle = (if (left) -70f else -110f) + random.nextFloat() * 36f - 18f
                // Speed ranges from 1 to 1.9; vertical speed is stretched more than horizontal
                // (1.55 versus 1.15), since positions are fractions of the canvas.
                val speed = random.nextFloat() * 0.9f + 1f
                val rad = angle * PI.toFloat() / 180f
                Bit(
                    if (left) 0.02f else 0.98f, 1.02f,
                    cos(rad) * speed * 1.15f, sin(rad) * speed * 1.55f,
                    random.nextFloat() * 9f + 7f,
                    colors[random.nextInt(colors.size)],
                    random.nextFloat() * 900f - 450f,
                    random.nextInt(4) == 0,
                )
            } else {
                // Une gerbe vers le haut, depuis le milieu.
                val angle = random.nextFloat() * 150f + -90f - 75f
                val speed = random.nextFloat() * 0.5f + 0.35f
                val rad = angle * PI.toFloat() / 180f
                Bit(
                    0.5f, 0.42f,
                    cos(rad) * speed, sin(rad) * speed,
                    random.nextFloat() * 7f + 6f,
                    colors[random.nextInt(colors.size)],
                    random.nextFloat() * 900f - 450f,
                    random.nextInt(4) == 0,
                )
            }
        }
    }
    // When Look provides confetti emoji, the string is split into graphemes so each emoji is drawn
    // whole; null leaves only plain confetti.
    val emojis = remember { Look.confettiEmoji()?.let { graphemes(it) } }
    // A single Paint is reused for every emoji in every frame, centered horizontally on the bit's
    // position.
    val paint = remember { Paint(Paint.ANTI_ALIAS_FLAG).apply { textAlign = Paint.Align.CENTER } }
    Canvas(Modifier.fillMaxSize()) {
        val p = t.value
        val gravity = if (big) 1.7f else 1.1f
        // Fondu sur le dernier quart de l'animation.
        val fade = ((1f - p) / 0.25f).coerceIn(0f, 1f)
        bits.forEachIndexed { i, bit ->
            val x = (bit.x + bit.vx * p) * size.width
            // Positions follow a ballistic path in canvas fractions. Example: a left big-burst bit
            // at -70 degrees and speed 1 has vx ≈ 0.39 and vy ≈ -1.46; at p = 0.5 it sits at x ≈
            // 0.22 and y ≈ 1.02 - 0.73 + 0.43 ≈ 0.72, and it peaks near p ≈ 0.43.
            val y = (bit.y + bit.vy * p + gravity * p * p) * size.height
            val s = bit.size.dp.toPx()
            val color = bit.color.copy(alpha = fade)
            // With emoji available, every even bit becomes an emoji, cycling through the list by i
            // / 2; odd bits stay paper shapes.
            if (!emojis.isNullOrEmpty() && i % 2 == 0) {
                // Emoji are drawn at 2.6 times the bit size and spin at only 30 % of the bit's
                // rate.
                paint.textSize = 2.6f * s
                // Android Paint takes alpha as an integer from 0 to 255, hence the conversion of
                // the fade.
                paint.alpha = (fade * 255).toInt()
                rotate(bit.spin * p * 0.3f, Offset(x, y)) {
                    drawContext.canvas.nativeCanvas.drawText(emojis[(i / 2) % emojis.size], x, y, paint)
                }
            } else if (bit.round) {
                // About one bit in four (nextInt(4) == 0) is a dot; the others are rectangles 1 by
                // 0.6 of their size that turn up to 450 degrees either way over the burst.
                drawCircle(color, s * 0.5f, Offset(x, y))
            } else {
                rotate(bit.spin * p, Offset(x, y)) {
                    drawRect(color, Offset(x - s / 2, y - s * 0.3f), Size(s, 0.6f * s))
                }
            }
        }
    }
}

/** Emoji qui flotte doucement de haut en bas. */
@Composable
fun Floating(emoji: String, size: Int, index: Int = 0) {
    // Each index gets a longer period (index 2 takes 2800 ms per leg), so several floating emoji
    // fall out of step; Reverse makes the motion swing back and forth without a jump.
    val y by rememberInfiniteTransition(label = "flotte").animateFloat(
        initialValue = -1f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(
            tween(index * 300 + 2200, easing = FastOutSlowInEasing),
            RepeatMode.Reverse,
        ),
        label = "y",
    )
    Text(
        emoji,
        modifier = Modifier.graphicsLayer {
            // y runs from -1 to 1, so the emoji moves up to 7 dp each way and tilts up to 3
            // degrees.
            translationY = y * 7.dp.toPx()
            rotationZ = y * 3f
        },
        fontSize = size.sp,
    )
}
