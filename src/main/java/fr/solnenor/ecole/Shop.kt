/*
 * Builds the shop's catalogue from the built-in lists and from two JSON assets that are read once
 * and cached. It filters the catalogue per kid and picks a seeded daily showcase and a weekly pair
 * of legendary items, both stable for their day or week. Prices start from the item's base price
 * and are adjusted by the weekly sale slot, by featured status and by recent purchase demand; a
 * lower held price wins. `buy`, `hold` and `equip` write through `Store`, and `buy` and `equip`
 * then call `Look.sync`. The composables read `store.version.intValue` so that they recompose
 * after those writes. They draw the three-tab shop screen, the item dialog, avatars with rotating
 * frame rings, dance animations, per-slot previews and animated stickers.
 */
package fr.solnenor.ecole

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import java.time.Duration
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlin.random.Random
import kotlinx.coroutines.delay
import org.json.JSONObject
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.SideEffect
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.layout.ContentScale
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.ui.graphics.graphicsLayer
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.sin
import androidx.compose.ui.geometry.Offset
import androidx.compose.animation.core.RepeatMode
import java.text.BreakIterator

/**
 * Boutique : catalogue des objets, tirages du jour et de la semaine, prix et achats.
 */
object Shop {

    /**
     * Length in days of the demand window: `demand` keeps log entries whose age is 0 through 13
     * days.
     */
    const val DEMAND_DAYS = 14
    /**
     * These percentages match the multipliers written as literals in `price`: 1.1 for demand, 1.2
     * for featured items and 0.7 for sales.
     */
    const val DEMAND_PCT = 10
    const val HOLD_DAYS = 7
    const val RARE_PCT = 20
    const val SALE_PCT = 30

    /**
     * Cache for `imageItems`. Null means the asset has not been read yet. After the first call it
     * holds the list, even an empty one, so a failed read is not retried.
     */
    private var images141: List<ShopItem>? = null
    /**
     * Directory listing of `assets/isles`, shared by every `hasCharacter` lookup. It stays null,
     * and is listed again next time, when listing fails.
     */
    private var isleFiles: Set<String>? = null
    /**
     * Cache for `outfits`, with the same rule: it is filled once, even with an empty list.
     */
    private var outfitsCache: List<ShopItem>? = null

    /**
     * `ShopItem`'s positional arguments, as these helpers use them, are: id, slot, name, rarity,
     * kid, colours, emoji, text, animated, night, event and image. Frames set the colours and the
     * animated flag, which makes `frameRing` spin the ring.
     */
    private fun frame(id: String, n: String, r: Rarity, c: List<Long>, a: Boolean = false): ShopItem =
        ShopItem("f-$id", Slot.FRAME, n, r, null, c, "", "", a, false, null, false)

    /**
     * The `night` flag makes `ItemPreview` draw the theme on a dark background instead of
     * `Brand.paper`.
     */
    private fun theme(id: String, n: String, r: Rarity, c: List<Long>, night: Boolean = false): ShopItem =
        ShopItem("t-$id", Slot.THEME, n, r, null, c, "", "", false, night, null, false)

    /**
     * The emoji string is what `HatMark` shows for hats that have no image.
     */
    private fun hat(id: String, n: String, r: Rarity, e: String): ShopItem =
        ShopItem("h-$id", Slot.HAT, n, r, null, emptyList(), e, "", false, false, null, false)

    /**
     * When `kid` is given, the item is offered to that kid id only, because `all` filters on it.
     */
    private fun conf(id: String, n: String, r: Rarity, e: String, kid: String? = null): ShopItem =
        ShopItem("c-$id", Slot.CONFETTI, n, r, kid, emptyList(), e, "", false, false, null, false)

    /**
     * The raw id is stored as the item's text, and `rememberDance` matches that text against its
     * animation kinds. The "d-" prefix appears only in the item id.
     */
    private fun dance(id: String, n: String, r: Rarity): ShopItem =
        ShopItem("d-$id", Slot.DANCE, n, r, null, emptyList(), "", id, false, false, null, false)

    /**
     * The display name is also stored as the text that previews and the locker show in quotes. A
     * kid id is required, so each title belongs to exactly one kid.
     */
    private fun title(id: String, n: String, r: Rarity, kid: String): ShopItem =
        ShopItem("ti-$id", Slot.TITLE, n, r, kid, emptyList(), "", n, false, false, null, false)

    /**
     * Each frame's colour list feeds the sweep gradient in `frameRing`. Some lists repeat their
     * first colour at the end, so the sweep closes without a seam. Entries passed `true` spin.
     */
    val FRAMES: List<ShopItem> = listOf(
        frame("sky", "Bleu ciel", Rarity.COMMON, listOf(4287615999L, 4281170921L)),
        frame("mint", "Menthe", Rarity.COMMON, listOf(4290048208L, 4281054835L)),
        frame("coral", "Corail", Rarity.COMMON, listOf(4294951592L, 4294929242L)),
        frame("gold", "Or", Rarity.RARE, listOf(4294963624L, 4293306368L, 4290083584L, 4294959206L)),
        frame("rainbow", "Arc-en-ciel", Rarity.RARE,
            listOf(4294921549L, 4294944563L, 4294959437L, 4283226468L, 4282223615L, 4287519991L, 4294921549L)),
        frame("fire", "Flammes", Rarity.RARE,
            listOf(4294959437L, 4294937088L, 4293209383L, 4294937088L, 4294959437L)),
        frame("ice", "Glace", Rarity.RARE, listOf(4294967295L, 4289260543L, 4283417591L, 4294967295L)),
        frame("candy", "Bonbon", Rarity.RARE,
            listOf(4294937286L, 4294967295L, 4294937286L, 4294967295L, 4294937286L)),
        frame("jungle", "Jungle", Rarity.RARE, listOf(4287353930L, 4281240378L, 4291685243L, 4281240378L)),
        frame("neon", "Néon", Rarity.EPIC, listOf(4294912982L, 4278248959L, 4294912982L), true),
        frame("galaxy", "Galaxie", Rarity.EPIC, listOf(4279964772L, 4287519991L, 4294930392L, 4279964772L), true),
        frame("thunder", "Éclair", Rarity.EPIC, listOf(4294960640L, 4279966269L, 4294960640L, 4279966269L), true),
        frame("diamond", "Diamant", Rarity.LEGEND,
            listOf(4294967295L, 4290376703L, 4292458751L, 4294967295L, 4288604159L), true),
        frame("sun", "Soleil d'or", Rarity.LEGEND, listOf(4294964912L, 4294948864L, 4294932992L, 4294959206L), true),
    )

    /**
     * `ItemPreview` reads exactly the first three colours of a theme, one per glow spot. Every
     * theme here lists three colours.
     */
    val THEMES: List<ShopItem> = listOf(
        theme("ocean", "Océan", Rarity.COMMON, listOf(4283417591L, 4278356177L, 4278278043L)),
        theme("meadow", "Prairie", Rarity.COMMON, listOf(4290111595L, 4283215696L, 4281236786L)),
        theme("sunset", "Coucher de soleil", Rarity.RARE, listOf(4294947655L, 4294930321L, 4288372197L)),
        theme("candy", "Bonbon", Rarity.RARE, listOf(4294944469L, 4294930357L, 4291324922L)),
        theme("forest", "Forêt magique", Rarity.RARE, listOf(4284737214L, 4280329118L, 4281166415L)),
        theme("lavender", "Lavande", Rarity.RARE, listOf(4292327935L, 4289166312L, 4286274756L)),
        theme("volcano", "Volcan", Rarity.EPIC, listOf(4294946816L, 4294921754L, 4287307294L)),
        theme("glacier", "Glacier", Rarity.EPIC, listOf(4292934655L, 4287552757L, 4284131814L)),
        theme("desert", "Désert doré", Rarity.EPIC, listOf(4294959770L, 4294228290L, 4292444715L)),
        theme("space", "Espace", Rarity.EPIC, listOf(4285293567L, 4282003384L, 4294930392L), true),
        theme("aurora", "Aurore boréale", Rarity.LEGEND, listOf(4281991070L, 4278239999L, 4289813759L), true),
        theme("rainbow", "Arc-en-ciel", Rarity.LEGEND, listOf(4294925918L, 4294957373L, 4283275007L)),
    )

    val HATS: List<ShopItem> = listOf(
        hat("cap", "Casquette", Rarity.COMMON, "\ud83e\udde2"),
        hat("glasses", "Lunettes de soleil", Rarity.COMMON, "\ud83d\udd76\ufe0f"),
        hat("bow", "Nœud", Rarity.COMMON, "\ud83c\udf80"),
        hat("flower", "Fleur", Rarity.COMMON, "\ud83c\udf38"),
        hat("tophat", "Chapeau haut-de-forme", Rarity.RARE, "\ud83c\udfa9"),
        hat("star", "Étoile", Rarity.RARE, "\u2b50"),
        hat("headset", "Casque audio", Rarity.RARE, "\ud83c\udfa7"),
        hat("grad", "Toque de savant", Rarity.RARE, "\ud83c\udf93"),
        hat("medal", "Médaille d'or", Rarity.EPIC, "\ud83e\udd47"),
        hat("wand", "Baguette magique", Rarity.EPIC, "\ud83e\ude84"),
        hat("rainbow", "Arc-en-ciel", Rarity.EPIC, "\ud83c\udf08"),
        hat("crown", "Couronne", Rarity.EPIC, "\ud83d\udc51"),
        hat("diamond", "Diamant", Rarity.LEGEND, "\ud83d\udc8e"),
        hat("flame", "Flamme", Rarity.LEGEND, "\ud83d\udd25"),
    )

    /**
     * The emoji strings are split into graphemes and repeated to fill the preview. The kid
     * argument reserves some entries for one kid.
     */
    val CONFETTI: List<ShopItem> = listOf(
        conf("stars", "Étoiles", Rarity.COMMON, "\u2b50\u2728"),
        conf("hearts", "Cœurs", Rarity.COMMON, "\u2764\ufe0f\ud83d\udc96"),
        conf("balls", "Ballons de foot", Rarity.COMMON, "\u26bd", "tom"),
        conf("brushes", "Pinceaux", Rarity.COMMON, "\ud83c\udfa8\ud83d\udd8c\ufe0f", "lina"),
        conf("flowers", "Fleurs", Rarity.RARE, "\ud83c\udf38\ud83c\udf3c\ud83c\udf37"),
        conf("snow", "Flocons", Rarity.RARE, "\u2744\ufe0f"),
        conf("fruits", "Fruits", Rarity.RARE, "\ud83c\udf53\ud83c\udf49\ud83c\udf52"),
        conf("candy", "Bonbons", Rarity.EPIC, "\ud83c\udf6c\ud83c\udf6d"),
        conf("coins", "Pièces d'or", Rarity.EPIC, "\ud83e\ude99"),
        conf("dinos", "Dinosaures", Rarity.EPIC, "\ud83e\udd96\ud83e\udd95"),
        conf("trophies", "Trophées", Rarity.LEGEND, "\ud83c\udfc6\u26bd", "tom"),
        conf("unicorns", "Licornes", Rarity.LEGEND, "\ud83e\udd84\ud83c\udf08", "lina"),
        conf("rockets", "Fusées", Rarity.LEGEND, "\ud83d\ude80\ud83c\udf1f"),
    )

    /**
     * Every id here is one of the kinds that `rememberDance` handles. An unknown id would fall
     * back to its default pulse.
     */
    val DANCES: List<ShopItem> = listOf(
        dance("jump", "Grand saut", Rarity.COMMON),
        dance("shake", "Tremblote", Rarity.COMMON),
        dance("spin", "Tourbillon", Rarity.RARE),
        dance("swing", "Balancier", Rarity.RARE),
        dance("giant", "Géant", Rarity.RARE),
        dance("top", "Toupie", Rarity.EPIC),
        dance("flip", "Salto", Rarity.EPIC),
        dance("slide", "Glissade", Rarity.EPIC),
        dance("rocket", "Fusée", Rarity.LEGEND),
    )

    /**
     * Every title is bound to a kid id, so each kid sees only their own dozen. Two entries share
     * the name "Détective" but have distinct ids.
     */
    val TITLES: List<ShopItem> = listOf(
        title("scorer", "Le Buteur", Rarity.COMMON, "tom"),
        title("explorer", "Explorateur", Rarity.COMMON, "tom"),
        title("genius", "Petit génie", Rarity.COMMON, "tom"),
        title("detective", "Détective", Rarity.RARE, "tom"),
        title("captain", "Capitaine", Rarity.RARE, "tom"),
        title("calc", "Roi du calcul", Rarity.RARE, "tom"),
        title("words", "Maître des mots", Rarity.RARE, "tom"),
        title("champion", "Champion", Rarity.EPIC, "tom"),
        title("ballon", "Ballon d'or", Rarity.EPIC, "tom"),
        title("prof", "Professeur", Rarity.EPIC, "tom"),
        title("steel", "Cerveau d'acier", Rarity.EPIC, "tom"),
        title("legend", "Légende du stade", Rarity.LEGEND, "tom"),
        title("artist", "L'artiste", Rarity.COMMON, "lina"),
        title("fairy", "Petite fée", Rarity.COMMON, "lina"),
        title("explorer-n", "Exploratrice", Rarity.COMMON, "lina"),
        title("colors", "Reine des couleurs", Rarity.RARE, "lina"),
        title("reader", "Lectrice étoile", Rarity.RARE, "lina"),
        title("calc-n", "As du calcul", Rarity.RARE, "lina"),
        title("detective-n", "Détective", Rarity.RARE, "lina"),
        title("champion-n", "Super championne", Rarity.EPIC, "lina"),
        title("magic", "Magicienne des mots", Rarity.EPIC, "lina"),
        title("brush", "Pinceau d'or", Rarity.EPIC, "lina"),
        title("princess", "Princesse du savoir", Rarity.EPIC, "lina"),
        title("legend-n", "Légende arc-en-ciel", Rarity.LEGEND, "lina"),
    )

    /** Personnage présent ou non dans les assets de l'île, par id de tenue. */
    private val chars = HashMap<String, Boolean>()

    /** Images déjà décodées (null si l'asset manque). */
    private val images = HashMap<String, Bitmap?>()

    /** Tenues lues dans shop/outfits.json ; liste vide si l'asset est illisible. */
    fun outfits(ctx: Context): List<ShopItem> {
        // An earlier result is returned at once, so the asset is opened at most once per process
        // whether or not it parsed.
        outfitsCache?.let { return it }
        // Any failure is caught for the whole read: a missing file, malformed JSON, or one entry
        // lacking `id`, `name`, `rarity` or `kid`. A single bad entry therefore empties the entire
        // list.
        val list = runCatching {
            val text = ctx.assets.open("shop/outfits.json").bufferedReader().use { it.readText() }
            val arr = JSONObject(text).getJSONArray("outfits")
            List(arr.length()) { i ->
                val o = arr.getJSONObject(i)
                // The JSON rarity is 1-based. It is shifted to an index and clamped to 0..3, so 2
                // gives `Rarity.entries[1]`, and 0 or 7 land on the first or fourth entry.
                // `optString("event")` yields an empty string when the key is absent, and
                // `ifEmpty` turns that into null, so only outfits with a non-empty event become
                // event items.
                ShopItem(
                    o.getString("id"), Slot.OUTFIT, o.getString("name"),
                    Rarity.entries[(o.getInt("rarity") - 1).coerceIn(0, 3)],
                    o.getString("kid"), emptyList(), "", "", false, false,
                    o.optString("event").ifEmpty { null }, false,
                )
            }
        }.getOrDefault(emptyList())
        outfitsCache = list
        return list
    }

    /**
     * The base outfit is implicit: `owns` always counts it as owned, `all` hides it from sale, and
     * `equipped` falls back to it for the outfit slot.
     */
    fun baseOutfit(kid: Kid): String = if (kid.id == "lina") "n-base" else "e-base"

    /** Objets illustrés lus dans shop2/items.json ; le genre donne l'emplacement. */
    fun imageItems(ctx: Context): List<ShopItem> {
        // Same once-only caching as `outfits`, using `images141`.
        images141?.let { return it }
        val list = runCatching {
            val text = ctx.assets.open("shop2/items.json").bufferedReader().use { it.readText() }
            val arr = JSONObject(text).getJSONArray("items")
            List(arr.length()) { i ->
                val o = arr.getJSONObject(i)
                // Four genre strings map to specific slots. Any other genre, including a misspelt
                // one, becomes a sticker.
                val slot = when (o.getString("genre")) {
                    "animal" -> Slot.PET
                    "accessoire" -> Slot.HAT
                    "coin" -> Slot.CORNER
                    "stand" -> Slot.STAND
                    else -> Slot.STICKER
                }
                // These items carry `image = true`, so `HatMark` draws the bitmap from `shop2`
                // instead of an emoji. They never have an event.
                ShopItem(
                    o.getString("id"), slot, o.getString("name"),
                    Rarity.entries[(o.getInt("rarity") - 1).coerceIn(0, 3)],
                    o.getString("kid"), emptyList(), "", "", false, false, null, true,
                )
            }
        }.getOrDefault(emptyList())
        images141 = list
        return list
    }

    /**
     * The concatenation is rebuilt on every call, but the two asset lists come from their caches.
     * Outfits come first, so when ids collide, `item`'s `firstOrNull` returns the earlier entry.
     */
    private fun everything(ctx: Context): List<ShopItem> =
        outfits(ctx) + FRAMES + THEMES + HATS + CONFETTI + DANCES + TITLES + Advent.ITEMS + imageItems(ctx)

    /** Ce qui peut être proposé à la vente : hors événements, et tenues seulement si le personnage existe. */
    fun catalog(ctx: Context, kid: Kid): List<ShopItem> =
        all(ctx, kid).filter { it.event == null && (it.slot != Slot.OUTFIT || hasCharacter(ctx, it.id)) }

    /** Vrai si toutes les poses du personnage existent dans assets/isles. */
    fun hasCharacter(ctx: Context, id: String): Boolean = synchronized(chars) {
        // The answer per outfit id is memoised under the `chars` lock, so each id is checked
        // against the listing only once.
        chars[id]?.let { return it }
        // If the asset listing throws or returns null, the result is false and nothing is cached
        // in `chars`. The next call tries the listing again.
        val files = isleFiles
            ?: runCatching { ctx.assets.list("isles")?.toSet() }.getOrNull()?.also { isleFiles = it }
            ?: return false
        // The outfit counts as present only if a PNG exists for every pose in `KidPose.POSES`.
        // `KidPose.asset` returns the name without its extension.
        val ok = KidPose.POSES.all { files.contains(KidPose.asset(id, it) + ".png") }
        chars[id] = ok
        ok
    }

    /**
     * Keeps shared items and those bound to this kid, and drops this kid's base outfit.
     */
    fun all(ctx: Context, kid: Kid): List<ShopItem> =
        everything(ctx).filter { (it.kid == null || it.kid == kid.id) && it.id != baseOutfit(kid) }

    /**
     * A null id short-circuits to null. Otherwise the id is looked up in the whole list rebuilt by
     * `everything`, including event items and items bound to other kids.
     */
    fun item(ctx: Context, id: String?): ShopItem? =
        if (id == null) null else everything(ctx).firstOrNull { it.id == id }

    /**
     * The base outfit counts as owned without any entry in the store.
     */
    fun owns(store: Store, kid: Kid, id: String): Boolean =
        id == baseOutfit(kid) || store.shopOwned(kid).contains(id)

    fun equipped(store: Store, ctx: Context, kid: Kid, slot: Slot): ShopItem? {
        // When nothing is stored, only the outfit slot falls back, to the base outfit. Other slots
        // stay empty.
        val id = store.shopEquipped(kid, slot.key) ?: if (slot == Slot.OUTFIT) baseOutfit(kid) else null
        val item = item(ctx, id)
        // An id that no longer resolves to an item, or an item the kid does not own, yields null
        // rather than a stale item.
        return if (item != null && owns(store, kid, item.id)) item else null
    }

    /**
     * The seed is deterministic for a given kid and a given day or week number, so the same inputs
     * always replay the same random sequence.
     */
    private fun seed(kid: Kid, n: Long): Long = n * 7919 + kid.id.hashCode()

    /** Vitrine du jour : 2 tenues et 4 autres objets, non légendaires, les non possédés d'abord. */
    fun daily(ctx: Context, store: Store, kid: Kid, day: Long = store.dayNumber()): List<ShopItem> {
        // The fixed seed keeps the showcase identical all day, across restarts, and it changes
        // only when the day number does. The result also depends on `catalog` returning items in
        // the same order.
        val random = Random(seed(kid, day))
        val cat = catalog(ctx, kid)
        // The shuffle decides the order, and `partition` keeps that order within each group.
        // Unowned items come first and owned ones only fill the remaining places. If the list is
        // shorter than `n`, fewer items are returned.
        fun pick(list: List<ShopItem>, n: Int): List<ShopItem> {
            val (fresh, owned) = list.shuffled(random).partition { !owns(store, kid, it.id) }
            return (fresh + owned).take(n)
        }
        // After a purchase, the bought outfit moves to the owned group. If the shuffle has a third
        // unowned outfit, that one takes its place in the showcase.
        val outfits = pick(cat.filter { it.slot == Slot.OUTFIT && it.rarity != Rarity.LEGEND }, 2)
        val others = pick(cat.filter { it.slot != Slot.OUTFIT && it.rarity != Rarity.LEGEND }, 4)
        return outfits + others
    }

    /** Objets rares de la semaine : une tenue légendaire et un autre objet légendaire. */
    fun featured(ctx: Context, store: Store, kid: Kid, day: Long = store.dayNumber()): List<ShopItem> {
        // The week number is `floorDiv(day + 3, 7)`. For example, days 4 through 10 all give week
        // 1, and day 3 gives week 0. Adding 100000 keeps these seeds apart from the daily seeds.
        val random = Random(seed(kid, Math.floorDiv(day + 3, 7L) + 100000))
        val pool = catalog(ctx, kid).filter { it.rarity == Rarity.LEGEND || it.rarity == Rarity.EPIC }
        // `sortedBy` on a Boolean is stable and puts false first, so the pick is random among
        // unowned items. An owned item is picked only when all are owned.
        fun one(list: List<ShopItem>): ShopItem? =
            list.shuffled(random).sortedBy { owns(store, kid, it.id) }.firstOrNull()
        // The result holds zero to two items: one legendary outfit and one legendary non-outfit,
        // each present only if such an item exists in the catalogue.
        return listOfNotNull(
            one(pool.filter { it.slot == Slot.OUTFIT && it.rarity == Rarity.LEGEND }),
            one(pool.filter { it.slot != Slot.OUTFIT && it.rarity == Rarity.LEGEND }),
        )
    }

    /** Une semaine sur trois, un emplacement est soldé, à tour de rôle. */
    fun saleSlot(week: Long): Slot? =
        if (Math.floorMod(week, 3L) == 0L) {
            // Weeks divisible by 3 have a sale, and the sale slot advances one entry per sale
            // week. For example, week 6 gives `floorDiv` 2, so the slot is `Slot.entries[2 mod
            // size]`. Weeks 7 and 8 return null. `floorMod` keeps negative weeks in range.
            Slot.entries[Math.floorMod(Math.floorDiv(week, 3L), Slot.entries.size.toLong()).toInt()]
        } else {
            null
        }

    /** Emplacement le plus acheté sur la tablette ces deux dernières semaines (au moins 2 achats). */
    fun demand(store: Store, day: Long = store.dayNumber()): Pair<Slot, Int>? {
        // Every slot starts at 0, so `getValue` never throws.
        val counts = Slot.entries.associateWith { 0 }.toMutableMap()
        // The count covers purchases by every kid in `KIDS`, not only the kid being priced.
        for (kid in KIDS) {
            val recent = store.shopLog(kid).filter {
                // A missing "t" field reads as 0. Entries dated after `day` get a negative age and
                // are skipped.
                val age = day - store.dayNumber(it.optLong("t"))
                age >= 0 && age < DEMAND_DAYS
            }
            for (entry in recent) {
                // Log entries whose slot key no longer matches any slot are ignored.
                val slot = Slot.entries.firstOrNull { it.key == entry.optString("s") }
                if (slot != null) {
                    counts[slot] = counts.getValue(slot) + 1
                }
            }
        }
        // `maxByOrNull` keeps the first slot with the highest count, so ties go to the slot
        // declared earlier.
        val top = Slot.entries.maxByOrNull { counts.getValue(it) } ?: return null
        val count = counts.getValue(top)
        // A single purchase is not enough to count as demand.
        return if (count >= 2) top to count else null
    }

    /** Prix du jour : soldes −30 %, rareté +20 %, demande +10 % ; un prix mis de côté est gardé s'il est plus bas. */
    fun price(ctx: Context, store: Store, kid: Kid, item: ShopItem, day: Long = store.dayNumber()): Price {
        val base = item.price
        val reasons = mutableListOf<String>()
        // The multipliers compound. For example, a base of 100 on sale and in demand gives 100 ×
        // 0.7 × 1.1 = 77.
        var mult = if (saleSlot(store.weekIndex(day)) == item.slot) {
            reasons += "Soldes de la semaine sur les ${item.slot.label.lowercase()} : \u221230 %"
            0.7
        } else {
            1.0
        }
        // Featured items are legendary. For example, a featured base of 50 in a demanded slot
        // gives 50 × 1.2 × 1.1 = 66.
        if (featured(ctx, store, kid, day).any { it.id == item.id }) {
            mult *= 1.2
            reasons += "Objet rare de la semaine : il y en a peu, son prix monte de 20 %"
        }
        demand(store, day)?.let { (slot, count) ->
            if (slot == item.slot) {
                mult *= 1.1
                reasons += "Très demandé : $count achats de ce genre en deux semaines sur cette tablette, +10 %"
            }
        }
        // `Math.round` on a Double returns a Long, which is narrowed to Int. The floor of 1 means
        // even a tiny base never costs 0.
        val value = Math.round(base * mult).toInt().coerceAtLeast(1)
        // A hold applies only to the item that was held. Holds for other items are ignored here.
        val hold = store.shopHold(kid)?.takeIf { it.id == item.id }
        if (hold != null) {
            // When the held price is not higher, only the hold reason is shown and the sale,
            // featured and demand reasons are dropped. For example, a hold at 70 against 77 today
            // charges 70.
            if (hold.price <= value) {
                return Price(hold.price, base, listOf("Mis de côté : ce prix est gardé pour toi"), true, hold.until)
            }
            // Otherwise today's lower value is charged, and the normal reasons are kept and
            // followed by a note. For example, a hold at 80 against 77 today charges 77.
            return Price(
                value, base,
                reasons + "Mis de côté à \u2605 ${hold.price}, mais il coûte moins cher aujourd'hui : tu paies le plus bas",
                true, hold.until,
            )
        }
        return Price(value, base, reasons)
    }

    /**
     * Owned and event items are never held, and the method returns false for them. The stored
     * price is today's result, which may already be an existing held price for this item.
     */
    fun hold(ctx: Context, store: Store, kid: Kid, item: ShopItem): Boolean {
        if (!owns(store, kid, item.id) && item.event == null) {
            store.setShopHold(kid, item.id, price(ctx, store, kid, item).value)
            return true
        }
        return false
    }

    fun buy(store: Store, kid: Kid, item: ShopItem): Boolean {
        val ctx = store.context
        // Without a context in the store, the unadjusted base price is charged, with no sale,
        // featured, demand or hold effects.
        val cost = if (ctx != null) price(ctx, store, kid, item).value else item.price
        // `shopBuy` decides whether the purchase goes through. When it refuses, nothing is logged,
        // equipped or synced.
        if (!store.shopBuy(kid, item.id, cost)) return false
        // The slot key logged here is what `demand` counts later. Both the price paid and the base
        // price are recorded.
        store.logPurchase(kid, item.id, item.slot.key, cost, item.price)
        // A hold ends once its item is bought. A hold on a different item stays in place.
        if (store.shopHold(kid)?.id == item.id) {
            store.clearShopHold(kid)
        }
        // A bought item is put on at once, replacing whatever that slot held.
        store.shopEquip(kid, item.slot.key, item.id)
        Look.sync(store)
        return true
    }

    /**
     * Passing null empties the slot; the locker's "Aucun" tile does this. `Look.sync` runs after
     * every change, as it does in `buy`.
     */
    fun equip(store: Store, kid: Kid, slot: Slot, id: String?) {
        store.shopEquip(kid, slot.key, id)
        Look.sync(store)
    }

    /** Décode un asset une fois ; un échec est mémorisé comme null et retenté au prochain appel. */
    private fun cachedImage(ctx: Context, key: String, path: String): Bitmap? = synchronized(images) {
        // A successfully decoded bitmap stays cached under its key for the life of the process.
        // The keys differ by prefix or suffix, so item, outfit, side and back images never share
        // an entry.
        images[key] ?: runCatching {
            ctx.assets.open(path).use { BitmapFactory.decodeStream(it) }
        }.getOrNull().also { images[key] = it }
    }

    fun itemImage(ctx: Context, id: String): Bitmap? = cachedImage(ctx, "shop2/$id", "shop2/$id.webp")

    fun outfitImage(ctx: Context, id: String): Bitmap? = cachedImage(ctx, id, "shop/$id.webp")

    fun outfitSide(ctx: Context, id: String): Bitmap? = cachedImage(ctx, "${id}_profil", "shop/${id}_profil.webp")

    fun outfitBack(ctx: Context, id: String): Bitmap? = cachedImage(ctx, "${id}_dos", "shop/${id}_dos.webp")

    /**
     * `value` is what the kid pays and `base` is the list price. `reasons` are the sentences shown
     * in the dialog. `holdUntil` is a day number, which `ItemDialog` formats with `dayLabel`.
     */
    data class Price(
        val value: Int,
        val base: Int,
        val reasons: List<String>,
        val held: Boolean = false,
        val holdUntil: Long = 0L,
    )
}

/** Le jour donné (en jours depuis l'époque), en toutes lettres et en français. */
fun dayLabel(day: Long): String =
    LocalDate.ofEpochDay(day).format(DateTimeFormatter.ofPattern("EEEE d MMMM", Locale.FRANCE))

/** Le temps jusqu'au prochain minuit, en lisible (« 6 h 42 min », « 42 min »). */
private fun untilMidnight(): String {
    // Uses the device's local clock. `toMinutes` truncates, so 6 h 42 min 50 s shows as 6 h 42
    // min.
    val now = LocalDateTime.now()
    val minutes = Duration.between(now, now.toLocalDate().plusDays(1).atStartOfDay()).toMinutes()
    // For example, 402 minutes gives "6 h 42 min" and 59 minutes gives "59 min". Minutes are not
    // zero-padded.
    return if (minutes >= 60) "${minutes / 60} h ${minutes % 60} min" else "$minutes min"
}

// ─── La carte d'un objet ────────────────────────────────────────────────────────

@Composable
fun ItemCard(kid: Kid, item: ShopItem, modifier: Modifier = Modifier, onClick: () -> Unit) {
    val store = LocalStore.current
    val owned = Shop.owns(store, kid, item.id)
    val color = item.rarity.color
    val shape = RoundedCornerShape(24.dp)
    // The background runs from a light tint of the rarity colour, through the colour itself, to a
    // shade toward navy. Only legendary items get the gold border.
    Column(
        modifier
            .clip(shape)
            .background(
                Brush.verticalGradient(
                    listOf(lerp(color, Color.White, 0.55f), color, lerp(color, Brand.navy, 0.35f)),
                ),
            )
            .border(3.dp, if (item.rarity == Rarity.LEGEND) Color(0xFFFFE680) else Color.White.copy(alpha = 0.6f), shape)
            .bouncy(onClick = onClick)
            .padding(12.dp)
            .testTag("shop-item-${item.id}"),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The preview takes all height left after the texts, so callers must give the card a
        // bounded height, as `DailyShop` and `Locker` do.
        Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.Center) {
            ItemPreview(kid, item, false)
        }
        Text(item.name, color = Color.White, fontSize = 17.sp, fontWeight = FontWeight.Black, textAlign = TextAlign.Center, maxLines = 2)
        Text(item.rarity.label.uppercase(), color = Color.White.copy(alpha = 0.85f), fontSize = 11.sp, fontWeight = FontWeight.ExtraBold)
        Spacer(Modifier.height(4.dp))
        // A price is computed only for items that can be bought, meaning not owned and not event
        // items. Owned or event cards show their status instead.
        val live = if (owned || item.event != null) null else Shop.price(LocalContext.current, store, kid, item)
        // The crossed-out base price appears only when an adjustment or a hold changed the amount.
        if (live != null && live.value != live.base) {
            Text(
                "au lieu de ★ ${live.base}",
                Modifier.testTag("shop-was-${item.id}"),
                color = Color.White.copy(alpha = 0.9f), fontSize = 12.sp, fontWeight = FontWeight.Bold,
            )
        }
        // The branches are checked in order: owned, then event, then price. A pin marks a held
        // price.
        Text(
            when {
                owned -> "Acquis ✓"
                item.event != null -> "🎄 Noël"
                else -> (if (live != null && live.held) "📌 " else "") + "★ ${live?.value ?: item.price}"
            },
            Modifier
                .clip(RoundedCornerShape(50))
                .background(Color.White)
                .padding(horizontal = 14.dp, vertical = 4.dp),
            color = if (owned) Pal.good else Pal.ink,
            fontSize = 16.sp, fontWeight = FontWeight.Black,
        )
    }
}

// ---- Boutique : la boutique du jour + le casier (onglets) ----
/** Boutique ouverte sur l'onglet demandé — 0 = "Boutique du jour", 1 = "Mon casier". */
@Composable
fun ShopScreen(kid: Kid, i: Int, back: () -> Unit) {
    val store = LocalStore.current
    // Reading the version subscribes this screen to store changes, so the star count updates after
    // a purchase.
    store.version.intValue
    // The argument `i` only sets the opening tab. Later changes to it are ignored because
    // `remember` has no key.
    var tab by remember { mutableIntStateOf(i) }
    Screen(
        "Boutique",
        kid,
        back,
        { StarCount(store.freeStars(kid), Modifier.padding(end = 8.dp)) },
    ) { pad ->
        Column(Modifier.padding(pad).padding(horizontal = 20.dp)) {
            Row(
                Modifier.padding(bottom = 12.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // The tab index `j` is what `tab` stores: 0 is the daily shop, 1 the locker and
                // any other value the album.
                listOf("🛍️ Boutique du jour", "🎒 Mon casier", "📒 Mon album").forEachIndexed { j, label ->
                    val active = tab == j
                    Text(
                        label,
                        Modifier
                            .clip(RoundedCornerShape(50))
                            .background(if (active) kidColor(kid) else Color.White)
                            .bouncy(onClick = { tab = j })
                            .padding(horizontal = 18.dp, vertical = 10.dp)
                            .testTag("shop-tab-$j"),
                        color = if (active) Color.White else Pal.ink,
                        fontSize = 18.sp,
                        fontWeight = FontWeight.ExtraBold,
                    )
                }
            }
            if (tab == 0) DailyShop(kid) else if (tab == 1) Locker(kid) else AlbumTab(kid)
        }
    }
}

@Composable
private fun DailyShop(kid: Kid) {
    val s = LocalStore.current
    val c = LocalContext.current
    val day = s.dayNumber()
    // Reading the version here, and keying the `remember` calls on it, recomputes both lists after
    // any store change. A purchase therefore reshuffles owned items to the back at once.
    val version = s.version.intValue
    val daily = remember(day, version) { Shop.daily(c, s, kid, day) }
    val featured = remember(day, version) { Shop.featured(c, s, kid, day) }
    var left by remember { mutableStateOf(untilMidnight()) }
    // The countdown refreshes every 30 seconds. The loop is cancelled when the shop leaves the
    // composition.
    LaunchedEffect(Unit) {
        while (true) {
            delay(30_000)
            left = untilMidnight()
        }
    }
    var open by remember { mutableStateOf<ShopItem?>(null) }
    BoxWithConstraints(Modifier.fillMaxSize()) {
        // Screens wider than 700 dp get three columns; all others get two.
        val cols = if (maxWidth > 700.dp) 3 else 2
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(14.dp)
        ) {
            Text(
                "⏳ Nouvelle boutique dans $left",
                Modifier.testTag("shop-timer"), color = Pal.soft,
                fontSize = 17.sp, fontWeight = FontWeight.Bold
            )

            // Sale banner when a slot is on sale this week.
            val saleShelf = Shop.saleSlot(s.weekIndex(day))
            if (saleShelf != null) {
                Text(
                    "🏷️ Soldes cette semaine : −30 % sur les ${saleShelf.label.lowercase()}",
                    Modifier.testTag("shop-sale"), color = Pal.good,
                    fontSize = 19.sp, fontWeight = FontWeight.Black
                )
            }

            // Item held for this kid, if any.
            val held = s.shopHold(kid)?.let { Shop.item(c, it.id) }
            // The hold section appears only if the held id still resolves to an item.
            if (held != null) {
                Text("📌 Mis de côté pour toi", fontSize = 23.sp, fontWeight = FontWeight.Black)
                Row(horizontalArrangement = Arrangement.spacedBy(14.dp), verticalAlignment = Alignment.Top) {
                    ItemCard(kid, held, Modifier.weight(1f).height(210.dp).testTag("shop-held")) { open = held }
                    // Empty weighted spacers keep the single held card the same width as one grid
                    // column.
                    repeat(cols - 1) { Spacer(Modifier.weight(1f)) }
                }
            }

            if (featured.isNotEmpty()) {
                Text("🌟 À la une cette semaine", fontSize = 23.sp, fontWeight = FontWeight.Black)
                Row(horizontalArrangement = Arrangement.spacedBy(14.dp), verticalAlignment = Alignment.Top) {
                    featured.forEach { f ->
                        ItemCard(kid, f, Modifier.weight(1f).height(250.dp)) { open = f }
                    }
                }
            }
            Text("🛍️ Aujourd'hui", fontSize = 23.sp, fontWeight = FontWeight.Black)
            // For example, six daily items give three rows of two, or two rows of three. Spacers
            // pad a short last row so its cards keep the column width.
            daily.chunked(cols).forEach { row ->
                Row(horizontalArrangement = Arrangement.spacedBy(14.dp), verticalAlignment = Alignment.Top) {
                    row.forEach { common -> ItemCard(kid, common, Modifier.weight(1f).height(210.dp)) { open = common } }
                    repeat(cols - row.size) { Spacer(Modifier.weight(1f)) }
                }
            }
            InfoBox("tip", "Comment avoir des étoiles ?",
                "Les leçons, la mission du jour et les révisions en donnent le plus. " +
                    "La boutique change chaque nuit : reviens demain pour voir de nouveaux objets !")
            Spacer(Modifier.height(24.dp))
        }
    }
    // The dialog sits outside the scrolling column. Closing it clears `open`.
    open?.let { ItemDialog(kid, it) { open = null } }
}

@Composable
private fun ItemDialog(kid: Kid, item: ShopItem, close: () -> Unit) {
    val store = LocalStore.current
    val context = LocalContext.current
    // Lecture de la version : la fenêtre se recompose quand le magasin change.
    store.version.intValue
    val owns = Shop.owns(store, kid, item.id)
    val free = store.freeStars(kid)
    // `bought` lives in this dialog's composition, so it resets each time the dialog is opened
    // again.
    var bought by remember { mutableStateOf(false) }
    Dialog(onDismissRequest = close) {
        Column(
            modifier = Modifier
                .widthIn(max = 480.dp)
                .clip(RoundedCornerShape(30.dp))
                .background(Color.White)
                .padding(24.dp)
                .testTag("shop-dialog"),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            Text(
                item.rarity.label.uppercase(), fontSize = 14.sp, fontWeight = FontWeight.Black,
                color = item.rarity.color
            )
            Box(Modifier.heightIn(min = 120.dp), contentAlignment = Alignment.Center) {
                ItemPreview(kid, item, true)
            }
            Text(item.name, fontSize = 28.sp, fontWeight = FontWeight.Black, color = Pal.ink, textAlign = TextAlign.Center)
            Text(
                item.slot.emoji + " " + item.slot.label, fontSize = 15.sp,
                fontWeight = FontWeight.SemiBold, color = Pal.soft
            )
            // `bought` is checked before `owns`, so after a purchase the celebration message
            // replaces the "Utiliser" branch.
            when {
                bought -> {
                    Text(
                        "🎉 Il est à toi, et tu le portes déjà !",
                        fontSize = 19.sp, fontWeight = FontWeight.ExtraBold, color = Pal.good,
                        textAlign = TextAlign.Center
                    )
                }
                owns -> {
                    val slot = item.slot.key
                    if (store.shopEquipped(kid, slot) == item.id) {
                        Text(
                            "Tu l'utilises déjà ✓", fontSize = 18.sp, fontWeight = FontWeight.Bold, color = Pal.good
                        )
                    } else {
                        BigButton(
                            "Utiliser",
                            Modifier.testTag("shop-equip"),
                            onClick = remember(store, kid, item) { { Shop.equip(store, kid, item.slot, item.id) } }
                        )
                    }
                }
                item.event != null ->
                    // Un cadeau de l'Avent ne s'achète ni ne se réserve avec des étoiles : il vient
                    // du calendrier.
                    Text(
                        "Seulement dans le calendrier de l'Avent.", fontSize = 17.sp,
                        fontWeight = FontWeight.Bold, color = Pal.soft
                    )
                else -> {
                    // The price is computed again here, with its reasons, rather than taken from
                    // the card that was clicked.
                    val price = Shop.price(context, store, kid, item)
                    // Le prix de base n'apparaît que s'il diffère du prix demandé.
                    if (price.value != price.base) {
                        Text(
                            "Prix de base ★ ${price.base}",
                            fontSize = 15.sp, fontWeight = FontWeight.SemiBold, color = Pal.soft,
                        )
                    }
                    price.reasons.forEach {
                        Text(
                            it, fontSize = 15.sp, color = Pal.ink, textAlign = TextAlign.Center,
                            modifier = Modifier.testTag("shop-reason")
                        )
                    }
                    // The buy button appears only when the free stars cover today's price.
                    // Otherwise the shortfall is shown: a price of 77 with 50 free stars reads
                    // "Encore 27 étoiles".
                    if (free >= price.value) {
                        BigButton(
                            "Acheter pour ★ ${price.value}",
                            Modifier.testTag("shop-buy"),
                            color = item.rarity.color,
                            onClick = remember(store, kid, item) {
                                {
                                    // `buy` can still refuse inside `Store`. In that case there is
                                    // no confirmation and no party effect.
                                    if (Shop.buy(store, kid, item)) {
                                        bought = true
                                        Fx.party(true)
                                    }
                                }
                            }
                        )
                    } else {
                        Text(
                            "Encore ${price.value - free} étoiles à gagner pour l'avoir.",
                            fontSize = 17.sp, fontWeight = FontWeight.Bold, color = Pal.soft,
                            textAlign = TextAlign.Center, modifier = Modifier.testTag("shop-missing")
                        )
                    }
                    // A held price shows its end date instead of the hold button. `hold`'s Boolean
                    // result is not used.
                    if (price.held) {
                        Text(
                            "📌 Mis de côté jusqu'au ${dayLabel(price.holdUntil)}.",
                            fontSize = 15.sp, fontWeight = FontWeight.Bold, color = Pal.good,
                            modifier = Modifier.testTag("shop-held-until")
                        )
                    } else {
                        OutlinedButton(
                            onClick = remember(context, store, kid, item) { { Shop.hold(context, store, kid, item) } },
                            modifier = Modifier.testTag("shop-hold")
                        ) {
                            Text("Mettre de côté")
                        }
                    }
                }
            }
            TextButton(onClick = close) { Text("Fermer") }
        }
    }
}

// ── Casier ──────────────────────────────────────────────────────────────────

/**
 * Le casier : tenue de base + objets possédés, rangés par pièce.
 */
@Composable
private fun Locker(kid: Kid) {
    val store = LocalStore.current
    // Lecture de la version : recompose quand le magasin change
    store.version.intValue
    val context = LocalContext.current
    // `all` already leaves out the base outfit, so this list holds only bought items.
    val owned = Shop.all(context, kid).filter { Shop.owns(store, kid, it.id) }
    var detail by remember { mutableStateOf<ShopItem?>(null) }

    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            KidAvatar(kid, 110)
            Spacer(Modifier.width(16.dp))
            Column(horizontalAlignment = Alignment.Start, verticalArrangement = Arrangement.Top) {
                Text(kid.name, fontSize = 28.sp, fontWeight = FontWeight.Black)
                val titleEquipped = Shop.equipped(store, context, kid, Slot.TITLE)
                if (titleEquipped != null) {
                    Text("« ${titleEquipped.text} »", color = kidColor(kid), fontSize = 18.sp, fontWeight = FontWeight.ExtraBold)
                }
                // The +1 counts the base outfit, which is always owned but absent from `owned`.
                Text("${owned.size + 1} objets dans ton casier",
                    color = Pal.soft, fontSize = 15.sp)
            }
        }

        // ── Objets possédés par pièce (la tenue de base en tête) ───────────
        for (slot in Slot.entries) {
            // The base outfit is placed first on the outfit row. `listOfNotNull` drops it if its
            // id does not resolve.
            val base = if (slot == Slot.OUTFIT) listOfNotNull(Shop.item(context, Shop.baseOutfit(kid))) else emptyList()
            val items = base + owned.filter { it.slot == slot }
            Text("${slot.emoji} ${slot.label}", fontSize = 21.sp,
                fontWeight = FontWeight.Black,
                modifier = Modifier.padding(top = 6.dp))
            if (items.isEmpty()) {
                Text("Rien pour l'instant : regarde la boutique du jour.",
                    color = Pal.soft, fontSize = 15.sp)
            } else {
                Row(
                    Modifier.horizontalScroll(rememberScrollState()),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // The outfit slot has no "Aucun" tile because `equipped` always falls back to
                    // the base outfit.
                    if (slot != Slot.OUTFIT) {
                        // « Aucun » : enlève l'objet porté sur cette pièce
                        val none = store.shopEquipped(kid, slot.key) == null
                        Box(
                            Modifier
                                .size(150.dp, 190.dp)
                                .clip(RoundedCornerShape(22.dp))
                                .background(Color.White)
                                .border(
                                    3.dp,
                                    if (none) kidColor(kid) else Color.Transparent,
                                    RoundedCornerShape(22.dp)
                                )
                                .bouncy { Shop.equip(store, kid, slot, null) },
                            contentAlignment = Alignment.Center,
                        ) { Text("Aucun", color = Pal.soft, fontSize = 17.sp, fontWeight = FontWeight.Bold) }
                    }
                    // Sélection = bordure verte autour de l'objet porté
                    for (item in items) {
                        // This uses the same fallback as `Shop.equipped`, so with nothing stored
                        // the base outfit is shown as worn.
                        val sel = (store.shopEquipped(kid, slot.key) ?: if (slot == Slot.OUTFIT) Shop.baseOutfit(kid) else null) == item.id
                        Box(
                            Modifier
                                .border(4.dp, if (sel) Pal.good else Color.Transparent, RoundedCornerShape(26.dp))
                                .padding(3.dp),
                            contentAlignment = Alignment.TopStart
                        ) {
                            // Tapping a card opens the shared item dialog, which offers "Utiliser"
                            // for owned items.
                            ItemCard(kid, item, Modifier.size(150.dp, 190.dp)) {
                                detail = item
                            }
                        }
                    }
                }
            }
        }
        Spacer(Modifier.height(24.dp))
    }
    detail?.let { item ->
        ItemDialog(kid, item) { detail = null }
    }
}

fun Modifier.frameRing(item: ShopItem?, width: Int = 4): Modifier {
    // Without a frame, the modifier is returned unchanged, so callers can pass the equipped frame
    // directly.
    if (item == null) return this
    return this.then(
        Modifier.drawBehind {
            // Each stored Long colour is turned into a Compose colour for the sweep gradient.
            val cols = item.colors.map { Color(it) }
            val swPx = width.dp.toPx()
            // The angle is read inside `drawBehind`, so rotation only triggers a redraw, not a
            // recomposition. It moves only while some `FrameSpinner` is updating it.
            rotate(if (item.animated) FrameSpin.angle.floatValue else 0f) {
                // The radius is reduced by half the stroke width so the whole ring stays inside
                // the box.
                drawCircle(
                    brush = Brush.sweepGradient(cols),
                    radius = size.minDimension / 2f - swPx / 2f,
                    style = Stroke(width = swPx),
                )
            }
        }
    )
}

// Pose le spinner (recomposition rapide) ; la rotation tourne en phase de dessin.
@Composable
fun FrameSpinner() {
    val t = rememberInfiniteTransition(label = "cadre")
    // One full turn every 4000 ms at constant speed, restarting from 0 after 360.
    val angle = t.animateFloat(
        0f, 360f,
        infiniteRepeatable(tween(4000, easing = LinearEasing)),
        label = "angle",
    )
    // Every animated ring reads this one shared angle, so all spinning frames on screen turn in
    // step.
    SideEffect { FrameSpin.angle.floatValue = angle.value }
}

/* ====================== Avatar enfant ======================

Affiche une tenue boutique (dessin en haut du cercle), sinon l'emoji en repli.
Le cadre se dessine autour du padding (anneau), sans pousser la tenue. */
@Composable
fun KidAvatar(
    kid: Kid,
    sizeDp: Int,
    modifier: Modifier = Modifier,
    outfitId: String? = null,
    frameOverride: ShopItem? = null,
    equipped: Boolean = true,
) {
    val store = LocalStore.current
    store.version.intValue
    val ctx = LocalContext.current
    // The outfit is chosen in this order: an explicit `outfitId`, then the equipped outfit when
    // `equipped` is true, then the kid's base outfit.
    val out = outfitId ?: (if (equipped) Shop.equipped(store, ctx, kid, Slot.OUTFIT)?.id else null)
        ?: Shop.baseOutfit(kid)
    val frame = frameOverride ?: (if (equipped) Shop.equipped(store, ctx, kid, Slot.FRAME) else null)
    // The decoded bitmap is remembered per outfit id. If it is missing, the kid's emoji is drawn
    // instead.
    val bmp = remember(out) { Shop.outfitImage(ctx, out)?.asImageBitmap() }
    // The spinner is composed only for animated frames, so still frames cost no animation.
    if (frame?.animated == true) FrameSpinner()
    Box(
        modifier
            .size(sizeDp.dp)
            .frameRing(frame, if (sizeDp > 80) 6 else 4),
        contentAlignment = Alignment.Center,
    ) {
        // The inner padding equals the ring width, so the image sits inside the ring and nothing
        // is shifted.
        Box(
            Modifier.fillMaxSize()
                .padding(if (frame != null) (if (sizeDp > 80) 6 else 4).dp else 0.dp)
                .clip(CircleShape)
                .background(
                    Brush.verticalGradient(
                        listOf(
                            lerp(kidColor(kid), Color.White, 0.75f),
                            lerp(kidColor(kid), Color.White, 0.45f),
                        )
                    )
                ),
            contentAlignment = Alignment.TopStart,
        ) {
            if (bmp != null) {
                Image(
                    bitmap = bmp,
                    contentDescription = null,
                    modifier = Modifier.fillMaxWidth().fillMaxHeight(),
                    alignment = Alignment.TopCenter,
                    contentScale = ContentScale.Crop,
                )
            } else {
                Text(kid.emoji, fontSize = (sizeDp * 0.5f).sp, modifier = Modifier.align(Alignment.Center))
            }
        }
    }
}

// Animated modifier: each positive trigger value replays a 0..1 progress
// animation, mapped to a graphics layer transform chosen by kind.
@Composable
fun rememberDance(kind: String?, trigger: Int): Modifier {
    // Progress runs from 0 to 1 and is remembered across recompositions.
    val p = remember { Animatable(0f) }
    LaunchedEffect(trigger) {
        // A trigger of zero or less plays nothing, so a newly composed avatar stays still. Each
        // new positive value restarts the animation from 0.
        if (trigger <= 0) return@LaunchedEffect
        p.snapTo(0f)
        // The "rocket" and "top" kinds, which rotate furthest, last 1400 ms. All other kinds last
        // 900 ms.
        p.animateTo(1f, tween(if (kind == "rocket" || kind == "top") 1400 else 900, easing = FastOutSlowInEasing))
    }
    val v = p.value
    // `bump` rises from 0 to 1 at mid-animation and falls back to 0. For example, "jump" lifts 40
    // dp at v = 0.5 and "giant" scales to 1.6.
    val bump = sin(v * PI).toFloat()
    return Modifier.graphicsLayer {
        when (kind) {
            "giant" -> { val s = 1f + bump * 0.6f; scaleX = s; scaleY = s }
            "spin" -> rotationZ = v * 360f
            "jump" -> translationY = -bump * 40.dp.toPx()
            "shake" -> translationX = sin(v * 40) * (1f - v) * 10.dp.toPx()
            "swing" -> rotationZ = sin(v * 4 * PI).toFloat() * 25f * (1f - v)
            "rocket" -> { translationY = -bump * 120.dp.toPx(); rotationZ = v * 720f }
            "slide" -> translationX = sin(v * 2 * PI).toFloat() * 30.dp.toPx()
            "top" -> rotationZ = v * 1080f
            "flip" -> { rotationX = v * 360f; translationY = -bump * 24.dp.toPx() }
            "sleigh" -> {
                translationX = sin(v * 2 * PI).toFloat() * 40.dp.toPx()
                translationY = -abs(sin(v * 4 * PI).toFloat()) * 18.dp.toPx()
            }
            else -> {
                // Any other kind, including a null one, gets a pulse up to 1.25× at mid-animation.
                val s = 1f + bump * 0.25f; scaleX = s; scaleY = s
            }
        }
    }
}

// Draws a preview of a shop item according to its slot; `large` selects the big variant.
@Composable
fun ItemPreview(kid: Kid, item: ShopItem, large: Boolean) {
    val ctx = LocalContext.current
    val store = LocalStore.current
    // The same number serves as a dp size: 200 for the dialog preview and 96 for cards.
    val px = if (large) 200 else 96
    val dpN = px.toFloat()
    when (item.slot) {
        Slot.OUTFIT -> {
            // Nothing is drawn when the outfit image is missing.
            val img = remember(item.id) { Shop.outfitImage(ctx, item.id)?.asImageBitmap() }
            if (img != null) {
                Image(
                    img, item.name,
                    Modifier.height(if (large) 300.dp else 120.dp),
                    contentScale = ContentScale.Fit
                )
            }
        }

        // A frame preview is the kid's own avatar wearing the previewed frame instead of the
        // equipped one.
        Slot.FRAME -> KidAvatar(kid, px, frameOverride = item)

        Slot.THEME -> {
            Box(
                Modifier
                    .size(width = (dpN * 1.3f).dp, height = dpN.dp)
                    .clip(RoundedCornerShape(18.dp))
                    .background(if (item.night) Color(0xFF10123A) else Brand.paper)
                    .drawBehind {
                        // Three glow spots are drawn at fixed fractional positions, and spot
                        // `index` uses colour `index`. A theme with fewer than three colours would
                        // fail here.
                        val cols = item.colors.map { Color(it) }
                        listOf(Offset(.1f, .1f), Offset(.95f, .3f), Offset(.15f, .95f))
                            .forEachIndexed { index, off ->
                                val c = cols[index]
                                val center = Offset(size.width * off.x, size.height * off.y)
                                drawCircle(
                                    Brush.radialGradient(
                                        listOf(c.copy(.75f), c.copy(0f)),
                                        center,
                                        size.maxDimension * .6f
                                    ),
                                    .6f * size.maxDimension,
                                    center
                                )
                            }
                    }
            )
        }

        Slot.HAT, Slot.DANCE -> {
            val stage = Buddy.stage(store, kid)
            val body = remember(stage) {
                // The buddy body is drawn from stage 2 at least, so early stages still show a
                // body. The image is reloaded only when the stage changes.
                Buddy.image(ctx, kid, stage.coerceAtLeast(2))?.asImageBitmap()
            }
            var tick by remember { mutableIntStateOf(0) }
            // Dance previews replay every 2200 ms, which is longer than the 900 or 1400 ms an
            // animation lasts. The first tick comes at once, so the dance starts immediately.
            if (item.slot == Slot.DANCE) {
                LaunchedEffect(item.id) {
                    while (true) {
                        tick++
                        delay(2200)
                    }
                }
            }
            Box(
                (Modifier.size(dpN.dp))
                    .then(if (item.slot == Slot.DANCE) rememberDance(item.text, tick) else Modifier),
                contentAlignment = Alignment.Center
            ) {
                if (body != null) Image(body, null, Modifier.fillMaxSize())
                if (item.slot == Slot.HAT) {
                    // The hat is drawn at 42 % of the preview size in the top-right corner, over
                    // the buddy body.
                    HatMark(item, dpN * .42f, Modifier.align(Alignment.TopEnd))
                }
            }
        }

        Slot.CONFETTI -> {
            // `graphemes` never returns an empty list, so the modulo below never divides by zero.
            val gs = graphemes(item.emoji)
            val n = if (large) 6 else 3
            Text(
                (0 until n).map { gs[it % gs.size] }.joinToString(""),
                fontSize = (if (large) 40 else 28).sp,
                textAlign = TextAlign.Center,
                lineHeight = (if (large) 52 else 36).sp
            )
        }

        Slot.TITLE -> {
            Text(
                "« ${item.text} »",
                color = if (large) Pal.ink else Color.White,
                fontSize = (if (large) 30 else 19).sp,
                fontWeight = FontWeight.Black,
                textAlign = TextAlign.Center
            )
        }

        Slot.STAND, Slot.CORNER, Slot.PET ->
            ItemImage(item, dpN)

        Slot.STICKER ->
            Sticker(item, dpN)
    }
}

/** Découpe en « caractères » visuels : les emojis composés de plusieurs points de code
 *  restent entiers. */
fun graphemes(e: String): List<String> {
    // A character instance finds user-visible character boundaries, so an emoji made of several
    // code points stays in one piece.
    val it = BreakIterator.getCharacterInstance()
    it.setText(e)
    val gs = mutableListOf<String>()
    var start = it.first()
    var end = it.next()
    // Each pair of consecutive boundaries gives one piece, until the iterator reports `DONE`.
    while (end != BreakIterator.DONE) {
        gs.add(e.substring(start, end))
        start = end
        end = it.next()
    }
    // When no piece was found, the whole input is returned as a single element, so callers always
    // get at least one.
    return if (gs.isEmpty()) listOf(e) else gs
}

// region Autocollant et décor du coin maison

/**
 * La vignette d'un objet : son image s'il y en a une, sinon l'emoji du compagnon.
 */
@Composable
fun ItemImage(item: ShopItem, size: Float, modifier: Modifier = Modifier) {
    val ctx = LocalContext.current
    // The bitmap is remembered per item id. The decode itself is also cached inside `Shop`.
    val bmp = remember(item.id) { Shop.itemImage(ctx, item.id)?.asImageBitmap() }
    if (bmp != null) {
        Image(
            bitmap = bmp,
            contentDescription = item.name,
            modifier = modifier.size(size.dp),
            contentScale = ContentScale.Fit,
        )
    } else {
        // The fallback is always the pet slot's emoji, whatever the item's slot.
        Text(Slot.PET.emoji, fontSize = (size * 0.5f).sp, modifier = modifier)
    }
}

/**
 * Le chapeau : l'image de l'objet s'il en a une, sinon son emoji.
 */
@Composable
fun HatMark(item: ShopItem, size: Float, modifier: Modifier = Modifier) {
    // Image items from `shop2` draw their bitmap, and built-in hats draw their emoji. Both carry
    // the same test tag.
    if (item.image) {
        ItemImage(item, size, modifier.testTag("buddy-hat"))
    } else {
        Text(item.emoji, fontSize = (size * 0.85f).sp, modifier = modifier.testTag("buddy-hat"))
    }
}

/**
 * L'autocollant animé : il respire (léger soulèvement et gonflement) et se balance en continu.
 * La cadence dépend de l'objet, pour que les autocollants ne bougent pas tous ensemble.
 */
@Composable
fun Sticker(item: ShopItem, size: Float, modifier: Modifier = Modifier) {
    val t = rememberInfiniteTransition(label = "autocollant")
    // The sticker breathes: a gentle lift-and-return. One of three rhythms, picked from the
    // item id, so the stickers do not pulse in lockstep.
    val phase = Math.floorMod(item.id.hashCode(), 3)
    val souffle by t.animateFloat(0f, 1f,
        infiniteRepeatable(tween(900 + phase * 150, easing = FastOutSlowInEasing), RepeatMode.Reverse), label = "saut")
    val basculement by t.animateFloat(-8f, 8f,
        infiniteRepeatable(tween(1300 + phase * 200, easing = FastOutSlowInEasing), RepeatMode.Reverse), label = "penche")
    ItemImage(
        item, size,
        modifier = modifier
            .testTag("sticker-${item.id}")
            .graphicsLayer {
                // `size` is in dp, so it is multiplied by `density` to get pixels. A 46 dp sticker
                // lifts by up to 5.52 dp.
                translationY = -souffle * size * 0.12f * density
                // Roulis de ±8 degrés.
                rotationZ = basculement
                // The sticker swells by up to 6 % at the top of its lift.
                val gonflee = 1f + souffle * 0.06f
                scaleX = gonflee
                scaleY = gonflee
            },
    )
}

/**
 * Le décor du coin maison : l'autocollant équipé et le compagnon équipé.
 */
@Composable
fun HomeExtras(kid: Kid) {
    val store = LocalStore.current
    // Reading the version makes the corner update as soon as a sticker or pet is equipped or
    // removed.
    store.version.intValue
    val ctx = LocalContext.current
    // `equipped` returns only owned items, so an unowned stored id shows nothing.
    Shop.equipped(store, ctx, kid, Slot.STICKER)?.let { s ->
        Sticker(s, 46f, Modifier.padding(end = 4.dp))
    }
    Shop.equipped(store, ctx, kid, Slot.PET)?.let { pet ->
        // The companion is decoration only, not a button.
        ItemImage(pet, 50f, Modifier
            .padding(end = 4.dp)
            .testTag("home-pet"))
    }
}

// endregion
