package fr.solnenor.ecole

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory

/**
 * Le monde qui POUSSE : chaque enfant bâtit un camp (stade ou château) qui
 * grandit par paliers selon ses briques, et chaque palier gagné donne un pack.
 * Les images des paliers se trouvent dans assets/world/.
 */
object World {
    /** Briques requises pour atteindre chaque palier. */
    val STEPS = intArrayOf(0, 6, 15, 30, 50, 75, 105, 140, 180, 230)

    private val ETHAN = listOf(
        "Un pré au bord du village", "Un terrain tracé", "Des buts et des drapeaux",
        "Un vestiaire", "Une petite tribune", "Des projecteurs", "Une grande tribune",
        "Un tableau d'affichage", "Des supporters", "Le soir de la finale")

    // Le château, bâti morceau par morceau, palier après palier.
    private val NAELLE = listOf(
        "Un chevalet dans le pré", "Un atelier", "Un jardin fleuri", "Une tourelle", "Un pont arc-en-ciel",
        "Un petit château", "Une galerie de tableaux", "Une fontaine arc-en-ciel",
        "Des amis de la forêt", "Les lanternes du soir")

    fun labels(kid: Kid) = if (kid.young) NAELLE else ETHAN
    fun place(kid: Kid) = if (kid.young) "château" else "stade"
    fun defaultName(kid: Kid) = if (kid.young) "Le château ${kid.ofName}" else "Le stade ${kid.ofName}"
    fun name(store: Store, kid: Kid) = store.worldName(kid).ifEmpty { defaultName(kid) }

    /** Les briques du camp, calculées depuis les compteurs existants : leçons
     *  faites, missions, leçons maîtrisées et matchs gagnés. */
    fun bricks(store: Store, kid: Kid) =
        store.lessonsDone(kid) * 3 + store.missionsDone(kid) * 5 + store.lessonsMastered(kid) * 4 + store.matchWins(kid) * 5

    /**
     * Counts the thresholds reached. Since STEPS starts at 0, any non-negative count is at least
     * stage 1: 6 bricks gives 2, and 230 or more gives 10.
     */
    fun stage(bricks: Int) = STEPS.count { bricks >= it }

    fun stage(store: Store, kid: Kid) = stage(bricks(store, kid))

    /** Briques restantes avant le prochain palier (0 = monde terminé). */
    fun missing(bricks: Int) = STEPS.getOrNull(stage(bricks))?.let { it - bricks } ?: 0

    /** L'image du palier [n], lue dans assets/world/ ; null si elle manque.
     *  [small] la décode à taille réduite. */
    fun image(ctx: Context, kid: Kid, n: Int, small: Boolean = false): Bitmap? = try {
        // Files are named by kid id and stage, as world/<id>_<n>.webp.
        ctx.assets.open("world/${kid.id}_$n.webp").use { stream ->
            // inSampleSize = 4 divise la surface décodée par 16.
            val opts = android.graphics.BitmapFactory.Options()
            if (small) opts.inSampleSize = 4
            android.graphics.BitmapFactory.decodeStream(stream, null, opts)
        }
    } catch (e: Throwable) {
        null
    }

    /** Une ligne « monde qui pousse », reconnue à son emoji de tête. */
    fun isWorldLine(s: String) = s.startsWith("🏗️")

    /**
     * L'avancée du monde. Premier contact : on note le palier sans célébrer.
     * Sinon, chaque palier gagné livre un pack et une ligne l'annonce.
     */
    fun check(store: Store, kid: Kid): List<String> {
        val now = stage(store, kid)
        val seen = store.worldSeen(kid)
        // A stage is always at least 1, so 0 means the stage was never recorded. The first contact
        // only stores it.
        if (seen == 0) { store.setWorldSeen(kid, now); return emptyList() }
        if (now <= seen) return emptyList()
        store.setWorldSeen(kid, now)
        // One pack is given per stage gained, so skipping two stages gives two packs.
        store.addFreePacks(kid, now - seen)
        // Stage 1 is the first label, hence now-1. Only the newest stage is announced.
        return listOf("🏗️ Ton ${place(kid)} s'agrandit : ${labels(kid)[now-1].replaceFirstChar{it.lowercase()}} !")
    }
}
