package fr.solnenor.ecole

import android.content.Context
import android.graphics.BitmapFactory
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap

/** Illustrations des îles (assets/isles/<name>.png), mises en cache,
 *  absence comprise.
 */
object IsleArt {
    private val cache = HashMap<String, ImageBitmap?>()

    /** illustration de l'île [name], ou null si absente */
    fun get(ctx: Context, name: String): ImageBitmap? = synchronized(cache) {
        // Decoding runs while holding the lock, so concurrent callers wait. A missing asset or
        // failed decode gives null.
        cache.getOrPut(name) {
            runCatching {
                ctx.assets.open("isles/$name.png").use { BitmapFactory.decodeStream(it) }
            }.getOrNull()?.asImageBitmap()
        }
    }
}
