package fr.solnenor.ecole

import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle

import java.util.HashMap

/**
 * Mesure de texte liée aux caches et aux styles de l'écran des îles.
 */
internal fun islesScreenTextLambda(
    big: HashMap<String, TextLayoutResult>,
    small: HashMap<String, TextLayoutResult>,
    measurer: TextMeasurer,
    nameStyle: TextStyle,
    labelStyle: TextStyle,
): (String, Boolean) -> TextLayoutResult =
    { s, b ->
        islesScreenText(big, small, measurer, nameStyle, labelStyle, s, b)
    }
