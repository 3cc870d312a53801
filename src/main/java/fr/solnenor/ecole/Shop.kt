package fr.solnenor.ecole

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import kotlin.random.Random
import org.json.JSONObject

/**
 * Boutique : catalogue des objets, tirages du jour et de la semaine, prix et achats.
 */
object Shop {

    const val DEMAND_DAYS = 14
    const val DEMAND_PCT = 10
    const val HOLD_DAYS = 7
    const val RARE_PCT = 20
    const val SALE_PCT = 30

    private var images141: List<ShopItem>? = null
    private var isleFiles: Set<String>? = null
    private var outfitsCache: List<ShopItem>? = null

    /**
     * Slot prefixes keep ids distinct where names repeat across slots, such as "candy" as a frame
     * and as a theme.
     */
    private fun frame(id: String, n: String, r: Rarity, c: List<Long>, a: Boolean = false): ShopItem =
        ShopItem("f-$id", Slot.FRAME, n, r, null, c, "", "", a, false, null, false)

    private fun theme(id: String, n: String, r: Rarity, c: List<Long>, night: Boolean = false): ShopItem =
        ShopItem("t-$id", Slot.THEME, n, r, null, c, "", "", false, night, null, false)

    private fun hat(id: String, n: String, r: Rarity, e: String): ShopItem =
        ShopItem("h-$id", Slot.HAT, n, r, null, emptyList(), e, "", false, false, null, false)

    private fun conf(id: String, n: String, r: Rarity, e: String, kid: String? = null): ShopItem =
        ShopItem("c-$id", Slot.CONFETTI, n, r, kid, emptyList(), e, "", false, false, null, false)

    private fun dance(id: String, n: String, r: Rarity): ShopItem =
        ShopItem("d-$id", Slot.DANCE, n, r, null, emptyList(), "", id, false, false, null, false)

    private fun title(id: String, n: String, r: Rarity, kid: String): ShopItem =
        ShopItem("ti-$id", Slot.TITLE, n, r, kid, emptyList(), "", n, false, false, null, false)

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
        // An empty result is cached as well, so an unreadable asset is not read again while the
        // process lives.
        outfitsCache?.let { return it }
        val list = runCatching {
            val text = ctx.assets.open("shop/outfits.json").bufferedReader().use { it.readText() }
            val arr = JSONObject(text).getJSONArray("outfits")
            List(arr.length()) { i ->
                val o = arr.getJSONObject(i)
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

    fun baseOutfit(kid: Kid): String = if (kid.id == "lina") "n-base" else "e-base"

    /** Objets illustrés lus dans shop2/items.json ; le genre donne l'emplacement. */
    fun imageItems(ctx: Context): List<ShopItem> {
        images141?.let { return it }
        val list = runCatching {
            val text = ctx.assets.open("shop2/items.json").bufferedReader().use { it.readText() }
            val arr = JSONObject(text).getJSONArray("items")
            List(arr.length()) { i ->
                val o = arr.getJSONObject(i)
                // Any unknown genre becomes a sticker.
                val slot = when (o.getString("genre")) {
                    "animal" -> Slot.PET
                    "accessoire" -> Slot.HAT
                    "coin" -> Slot.CORNER
                    "stand" -> Slot.STAND
                    else -> Slot.STICKER
                }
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
     * item() returns the first match, so on a duplicate id, lists earlier in this order win.
     */
    private fun everything(ctx: Context): List<ShopItem> =
        outfits(ctx) + FRAMES + THEMES + HATS + CONFETTI + DANCES + TITLES + Advent.ITEMS + imageItems(ctx)

    /** Ce qui peut être proposé à la vente : hors événements, et tenues seulement si le personnage existe. */
    fun catalog(ctx: Context, kid: Kid): List<ShopItem> =
        all(ctx, kid).filter { it.event == null && (it.slot != Slot.OUTFIT || hasCharacter(ctx, it.id)) }

    /** Vrai si toutes les poses du personnage existent dans assets/isles. */
    fun hasCharacter(ctx: Context, id: String): Boolean = synchronized(chars) {
        // Both true and false results are cached per id.
        chars[id]?.let { return it }
        // The isles listing is read once. If listing fails, false is returned without caching, so
        // a later call tries again.
        val files = isleFiles
            ?: runCatching { ctx.assets.list("isles")?.toSet() }.getOrNull()?.also { isleFiles = it }
            ?: return false
        // A character counts only if every pose has a PNG.
        val ok = KidPose.POSES.all { files.contains(KidPose.asset(id, it) + ".png") }
        chars[id] = ok
        ok
    }

    /**
     * The base outfit is left out because owns() always treats it as owned.
     */
    fun all(ctx: Context, kid: Kid): List<ShopItem> =
        everything(ctx).filter { (it.kid == null || it.kid == kid.id) && it.id != baseOutfit(kid) }

    fun item(ctx: Context, id: String?): ShopItem? =
        if (id == null) null else everything(ctx).firstOrNull { it.id == id }

    fun owns(store: Store, kid: Kid, id: String): Boolean =
        id == baseOutfit(kid) || store.shopOwned(kid).contains(id)

    fun equipped(store: Store, ctx: Context, kid: Kid, slot: Slot): ShopItem? {
        // An unset outfit slot falls back to the base outfit. An equipped id that no longer
        // resolves or is not owned yields null.
        val id = store.shopEquipped(kid, slot.key) ?: if (slot == Slot.OUTFIT) baseOutfit(kid) else null
        val item = item(ctx, id)
        return if (item != null && owns(store, kid, item.id)) item else null
    }

    /**
     * Consecutive values of n give seeds 7919 apart, offset by the kid id's String hash, which is
     * stable across runs.
     */
    private fun seed(kid: Kid, n: Long): Long = n * 7919 + kid.id.hashCode()

    /** Vitrine du jour : 2 tenues et 4 autres objets, non légendaires, les non possédés d'abord. */
    fun daily(ctx: Context, store: Store, kid: Kid, day: Long = store.dayNumber()): List<ShopItem> {
        // Seeded by kid and day, so the showcase stays the same all day and differs between kids.
        val random = Random(seed(kid, day))
        val cat = catalog(ctx, kid)
        fun pick(list: List<ShopItem>, n: Int): List<ShopItem> {
            // Both picks draw from the same seeded Random, outfits first. Reordering these calls
            // changes the showcase a given day produces.
            val (fresh, owned) = list.shuffled(random).partition { !owns(store, kid, it.id) }
            // Owned items only fill places left over by unowned ones. A category shorter than n
            // yields fewer items.
            return (fresh + owned).take(n)
        }
        val outfits = pick(cat.filter { it.slot == Slot.OUTFIT && it.rarity != Rarity.LEGEND }, 2)
        val others = pick(cat.filter { it.slot != Slot.OUTFIT && it.rarity != Rarity.LEGEND }, 4)
        return outfits + others
    }

    /** Objets rares de la semaine : une tenue légendaire et un autre objet légendaire. */
    fun featured(ctx: Context, store: Store, kid: Kid, day: Long = store.dayNumber()): List<ShopItem> {
        // Weeks start three days after the day-number boundary: floorDiv(day + 3, 7) puts days
        // 4..10 in week 1 and days -3..3 in week 0. floorDiv keeps negative days grouped the same
        // way. Adding 100000 keeps this weekly seed apart from the daily seeds, which use the raw
        // day number.
        val random = Random(seed(kid, Math.floorDiv(day + 3, 7L) + 100000))
        // Only legendary items are ever picked from this pool, one outfit and one other item.
        // Either one is dropped when its list is empty.
        val pool = catalog(ctx, kid).filter { it.rarity == Rarity.LEGEND || it.rarity == Rarity.EPIC }
        fun one(list: List<ShopItem>): ShopItem? =
            list.shuffled(random).sortedBy { owns(store, kid, it.id) }.firstOrNull()
        return listOfNotNull(
            one(pool.filter { it.slot == Slot.OUTFIT && it.rarity == Rarity.LEGEND }),
            one(pool.filter { it.slot != Slot.OUTFIT && it.rarity == Rarity.LEGEND }),
        )
    }

    /** Une semaine sur trois, un emplacement est soldé, à tour de rôle. */
    fun saleSlot(week: Long): Slot? =
        if (Math.floorMod(week, 3L) == 0L) {
            // Sales fall in weeks where week mod 3 is 0, and the slot turns in declaration order.
            // Week 6 gives index 2 mod the slot count. floorMod keeps negative weeks in range.
            Slot.entries[Math.floorMod(Math.floorDiv(week, 3L), Slot.entries.size.toLong()).toInt()]
        } else {
            null
        }

    /** Emplacement le plus acheté sur la tablette ces deux dernières semaines (au moins 2 achats). */
    fun demand(store: Store, day: Long = store.dayNumber()): Pair<Slot, Int>? {
        val counts = Slot.entries.associateWith { 0 }.toMutableMap()
        // Purchases by every kid are counted, so demand is per tablet, not per kid.
        for (kid in KIDS) {
            val recent = store.shopLog(kid).filter {
                // A missing "t" reads as 0. Negative ages come from timestamps after the given day
                // and are excluded, as is anything 14 or more days old.
                val age = day - store.dayNumber(it.optLong("t"))
                age >= 0 && age < DEMAND_DAYS
            }
            for (entry in recent) {
                // Log entries whose slot key matches no Slot are ignored.
                val slot = Slot.entries.firstOrNull { it.key == entry.optString("s") }
                if (slot != null) {
                    counts[slot] = counts.getValue(slot) + 1
                }
            }
        }
        // On ties the earliest slot in Slot.entries wins. With no purchases every count is 0, so
        // the count check below returns null.
        val top = Slot.entries.maxByOrNull { counts.getValue(it) } ?: return null
        val count = counts.getValue(top)
        return if (count >= 2) top to count else null
    }

    /** Prix du jour : soldes −30 %, rareté +20 %, demande +10 % ; un prix mis de côté est gardé s'il est plus bas. */
    fun price(ctx: Context, store: Store, kid: Kid, item: ShopItem, day: Long = store.dayNumber()): Price {
        val base = item.price
        val reasons = mutableListOf<String>()
        // Factors multiply. A base of 100 that is on sale, featured and in demand costs round(100
        // × 0.7 × 1.2 × 1.1) = 92.
        var mult = if (saleSlot(store.weekIndex(day)) == item.slot) {
            reasons += "Soldes de la semaine sur les ${item.slot.label.lowercase()} : \u221230 %"
            0.7
        } else {
            1.0
        }
        // The featured pick is recomputed with the same seed as the display, so the surcharge
        // matches what the shop shows that week.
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
        // Math.round on a Double gives a Long. The floor of 1 stops a small base with a sale from
        // rounding to a free item.
        val value = Math.round(base * mult).toInt().coerceAtLeast(1)
        val hold = store.shopHold(kid)?.takeIf { it.id == item.id }
        if (hold != null) {
            // The held price wins when it is lower or equal, and today's reasons are then dropped.
            // Otherwise today's lower price is charged, and the result is still flagged as held.
            if (hold.price <= value) {
                return Price(hold.price, base, listOf("Mis de côté : ce prix est gardé pour toi"), true, hold.until)
            }
            return Price(
                value, base,
                reasons + "Mis de côté à \u2605 ${hold.price}, mais il coûte moins cher aujourd'hui : tu paies le plus bas",
                true, hold.until,
            )
        }
        return Price(value, base, reasons)
    }

    fun hold(ctx: Context, store: Store, kid: Kid, item: ShopItem): Boolean {
        if (!owns(store, kid, item.id) && item.event == null) {
            // The hold records the price computed now, including any sale, surcharge or earlier
            // hold.
            store.setShopHold(kid, item.id, price(ctx, store, kid, item).value)
            return true
        }
        return false
    }

    fun buy(store: Store, kid: Kid, item: ShopItem): Boolean {
        val ctx = store.context
        // Without a context no modifiers can be computed, so the base price is charged.
        val cost = if (ctx != null) price(ctx, store, kid, item).value else item.price
        // When the store refuses the purchase, nothing is logged, equipped or cleared.
        if (!store.shopBuy(kid, item.id, cost)) return false
        // The slot key logged here is what demand() counts.
        store.logPurchase(kid, item.id, item.slot.key, cost, item.price)
        // A hold on a different item survives this purchase.
        if (store.shopHold(kid)?.id == item.id) {
            store.clearShopHold(kid)
        }
        // A bought item is equipped straight away.
        store.shopEquip(kid, item.slot.key, item.id)
        Look.sync(store)
        return true
    }

    fun equip(store: Store, kid: Kid, slot: Slot, id: String?) {
        store.shopEquip(kid, slot.key, id)
        Look.sync(store)
    }

    /** Décode un asset une fois ; un échec est mémorisé comme null et retenté au prochain appel. */
    private fun cachedImage(ctx: Context, key: String, path: String): Bitmap? = synchronized(images) {
        // decodeStream can also return null without throwing. That null is stored too, so the
        // decode runs again on the next call.
        images[key] ?: runCatching {
            ctx.assets.open(path).use { BitmapFactory.decodeStream(it) }
        }.getOrNull().also { images[key] = it }
    }

    fun itemImage(ctx: Context, id: String): Bitmap? = cachedImage(ctx, "shop2/$id", "shop2/$id.webp")

    fun outfitImage(ctx: Context, id: String): Bitmap? = cachedImage(ctx, id, "shop/$id.webp")

    fun outfitSide(ctx: Context, id: String): Bitmap? = cachedImage(ctx, "${id}_profil", "shop/${id}_profil.webp")

    fun outfitBack(ctx: Context, id: String): Bitmap? = cachedImage(ctx, "${id}_dos", "shop/${id}_dos.webp")

    data class Price(
        val value: Int,
        val base: Int,
        val reasons: List<String>,
        val held: Boolean = false,
        val holdUntil: Long = 0L,
    )
}
