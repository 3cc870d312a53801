package fr.solnenor.ecole

import kotlin.math.abs
import kotlin.math.hypot

// ── Avatar 3D : ce qu'Yooz présente dans son monde selon l'orientation ────────
//
//  La caméra pivote autour d'Yooz. L'avatar change de VUE selon l'angle entre
//  sa direction et la caméra — face, dos, ou PROFIL.
//
//  Seuil d'entrée et seuil de sortie ne sont PAS les mêmes. L'écart entre les
//  deux est une MARGE : sans elle, autour d'un seuil, la vue basculerait d'une
//  image à l'autre.
class AvatarView {

    enum class Side { FRONT, BACK, PROFILE }

    var view: Side = Side.FRONT
        private set

    // Vrai si l'avatar présente son dos à la caméra.
    var back: Boolean = false
        private set

    /** Met à jour l'orientation et dit si l'avatar présente son dos. */
    fun update(dirX: Float, dirZ: Float, camX: Float, camZ: Float): Boolean {
        val rd = hypot(dirX, dirZ); val rc = hypot(camX, camZ)
        // A near-zero vector has no direction, so the previous answer is kept.
        if (rd < 1e-4f || rc < 1e-4f) return back
        val dot = (dirX * camX + dirZ * camZ) / (rd * rc)   // > 0 : vers la caméra, elle voit le DOS
        // Between -TURN and TURN neither branch runs and back keeps its value; a dot of 0.2
        // changes nothing.
        if (dot > TURN) back = true
        else if (dot < -TURN) back = false
        return back
    }

    /** Décide la vue. Le PROFIL se teste d'abord : il s'installe en mouvement
     *  quand l'angle est assez fermé, et ne se quitte qu'en mouvement, au-delà
     *  d'un seuil plus large. Face et dos ne basculent qu'au-delà de [TURN]. */
    fun updateView(dirX: Float, dirZ: Float, camX: Float, camZ: Float, moving: Boolean): Side {
        val rd = hypot(dirX, dirZ); val rc = hypot(camX, camZ)
        if (rd < 1e-4f || rc < 1e-4f) return view
        val dot = (dirX * camX + dirZ * camZ) / (rd * rc)   // −1..1
        // Keeps back current; in PROFILE it is overwritten below by the sign of dot.
        update(dirX, dirZ, camX, camZ)                      // orientation face/dos
        val side = when {
            moving && abs(dot) < PROFILE_IN -> Side.PROFILE
            // Once in PROFILE, stopping keeps it at any angle. Moving at dot 0.5 also keeps it
            // (0.5 < PROFILE_OUT), though 0.5 could not enter it.
            view == Side.PROFILE && (abs(dot) < PROFILE_OUT || !moving) -> Side.PROFILE
            // Inside ±TURN the current FRONT or BACK is kept; coming out of PROFILE, the sign of
            // dot alone decides.
            dot > 0f -> if (abs(dot) <= TURN && view == Side.FRONT) view else Side.BACK
            else -> if (abs(dot) <= TURN && view == Side.BACK) view else Side.FRONT
        }
        view = side
        // In PROFILE, back follows the sign of dot with no margin.
        if (side == Side.PROFILE) back = dot > 0f
        return side
    }

    companion object {
        // Seuil de bascule entre face et dos.
        const val TURN = 0.35f
        // Profil : en mouvement, le signal doit passer sous ce seuil pour s'emparer de la vue.
        const val PROFILE_IN = 0.45f
        // ... et remonter au-dessus de celui-ci, en mouvement, pour la quitter.
        const val PROFILE_OUT = 0.65f
    }
}
