/*
 * Bundles the caches, measurer and styles into a function, so callers measure a label from its
 * text and a size flag alone.
 */
package fr.solnenor.ecole

import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle

/** Mesure d'une étiquette à travers les caches [big] et [small]. */
internal class LabelLayout(
    private val big: HashMap<String, TextLayoutResult>,
    private val small: HashMap<String, TextLayoutResult>,
    private val measurer: TextMeasurer,
    private val nameStyle: TextStyle,
    private val labelStyle: TextStyle
) : (String, Boolean) -> TextLayoutResult {
    /**
     * The parameter big shadows the cache field, so this.big is the cache and the bare big is the
     * flag.
     */
    override fun invoke(label: String, big: Boolean) =
        text(this.big, this.small, measurer, nameStyle, labelStyle, label, big)
}
