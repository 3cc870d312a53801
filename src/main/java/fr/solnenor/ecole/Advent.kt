package fr.solnenor.ecole

import android.content.Context
import java.time.LocalDate
import java.time.temporal.ChronoUnit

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

    data class Gift(val item: String? = null, val stars: Int = 0, val packs: Int = 0)

    /**
     * Box order on screen: each day from 1 to 24 appears exactly once.
     */
    val LAYOUT = listOf(7, 18, 2, 12, 23, 5, 15, 1, 20, 9, 14, 3, 21,
                        11, 6, 17, 24, 10, 4, 16, 8, 19, 13, 22)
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

    private fun hat(id: String, n: String, r: Rarity, e: String) =
        ShopItem("xh-$id", Slot.HAT, n, r, emoji = e, event = "noel")
    private fun frame(id: String, n: String, r: Rarity, c: List<Long>, animated: Boolean = false) =
        ShopItem("xf-$id", Slot.FRAME, n, r, colors = c, animated = animated, event = "noel")
    private fun theme(id: String, n: String, r: Rarity, c: List<Long>, night: Boolean = false) =
        ShopItem("xt-$id", Slot.THEME, n, r, colors = c, night = night, event = "noel")
    private fun conf(id: String, n: String, r: Rarity, e: String) =
        ShopItem("xc-$id", Slot.CONFETTI, n, r, emoji = e, event = "noel")
    private fun title(id: String, n: String, r: Rarity, kid: String) =
        ShopItem("xti-$id", Slot.TITLE, n, r, kid = kid, text = n, event = "noel")

    /* ----------------- Le programme ----------------- */
    fun gift(kid: Kid, day: Int): Gift {
        // Only "tom" gets the e- outfits and -e titles (Shop.baseOutfit); every other kid gets the n- ones.
        val e = kid.id == "tom"
        // Any day outside 1..23 falls through to the day-24 gift.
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
            23 -> Gift(item = "xf-garland", stars = 10)
            else -> Gift(item = if (e) "e-xmas-gold" else "n-xmas-gold", stars = 20, packs = 3)
        }
    }

    /* ----------------- Le calendrier ----------------- */

    /** Aujourd'hui, d'après le compteur de jours du Store. */
    fun today(store: Store): LocalDate = LocalDate.ofEpochDay(store.dayNumber())

    fun visible(store: Store): Boolean {
        val t = today(store)
        // && binds tighter than ||: visible from 15 November to 6 January inclusive.
        return t.monthValue == 11 && t.dayOfMonth >= 15 || t.monthValue == 12  ||
               t.monthValue == 1 && t.dayOfMonth <= 6
    }

    /** L'édition affichée : en décembre c'est l'année courante ; en janvier
        c'est encore celle de l'année précédente. */
    fun year(store: Store): Int {
        val t = today(store)
        // On 1–6 January the edition is last year's, so every December day is past and any
        // unopened box is READY.
        return if (t.monthValue == 1) t.year - 1 else t.year
    }

    /** Jours qui restent avant le 1er décembre. */
    fun daysToStart(store: Store): Long =
        ChronoUnit.DAYS.between(today(store), LocalDate.of(year(store), 12, 1)).coerceAtLeast(0)

    fun state(store: Store, kid: Kid, day: Int): State {
        // Checked first, so an opened box stays OPEN whatever the date.
        if (store.adventOpened(kid, year(store)).contains(day)) return State.OPEN
        val today = today(store)
        // The day must be 1..31, or LocalDate.of throws.
        val due = LocalDate.of(year(store), 12, day)
        if (today.isBefore(due)) return State.LATER       // trop tôt
        if (today.isAfter(due)) return State.READY        // ce jour est passé : la surprise t'attend
        // Aujourd'hui : il faut la mission du jour.
        return if (store.missionComplete(kid)) State.READY else State.MISSION
    }

    /** Ouvre la case du jour si elle est prête. Renvoie le cadeau, ou null. */
    fun open(store: Store, ctx: Context, kid: Kid, day: Int): Gift? {
        // Only READY opens: a day already OPEN, not yet due (LATER), or today without the mission
        // (MISSION) yields null and grants nothing twice.
        if (state(store, kid, day) != State.READY) return null
        val g = gift(kid, day)
        // The day is marked opened before anything is granted; an unknown item id is skipped, but
        // stars and packs are still given.
        store.setAdventOpened(kid, year(store), day)
        g.item?.let { id ->
            Shop.item(ctx, id)?.let { item ->
                store.giveItem(kid, item.id)
                // The gift is equipped at once, in its own slot.
                Shop.equip(store, kid, item.slot, item.id)
            }
        }
        if (g.stars > 0) store.grant(kid, g.stars)
        if (g.packs > 0) store.addFreePacks(kid, g.packs)
        return g
    }

    /** Rappel, une fois par jour, quand la case du jour est prête. */
    fun check(store: Store, kid: Kid): List<String> {
        val t = today(store)
        // Reminders only run from 1 to 24 December, never in January.
        if (t.monthValue != 12 || t.dayOfMonth > 24) return emptyList()
        if (state(store, kid, t.dayOfMonth) != State.READY) return emptyList()
        val day = store.dayNumber()
        // Stores the day counter so each kid gets at most one reminder per day.
        if (store.adventAnnounced(kid) == day) return emptyList()     // déjà prévenu
        store.setAdventAnnounced(kid, day)
        return listOf("🎄 La case ${t.dayOfMonth} de ton calendrier de l'Avent t'attend !")
    }

    /**
     * Recognises the reminder lines built by check by their 🎄 prefix.
     */
    fun isLine(s: String) = s.startsWith("🎄")

    /**
     * Counts opened boxes for the current edition only.
     */
    fun opened(store: Store, kid: Kid) = store.adventOpened(kid, year(store)).size
}
