package fr.solnenor.ecole

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap

/** Calques d'un guide : la partie déjà faite et l'étape en cours.
 *
 *  - `tint` : couleur appliquée aux calques ;
 *  - `pulse` : animation de l'étape active, lue à la demande.
 */
class GuideLayer(
    val done: ImageBitmap?,
    val current: ImageBitmap?,
    val tint: Color,
    val visible: Boolean,
    val pulse: () -> Float,
)
