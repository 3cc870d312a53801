package fr.solnenor.ecole

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory

/**
 * Le compagnon de l'enfant : il grandit tout seul à force d'étoiles, sans
 * aucun besoin à gérer.
 *
 * Tout est calculé depuis une seule valeur store-wide (Store.earnedAll) :
 * les étoiles gagnées partout font grandir le compagnon.
 */
object Buddy {

    // Seuils de paliers (étoiles cumulées).
    val STEPS = intArrayOf(0, 10, 60, 150, 300)

    /** Palier du compagnon : nombre de seuils atteints selon les étoiles gagnées. */
    fun stage(earned: Int): Int = STEPS.count { earned >= it }

    fun stage(store: Store, kid: Kid): Int = stage(store.earnedAll(kid))

    /** Étoiles manquantes pour le prochain palier ; 0 si déjà au maximum. */
    fun missing(earned: Int): Int = STEPS.getOrNull(stage(earned))?.minus(earned) ?: 0

    fun defaultName(kid: Kid): String = if (kid.young) "Pastel" else "Zéphyr"

    /** Prénom choisi par l'enfant, ou le défaut si pas encore nommé. */
    fun name(store: Store, kid: Kid): String = store.buddyName(kid).ifEmpty { defaultName(kid) }

    fun kind(kid: Kid): String = if (kid.young) "renarde licorne" else "dragon"

    /**
     * Stage 5, the last one, falls to else.
     */
    fun stageName(kid: Kid, n: Int): String = when (n) {
        1 -> "Un œuf mystère"
        2 -> "Bébé"
        3 -> if (kid.young) "Petite" else "Petit"
        4 -> if (kid.young) "Grande" else "Grand"
        else -> if (kid.young) "Grande artiste" else "Champion"
    }

    /** Image du palier pour ce kid (assets/world/). */
    fun image(ctx: Context, kid: Kid, n: Int): Bitmap? = runCatching {
        ctx.assets.open("world/buddy_${kid.id}_$n.webp").use { BitmapFactory.decodeStream(it) }
    }.getOrNull()

    /** Sprite pixel d'un palier ("buddy_<n>"), agrandi ×8 sans filtrage pour
     *  garder les pixels nets. Se rabat sur le WebP du monde
     *  (`world/<nom>.webp`) si le PNG est absent. */
    fun gameImage(ctx: Context, name: String): Bitmap? {
        // "buddy_3" gives stage "3" and looks for isles/compagnon_3.png.
        val stage = name.removePrefix("buddy_")
        val px = runCatching {
            ctx.assets.open("isles/compagnon_$stage.png").use { BitmapFactory.decodeStream(it) }
        }.getOrNull()
        // Example: a 32×32 sprite becomes 256×256.
        if (px != null) return Bitmap.createScaledBitmap(px, px.width * 8, px.height * 8, false)
        return runCatching {
            ctx.assets.open("world/$name.webp").use { BitmapFactory.decodeStream(it) }
        }.getOrNull()
    }

    /**
     * Lines built by check start with this emoji; keep the two in sync.
     */
    fun isBuddyLine(s: String): Boolean = s.startsWith("🐣")

    /**
     * Annonce les paliers atteints depuis la dernière visite. Première visite :
     * on mémorise le palier sans rien annoncer.
     */
    fun check(store: Store, kid: Kid): List<String> {
        val stage = stage(store, kid)
        val seen = store.buddySeen(kid)
        // Zero means no stage has been stored yet. Because the first threshold is 0, stage is at
        // least 1 whenever earned ≥ 0, so this branch runs once.
        if (seen == 0) {
            store.setBuddySeen(kid, stage)
            return emptyList()
        }
        // Passing several stages at once still gives a single line, naming only the latest stage.
        if (stage <= seen) return emptyList()
        store.setBuddySeen(kid, stage)
        val who = name(store, kid)
        // Seen 1 is the egg, so leaving it always gets the hatching line, even if the stage
        // skipped ahead.
        val line = if (seen == 1) {
            "🐣 $who est sorti${if (kid.young) "e" else ""} de son œuf !"
        } else {
            "🐣 $who a grandi : ${stageName(kid, stage).lowercase()} !"
        }
        return listOf(line)
    }

    /** Répliques du compagnon : état actuel + invitation à continuer. */
    fun phrases(store: Store, kid: Kid): List<String> {
        val stage = stage(store, kid)
        val out = mutableListOf<String>()
        if (stage == 1) out += "Toc toc… Gagne des étoiles et je sors de mon œuf !"
        out += if (!store.missionComplete(kid)) "On fait ta mission du jour ? Je t'attends !"
        else "Mission réussie, bravo ${kid.name} !"
        val streak = store.streak(kid)
        if (streak >= 2) out += "Déjà $streak jours d'affilée, on continue ?"
        if (store.matchOpen() && !store.matchPlayed(kid)) {
            out += if (kid.young) "C'est le week-end : on découvre le tableau magique ?"
            else "C'est le week-end : on joue le grand match ?"
        }
        // Example: 45 stars is stage 2 and the next threshold is 60, so 15 are left. From 300
        // stars this is 0 and the line is skipped.
        val leftStars = missing(store.earnedAll(kid))
        if (leftStars > 0) {
            out += if (stage == 1) "Encore $leftStars étoiles et j'éclos !"
            else "Encore $leftStars étoiles et je grandis !"
        }
        val leftBricks = World.missing(World.bricks(store, kid))
        if (leftBricks > 0) out += "Encore $leftBricks briques pour agrandir ton ${World.place(kid)} !"
        out += if (kid.young) "Chaque leçon ajoute une couleur à ton château !" else "Une leçon par jour, c'est comme un entraînement : on progresse !"
        return out
    }
}
