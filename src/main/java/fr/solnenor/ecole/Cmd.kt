package fr.solnenor.ecole

import androidx.compose.ui.graphics.ImageBitmap

/** Une commande de dessin : sorte, rectangle ([l], [t], [w], [h]), ligne basse et image éventuelle. */
class Cmd {
    /**
     * Every field starts at zero or null until a caller sets it.
     */
    var kind = 0
    var t = 0
    var l = 0
    var bottom = 0f
    var image: ImageBitmap? = null
    var w = 0
    var h = 0
}
