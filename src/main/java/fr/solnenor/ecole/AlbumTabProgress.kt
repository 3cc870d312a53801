/*
 * Gives page progress as have over count, e.g. 3/4 gives 0.75.
 */
package fr.solnenor.ecole

internal class AlbumTabProgress(private val have: Int, private val cur: StickerPage) : () -> Float {
    override fun invoke(): Float {
        return have.toFloat() / cur.count
    }
}
