/*
 * Runs a seasonal Advent calendar. The Advent object works from the Store's day counter to decide
 * which edition is shown, what state each of the 24 doors is in and what each door gives, and it
 * applies a gift to the Store when a ready door is opened. AdventScreen, AdventBanner and
 * AdventDoor work that state out again on every recomposition, and they read store.version so that
 * any Store change redraws them. The screen hands its two dialog states to the grid, and a Gift
 * placed there is shown by AdventGiftDialog until it is dismissed. Advent.check produces at most
 * one reminder line per day, and Advent.isLine recognises that line by its leading tree emoji.
 */
package fr.solnenor.ecole

import android.content.Context
import java.time.LocalDate
import java.time.temporal.ChronoUnit
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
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
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog

/* ============================================================
   Le calendrier de l'Avent
   ------------------------------------------------------------
   Du 1er au 24 décembre, chaque jour ouvre UNE case : une
   surprise différente.
   La case du jour s'ouvre une fois la MISSION du jour faite ;
   les cases des jours passés restent à ouvrir.
   Un jour à la fois — pas d'un coup.
   ============================================================ */
object Advent {

    /**
     * An empty Gift, with no item, zero stars and zero packs, is allowed; open and
     * AdventGiftDialog act only on the parts that are set, and an item id is resolved through
     * Shop.item.
     */
    data class Gift(val item: String? = null, val stars: Int = 0, val packs: Int = 0)

    /**
     * Display order of the doors: each day from 1 to 24 appears exactly once, so every door is
     * drawn once, just not in calendar order.
     */
    val LAYOUT = listOf(7, 18, 2, 12, 23, 5, 15, 1, 20, 9, 14, 3, 21,
                        11, 6, 17, 24, 10, 4, 16, 8, 19, 13, 22)
    /**
     * OPEN means already opened in this edition; READY means it may be opened now; MISSION is
     * today's door waiting for today's mission; LATER means its date has not come yet. Only READY
     * lets Advent.open give anything.
     */
    enum class State { OPEN, READY, MISSION, LATER }

    /* ----------------- Les objets de saison ----------------- */
    val ITEMS = listOf(
        hat("santa", "Bonnet de Noël", Rarity.RARE, "🎅"),
        hat("antlers", "Bois de renne", Rarity.RARE, "🦌"),
        hat("snowman", "Bonhomme de neige", Rarity.EPIC, "⛄"),
        hat("tree", "Petit sapin", Rarity.EPIC, "🎄"),
        frame("candy", "Sucre d'orge", Rarity.RARE,
            listOf(0xFFE53935L, 0xFFFFFFFFL, 0xFFE53935L, 0xFFFFFFFFL, 0xFFE53935L)),
        frame("fir", "Sapin", Rarity.RARE,
            listOf(0xFF1B5E20L, 0xFF43A047L, 0xFFE53935L, 0xFF43A047L)),
        frame("garland", "Guirlande", Rarity.LEGEND,
            listOf(0xFFFFD54FL, 0xFFE53935L, 0xFF43A047L, 0xFF42A5F5L, 0xFFFFD54FL), animated = true),
        theme("snow", "Neige", Rarity.RARE,
            listOf(0xFFE3F2FDL, 0xFF90CAF9L, 0xFFB0BEC5L)),
        theme("night", "Nuit de Noël", Rarity.EPIC,
            listOf(0xFFFFD54FL, 0xFFE53935L, 0xFF43A047L), night = true),
        conf("snow", "Flocons de Noël", Rarity.RARE, "❄️🎄"),
        conf("gifts", "Cadeaux", Rarity.EPIC, "🎁🎄⭐"),
        ShopItem("xd-sleigh", Slot.DANCE, "Traîneau", Rarity.EPIC, text = "sleigh", event = "noel"),
        title("elf-e", "Petit lutin", Rarity.RARE, "tom"),
        title("elf-n", "Petite lutine", Rarity.RARE, "lina"),
        title("star-e", "Étoile de Noël", Rarity.EPIC, "tom"),
        title("star-n", "Étoile de Noël", Rarity.EPIC, "lina")
    )

    /**
     * Each helper adds a prefix to the id by slot (xh-, xf-, xt-, xc-, xti-) and tags the item
     * with event noel. So the same short id, such as snow, yields the distinct ids xt-snow and
     * xc-snow, and gift() refers to these full ids.
     */
    private fun hat(id: String, n: String, r: Rarity, e: String) =
        ShopItem("xh-$id", Slot.HAT, n, r, emoji = e, event = "noel")
    private fun frame(id: String, n: String, r: Rarity, c: List<Long>, animated: Boolean = false) =
        ShopItem("xf-$id", Slot.FRAME, n, r, colors = c, animated = animated, event = "noel")
    private fun theme(id: String, n: String, r: Rarity, c: List<Long>, night: Boolean = false) =
        ShopItem("xt-$id", Slot.THEME, n, r, colors = c, night = night, event = "noel")
    private fun conf(id: String, n: String, r: Rarity, e: String) =
        ShopItem("xc-$id", Slot.CONFETTI, n, r, emoji = e, event = "noel")
    /**
     * A title is bound to one kid id and reuses its display name as its text; gift() hands the -e
     * variant to tom and the -n variant to every other kid.
     */
    private fun title(id: String, n: String, r: Rarity, kid: String) =
        ShopItem("xti-$id", Slot.TITLE, n, r, kid = kid, text = n, event = "noel")

    /* ----------------- Le programme ----------------- */
    fun gift(kid: Kid, day: Int): Gift {
        // Only "tom" gets the e- outfits and -e titles (Shop.baseOutfit); every other kid gets the n- ones.
        val e = kid.id == "tom"
        // Day 24 and any day outside 1 to 23 fall to the final branch, the largest gift. Items are
        // returned as ids and resolved later through Shop.item; the e- and n- outfit ids are not
        // in ITEMS.
        return when (day) {
            1 -> Gift(item = "xh-santa")                              // Bonnet de Noël
            2 -> Gift(stars = 5)
            3 -> Gift(item = if (e) "e-xmas-sweater" else "n-xmas-dress")
            4 -> Gift(packs = 2)
            5 -> Gift(item = "xc-snow")                               // Flocons
            6 -> Gift(item = if (e) "xti-elf-e" else "xti-elf-n")     // Titre Lutin
            7 -> Gift(item = "xf-candy")                              // Cadre Sucre d'orge
            8 -> Gift(stars = 5)
            9 -> Gift(item = if (e) "e-xmas-elf" else "n-xmas-elf")
            10 -> Gift(item = "xh-antlers")
            11 -> Gift(packs = 2)
            12 -> Gift(item = "xt-snow")
            13 -> Gift(item = "xd-sleigh")                            // Danse traîneau ✨
            14 -> Gift(stars = 10)
            15 -> Gift(item = if (e) "e-xmas-snowman" else "n-xmas-reindeer")
            16 -> Gift(item = "xf-fir")
            17 -> Gift(item = if (e) "e-xmas-kit" else "n-xmas-snow")
            18 -> Gift(packs = 3)
            19 -> Gift(item = "xh-snowman")
            20 -> Gift(item = if (e) "e-xmas-santa" else "n-xmas-santa")
            21 -> Gift(item = "xt-night")
            22 -> Gift(item = if (e) "xti-star-e" else "xti-star-n")  // Titre Étoile
            // Day 23 is the only day before 24 that combines an item with stars.
            23 -> Gift(item = "xf-garland", stars = 10)
            else -> Gift(item = if (e) "e-xmas-gold" else "n-xmas-gold", stars = 20, packs = 3)
        }
    }

    /* ----------------- Le calendrier ----------------- */

    /** Aujourd'hui, d'après le compteur de jours du Store. */
    fun today(store: Store): LocalDate = LocalDate.ofEpochDay(store.dayNumber())

    /**
     * True from 15 November to 6 January inclusive, because && binds tighter than ||. For example,
     * 20 November passes the first clause, 5 January passes the last, and 10 November passes none.
     */
    fun visible(store: Store): Boolean {
        val t = today(store)
        return t.monthValue == 11 && t.dayOfMonth >= 15 || t.monthValue == 12  ||
               t.monthValue == 1 && t.dayOfMonth <= 6
    }

    /** L'édition affichée : en décembre c'est l'année courante ; en janvier
        c'est encore celle de l'année précédente. */
    fun year(store: Store): Int {
        val t = today(store)
        return if (t.monthValue == 1) t.year - 1 else t.year
    }

    /** Jours qui restent avant le 1er décembre. */
    fun daysToStart(store: Store): Long =
        ChronoUnit.DAYS.between(today(store), LocalDate.of(year(store), 12, 1)).coerceAtLeast(0)

    /**
     * Order matters: an opened door stays OPEN on every later day, and only then is its date
     * compared with today. In January year() is the previous year, so every date of that December
     * is past and each unopened door is READY; in November every door is LATER.
     */
    fun state(store: Store, kid: Kid, day: Int): State {
        if (store.adventOpened(kid, year(store)).contains(day)) return State.OPEN
        val today = today(store)
        // Expects day to be a real December day; LocalDate.of throws for anything outside 1 to 31.
        val due = LocalDate.of(year(store), 12, day)
        if (today.isBefore(due)) return State.LATER       // trop tôt
        if (today.isAfter(due)) return State.READY        // ce jour est passé : la surprise t'attend
        // Aujourd'hui : il faut la mission du jour.
        return if (store.missionComplete(kid)) State.READY else State.MISSION
    }

    /** Ouvre la case du jour si elle est prête. Renvoie le cadeau, ou null. */
    fun open(store: Store, ctx: Context, kid: Kid, day: Int): Gift? {
        // Checking the state again here means a tap on an OPEN, MISSION or LATER door gives
        // nothing, and a second tap on the same door finds it OPEN.
        if (state(store, kid, day) != State.READY) return null
        val g = gift(kid, day)
        // The door is recorded before any reward is applied. If the item id does not resolve, the
        // door is still marked opened and the stars and packs are still granted.
        store.setAdventOpened(kid, year(store), day)
        g.item?.let { id ->
            Shop.item(ctx, id)?.let { item ->
                store.giveItem(kid, item.id)
                // The item is equipped in its slot right away, which is why the gift dialog tells
                // the kid they already wear it.
                Shop.equip(store, kid, item.slot, item.id)
            }
        }
        // Zero amounts are skipped; for example, day 2 grants 5 stars and adds no packs.
        if (g.stars > 0) store.grant(kid, g.stars)
        if (g.packs > 0) store.addFreePacks(kid, g.packs)
        // Returns the same Gift that was applied, so the caller can display it.
        return g
    }

    /** Rappel, une fois par jour, quand la case du jour est prête. */
    fun check(store: Store, kid: Kid): List<String> {
        val t = today(store)
        // Reminders only run from 1 to 24 December; doors opened late in January never trigger
        // one.
        if (t.monthValue != 12 || t.dayOfMonth > 24) return emptyList()
        // On today's date, READY means the mission is done but the door is not yet opened.
        if (state(store, kid, t.dayOfMonth) != State.READY) return emptyList()
        val day = store.dayNumber()
        // The Store keeps, per kid, the dayNumber of the last reminder. If it matches today's, one
        // was already sent, so further calls on the same day return nothing.
        if (store.adventAnnounced(kid) == day) return emptyList()     // déjà prévenu
        // Saved before returning, so the next call today stops at the check above.
        store.setAdventAnnounced(kid, day)
        return listOf("🎄 La case ${t.dayOfMonth} de ton calendrier de l'Avent t'attend !")
    }

    /**
     * Recognises the lines built by check, which all start with the tree emoji; any other line
     * that starts with it also matches.
     */
    fun isLine(s: String) = s.startsWith("🎄")

    /**
     * Counts the doors opened in the edition that year() currently points to; the banner uses it
     * after the 24th.
     */
    fun opened(store: Store, kid: Kid) = store.adventOpened(kid, year(store)).size
}

/**
 * Full calendar screen: a header sentence based on daysToStart, then the grid, with the wait
 * dialog and the gift dialog layered over it when they hold a value.
 */
@Composable
fun AdventScreen(kid: Kid, back: () -> Unit) {
    val store = LocalStore.current
    // Lu pour recomposer à chaque changement du store.
    @Suppress("UNUSED_VARIABLE") val v = store.version.intValue
    val context = LocalContext.current
    // Both states are passed to the grid as MutableState objects, so the grid can set them; this
    // screen shows a dialog whenever one of them holds a value. The shown state pairs a day with
    // its Gift.
    val shown = remember { mutableStateOf<Pair<Int, Advent.Gift>?>(null) }
    val info = remember { mutableStateOf<String?>(null) }
    // These delegated vars read and write those same states, so clearing them here also clears
    // what the grid sees.
    var showGift by shown
    var wait by info
    Screen("Calendrier de l'Avent", kid, back, {
        // Shows the kid's free stars in the top bar; open() can raise this count.
        StarCount(store.freeStars(kid), Modifier.padding(end = 8.dp))
    }) { pad ->
        Column(
            Modifier
                .padding(pad)
                .padding(horizontal = 20.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // For example, 25 November gives 6 and the first branch, and 30 November gives 1. From
            // 1 December on, and all through January, daysToStart is 0 and the rules sentence
            // shows.
            val ahead = Advent.daysToStart(store)
            val sub = when {
                ahead > 1 -> "Le calendrier s'ouvre le 1er décembre, dans $ahead jours. Prépare-toi !"
                ahead == 1L -> "Le calendrier s'ouvre demain !"
                else -> "Une case par jour : finis ta mission du jour pour ouvrir celle d'aujourd'hui. Une case oubliée s'ouvre quand tu veux."
            }
            Text(
                sub,
                color = Pal.soft,
                fontSize = 17.sp,
                fontWeight = FontWeight.SemiBold,
                modifier = Modifier
                    .padding(bottom = 12.dp)
                    .testTag("advent-info")
            )
            // La grille (cases dans l'ordre de Advent.LAYOUT, défilante) : AdventBoxContent.
            BoxWithConstraints(Modifier.fillMaxSize()) {
                // AdventBoxContent returns something that takes the BoxWithConstraints scope, and
                // it is applied to this scope at once.
                AdventBoxContent(kid, store, context, shown, info)(this)
            }
        }
    }
    // A non-null message opens an alert; both dismissing it and pressing the button set it back to
    // null.
    wait?.let { msg ->
        AlertDialog(
            onDismissRequest = { wait = null },
            confirmButton = { TextButton(onClick = { wait = null }) { Text("C'est noté") } },
            text = { Text(msg, fontSize = 18.sp) },
            modifier = Modifier.testTag("advent-wait")
        )
    }
    // Destructures the day and the Gift; closing sets the state to null, which removes the dialog
    // on the next recomposition.
    showGift?.let { (day, gift) ->
        AdventGiftDialog(kid, day, gift) { showGift = null }
    }
}

/** Une case du calendrier, dans l'état donné. `tall` : case plus haute et chiffre plus grand. */
@Composable
internal fun AdventDoor(kid: Kid, day: Int, state: Advent.State, tall: Boolean, onClick: () -> Unit) {
    // One shape serves both clip and border, so the border follows the rounded corners.
    val shape = RoundedCornerShape(18.dp)
    // Une case prête frémit trois fois quand elle s'affiche.
    val wiggle = remember { Animatable(0f) }
    // Keyed on state: the wiggle starts again each time a door becomes READY, and it is cancelled
    // if the state changes mid-run.
    LaunchedEffect(state) {
        if (state == Advent.State.READY) {
            // Each round goes to 1, then -1, then 0 in 120 ms steps. Multiplied by 4 in
            // graphicsLayer, that is a tilt of up to 4 degrees either way, about 1.08 s in all.
            repeat(3) {
                wiggle.animateTo(1f, tween(120))
                wiggle.animateTo(-1f, tween(120))
                wiggle.animateTo(0f, tween(120))
            }
        }
    }
    // This when covers every State with no else, so adding a State requires a gradient here.
    val gradient = when (state) {
        Advent.State.OPEN -> Brush.verticalGradient(listOf(Color(0xFFFFF8E1), Color(0xFFFFECB3)))
        Advent.State.READY ->
            Brush.verticalGradient(listOf(Color(0xFFE53935), Color(0xFFB71C1C)))

        Advent.State.MISSION ->
            Brush.verticalGradient(listOf(Color(0xFF2E7D32), Color(0xFF1B5E20)))

        Advent.State.LATER ->
            Brush.verticalGradient(listOf(Color(0xFF37474F), Color(0xFF263238)))
    }
    Box(
        Modifier
            .aspectRatio(if (tall) 0.9f else 1f)
            .graphicsLayer { rotationZ = wiggle.value * 4f }
            .clip(shape)
            .background(gradient)
            .border(
                3.dp,
                if (state == Advent.State.READY) Color(0xFFFFD54F)
                else Color.White.copy(alpha = 0.5f),
                shape
            )
            .bouncy(onClick = onClick)
            .testTag("advent-$day"),
        contentAlignment = Alignment.Center,
    ) {
        // An opened door works out its Gift again from gift(kid, day) instead of storing it, so
        // changing gift() also changes what past doors show.
        if (state == Advent.State.OPEN) {
            val context = LocalContext.current
            val gift = Advent.gift(kid, day)
            val item = gift.item?.let { Shop.item(context, it) }
            // 👕 pour une tenue, sinon l'émoji de l'objet ou celui de son emplacement ;
            // sans objet, le cadeau (pochettes ou étoiles).
            val prize =
                item?.let {
                    // For example, day 4 (packs only) shows 🎁 and day 2 (stars only) shows ⭐; day
                    // 24 has an item, so the item decides its icon.
                    when {
                        it.slot == Slot.OUTFIT -> "👕"
                        it.emoji.isNotEmpty() -> graphemes(it.emoji).first()
                        else -> it.slot.emoji
                    }
                } ?: if (gift.packs > 0) "🎁" else "⭐"
            Text(prize, fontSize = 34.sp)
            Text(
                day.toString(),
                color = Color(0xFF8D6E00),
                fontSize = 13.sp,
                fontWeight = FontWeight.Black,
                modifier = Modifier
                    .align(Alignment.TopStart)
                    .padding(6.dp),
            )
            // Leaves the Box lambda early, so the closed-door column below is not drawn.
            return@Box
        }
        // Closed doors show the number and a hint; LATER falls to the else and shows a snowflake.
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Text(
                day.toString(),
                color = Color.White,
                fontSize = if (tall) 38.sp else 32.sp,
                fontWeight = FontWeight.Black
            )
            Text(
                when (state) {
                    Advent.State.READY -> "Ouvre-moi !"
                    Advent.State.MISSION -> "Après ta mission"
                    else -> "❄️"
                },
                color = Color.White.copy(alpha = 0.9f),
                fontSize = 12.sp,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center
            )
        }
    }
}

/**
 * Shows what a just-opened door gave: the item with its preview and name if the id resolves, then
 * the stars and packs lines only when they are non-zero. Every dismiss path calls close.
 */
@Composable
private fun AdventGiftDialog(kid: Kid, day: Int, gift: Advent.Gift, close: () -> Unit) {
    val context = LocalContext.current
    // An id that does not resolve just hides the item block; the stars and packs lines still show.
    val item = gift.item?.let { Shop.item(context, it) }
    Dialog(onDismissRequest = close) {
        Column(
            Modifier
                .widthIn(max = 480.dp)
                .clip(RoundedCornerShape(30.dp))
                .background(Color.White)
                .padding(24.dp)
                .testTag("advent-gift"),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(
                "🎄 Case du $day décembre",
                color = Color(0xFFC62828),
                fontSize = 18.sp,
                fontWeight = FontWeight.Black
            )
            if (item != null) {
                Box(Modifier.heightIn(min = 120.dp), contentAlignment = Alignment.Center) {
                    ItemPreview(kid, item, large = true)
                }
                Text(
                    item.name,
                    color = Pal.ink,
                    fontSize = 28.sp,
                    fontWeight = FontWeight.Black,
                    textAlign = TextAlign.Center
                )
                // This wording matches open(), which both gives and equips the item.
                Text(
                    "Un objet de Noël, introuvable en boutique. Tu le portes déjà !",
                    color = Pal.soft,
                    fontSize = 16.sp,
                    textAlign = TextAlign.Center
                )
            }
            if (gift.stars > 0) Text(
                "⭐ +${gift.stars} étoiles",
                color = Pal.ink,
                fontSize = 22.sp,
                fontWeight = FontWeight.ExtraBold
            )
            if (gift.packs > 0) Text(
                "🎁 ${gift.packs} pochettes d'autocollants",
                color = Pal.ink,
                fontSize = 20.sp,
                fontWeight = FontWeight.ExtraBold
            )
            BigButton("Super !", onClick = close)
        }
    }
}

/** Bannière pleine largeur du calendrier de l'Avent, absente quand le calendrier n'est pas visible.
 *
 * Avant le 1er décembre, elle affiche un compte à rebours. `locked` l'assourdit sans la
 * bloquer : un appui ouvre toujours le calendrier. */
@Composable
fun AdventBanner(kid: Kid, go: (Dest) -> Unit, locked: Boolean = false) {
    val store = LocalStore.current
    // Read only to subscribe to Store changes, as the screen does.
    @Suppress("UNUSED_VARIABLE") val bump = store.version.intValue
    if (!Advent.visible(store)) return
    val today = Advent.today(store)
    val ahead = Advent.daysToStart(store)
    // Branch order: the countdown while ahead is positive, then today's door state from 1 to 24
    // December, and otherwise the tally, which covers 25 to 31 December and January.
    val sub = when {
        // Adds the plural s only above 1; for example, 1 gives jour and 3 gives jours.
        ahead > 0 -> "Ton calendrier de l'Avent s'ouvre dans $ahead jour${if (ahead > 1) "s" else ""} : 24 surprises de Noël !"
        // On today's own date state can only be OPEN, READY or MISSION, so the else below is the
        // mission case.
        today.monthValue == 12 && today.dayOfMonth <= 24 ->
            when (Advent.state(store, kid, today.dayOfMonth)) {
                Advent.State.OPEN -> "Case ${today.dayOfMonth} ouverte. Reviens demain pour la suivante !"
                Advent.State.READY -> "La case ${today.dayOfMonth} est prête, ouvre-la !"
                else -> "Finis ta mission du jour pour ouvrir la case ${today.dayOfMonth} !"
            }
        else -> "Joyeux Noël ! Tu as ouvert ${Advent.opened(store, kid)} cases sur 24."
    }
    Row(
        Modifier
            .fillMaxWidth()
            .padding(bottom = 12.dp)
            .clip(RoundedCornerShape(24.dp))
            .background(
                Brush.horizontalGradient(
                    listOf(Color(0xFFC62828), Color(0xFF8E0000), Color(0xFF1B5E20)).map {
                        // When locked, each gradient color is blended 65% toward one fixed color;
                        // the tap still navigates to the calendar.
                        if (locked) lerp(it, Color(0xFF9AA0B4), 0.65f) else it
                    }
                )
            )
            .bouncy { go(Dest.Advent(kid)) }
            .padding(horizontal = 18.dp, vertical = 14.dp)
            .testTag(if (locked) "advent-banner-locked" else "advent-banner"),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The lock or tree emoji and the subtitle both switch on locked; the tap action does not.
        Floating(if (locked) "🔒" else "🎄", size = 40)
        Spacer(Modifier.width(14.dp))
        Column(Modifier.weight(1f)) {
            Text(
                "Calendrier de l'Avent",
                color = Color.White,
                fontSize = 20.sp,
                fontWeight = FontWeight.Black
            )
            Text(
                if (locked) "Après tes maths" else sub, color = Color.White.copy(alpha = 0.92f),
                fontSize = 15.sp, fontWeight = FontWeight.SemiBold
            )
        }
        Text("›", color = Color.White, fontSize = 34.sp, fontWeight = FontWeight.Black)
    }
}
