package fr.solnenor.ecole

import android.graphics.Bitmap
import android.graphics.Rect

// Retrouver ses pas : on note le fond juste avant de poser un bloc, pour
// pouvoir l'ôter.
class Patch(
    val rect: Rect,      // le coin dessiné (à effacer)
    val before: Bitmap,  // le fond tel qu'il était (à reposer pour effacer)
) {
    /**
     * Memory held by the saved background copy, in bytes.
     */
    val bytes: Int get() = before.byteCount
}
