package fr.solnenor.ecole

import android.content.Context
import android.graphics.Bitmap
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asAndroidBitmap
import kotlin.math.abs
import kotlin.math.floor

/**
 * Les poses du personnage : noms d'images, choix de la pose et de
 * l'orientation, phase de la foulée.
 */
object KidPose {
    /** Taille d'une frame de pose, pour une tuile de 32. */
    const val FRAME_W = 48
    const val FRAME_H = 56
    const val BODY_H = 48

    const val PEER_STEP = 1f

    const val COURSE_STEP = 0.45454544f

    /** Les quatre orientations. */
    const val FRONT = 0
    const val BACK = 1
    const val RIGHT = 2
    const val LEFT = 3

    /** Le nom d'image d'une pose d'une tenue. */
    fun asset(outfitId: String, pose: String) = "perso_${outfitId}_$pose"

    /** Les onze poses d'une tenue, dans l'ordre de [POSES]. Null si l'une
     * manque. */
    fun set(ctx: Context, outfitId: String): Set? =
        Set.load { IsleArt.get(ctx, asset(outfitId, it)) }

    /** Les mêmes poses en [Bitmap] Android : la feuille complète ou null. */
    fun bitmaps(ctx: Context, outfitId: String): Map<String, Bitmap>? {
        val out = HashMap<String, Bitmap>()
        // One missing pose returns null for the whole sheet, never a partial map.
        for (pose in POSES) out[pose] = IsleArt.get(ctx, asset(outfitId, pose))?.asAndroidBitmap() ?: return null
        return out
    }

    /**
     * La pose d'un temps de parcours : arrivée, saut, sinon profil (côté
     * droit), dos ou face selon la phase de foulée. Jamais en miroir.
     */
    fun coursePose(side: Int, back: Boolean, walking: Boolean, walk: Float, grounded: Boolean,
                   finished: Boolean): Pair<String, Boolean> = when {
        finished -> "arrivee" to false
        !grounded -> "saut" to false                                // dans les airs
        else -> {
            // -1 when standing still; phases 1 and 3 also show the still pose, so only phases 0
            // and 2 show a step image.
            val s = if (walking) step(walk) else -1
            when (side) {
                // Only RIGHT gets a profile; every other side, LEFT included, uses back or front
                // according to back.
                RIGHT -> if (s == 0) "profil_pas1" to false else if (s == 2) "profil_pas2" to false else "profil" to false
                else -> when {
                    back -> if (s == 0) "dos_pas" to false else if (s == 2) "dos_pas2" to false else "dos" to false
                    s == 0 -> "face_pas" to false
                    s == 2 -> "face_pas2" to false
                    else -> "face" to false
                }
            }
        }
    }

    /**
     * L'orientation qui suit un déplacement ([dx], [dy]). Un déplacement
     * quasi nul garde [before]. L'axe déjà suivi est favorisé d'un facteur
     * 1.2, pour ne pas basculer sans cesse entre profil et face/dos :
     * dx>0 regarde à droite, dy>0 de face.
     */
    fun facing(dx: Float, dy: Float, before: Int): Int {
        val ax = abs(dx); val ay = abs(dy)
        if (ax < 0.0001f && ay < 0.0001f) return before
        // Example: before=FRONT, dx=1.1, dy=1 gives 1.1 > 1.2 false, so the kid stays facing
        // front; with before=RIGHT, 1.32 >= 1 keeps the profile.
        val sideways = if (before == RIGHT || before == LEFT) ax * 1.2f >= ay else ax > ay * 1.2f
        return if (sideways) {
            if (dx > 0f) RIGHT else LEFT
        } else {
            if (dy > 0f) FRONT else BACK
        }
    }

    // ── foulée ──────────────────────────────────────────────────────────────

    /** La phase de foulée (0 à 3), quatre phases par unité parcourue. */
    fun step(walked: Float) = ((floor(walked * 4f).toInt() % 4) + 4) % 4

    // ── l'ensemble des onze poses ──────────────────────────────────────────

    class Set(val images: Map<String, ImageBitmap>) {
        /**
         * Sets built by load hold every name in POSES, so this fallback to face cannot throw for
         * them.
         */
        operator fun get(pose: String) = images[pose] ?: images.getValue("face")

        /** L'image de [facing] à la phase de foulée, et s'il faut la
         * retourner en miroir (vue de gauche). */
        fun frame(facing: Int, walking: Boolean, walked: Float): Pair<ImageBitmap, Boolean> {
            val s = if (walking) step(walked) else -1
            return when (facing) {
                BACK -> when (s) {
                    0 -> get("dos_pas"); 2 -> get("dos_pas2"); else -> get("dos")
                } to false
                RIGHT -> when (s) {
                    0 -> get("profil_pas1"); 2 -> get("profil_pas2"); else -> get("profil")
                } to false
                LEFT -> when (s) {
                    0 -> get("profil_pas1"); 2 -> get("profil_pas2"); else -> get("profil")
                } to true
                else -> when (s) {
                    0 -> get("face_pas"); 2 -> get("face_pas2"); else -> get("face")
                } to false
            }
        }

        companion object {
            fun load(read: (String) -> ImageBitmap?): Set? {
                val out = HashMap<String, ImageBitmap>()
                // Same all-or-nothing rule as bitmaps: a missing pose gives no Set.
                for (pose in POSES) out[pose] = read(pose) ?: return null
                return Set(out)
            }
        }
    }

    /**
     * Every name here must exist for each outfit, or set and bitmaps return null.
     */
    val POSES = listOf(
        "face", "dos", "profil", "face_pas", "face_pas2", "profil_pas1", "profil_pas2", "dos_pas", "dos_pas2",
        "saut", "arrivee",
    )
}
