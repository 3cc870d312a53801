/*
 * Switches the side panel on the current tool: the stamp picker while the tool is STAMP, and the
 * colour palette otherwise. Each panel writes the kid's choice straight back into the caller's
 * states, and ColorsPanel just builds the slot and invokes it.
 */
package fr.solnenor.ecole

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier

private class ColorsPanelSlot(
    private val wide: Boolean,
    private val kid: Kid,
    private val stamp: MutableState<String>,
    private val color: MutableIntState,
    private val tool: MutableState<ArtTool>,
    private val more: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(modifier: Modifier) {
        if (tool.value == ArtTool.STAMP) StampPanel(
            modifier,
            wide,
            kid,
            stamp.value,
        ) { stamp.value = it }
        else ColorPanel(modifier, wide, kid, color.intValue, { more.value = true }) { argb ->
            color.intValue = argb
            // Choosing a colour while erasing switches back to the marker, so the new colour is
            // actually drawn.
            if (tool.value == ArtTool.ERASER) tool.value = ArtTool.MARKER
        }
    }
}

/** Le panneau de droite : les tampons avec l'outil tampon, la palette sinon. */
@Composable
fun ColorsPanel(
    wide: Boolean,
    kid: Kid,
    stamp: MutableState<String>,
    color: MutableIntState,
    tool: MutableState<ArtTool>,
    more: MutableState<Boolean>,
    modifier: Modifier = Modifier,
) = ColorsPanelSlot(wide, kid, stamp, color, tool, more)(modifier)
