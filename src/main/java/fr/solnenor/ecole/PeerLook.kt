/*
 * Gathers the bitmaps needed to draw a peer: outfit views, companion and poses. load resolves the
 * outfit first, then derives companion names from it, the peer and the stage.
 */
package fr.solnenor.ecole

import android.content.Context
import android.graphics.Bitmap

// Images nécessaires pour afficher un pair : tenue, compagnon et poses.
class PeerLook(
    val face: Bitmap,
    val back: Bitmap?,
    val side: Bitmap?,
    val buddy: Bitmap?,     // le compagnon
    val buddyBack: Bitmap?, // idem, vu de dos
    val buddyFlies: Boolean,
    val key: String,        // tenue/stade
    val poses: Map<String, Bitmap>? = null,
) {
    companion object {
        fun load(ctx: Context, peer: Kid, outfit: String, stage: Int): PeerLook? {
            // An outfit without a front image falls back to the peer's base outfit; if that also
            // lacks one, load returns null.
            val out = outfit.takeIf { Shop.outfitImage(ctx, it) != null } ?: Shop.baseOutfit(peer)
            val face = Shop.outfitImage(ctx, out) ?: return null
            val fly = !peer.young && stage >= 3
            // For example, a non-young peer at stage 3 uses "buddy_<id>_3_vol", plus "_dos" for
            // the back view.
            val base = if (fly) "buddy_${peer.id}_${stage}_vol" else "buddy_${peer.id}_$stage"
            val buddy = loadAsset(ctx, base) ?: Buddy.image(ctx, peer, stage)
            return PeerLook(
                face, Shop.outfitBack(ctx, out),
                Shop.outfitSide(ctx, out),
                buddy, loadAsset(ctx, "${base}_dos"), fly,
                "$out/$stage", KidPose.bitmaps(ctx, out))
        }
        private fun loadAsset(ctx: Context, n: String): Bitmap? = Buddy.gameImage(ctx, n)
    }
}
