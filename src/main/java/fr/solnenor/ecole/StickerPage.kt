package fr.solnenor.ecole

/**
 * Une page de l'album (stickers/index.json) : ses stickers sont "<id>-1" … "<id>-<count>".
 */
data class StickerPage(val id: String, val title: String, val emoji: String, val count: Int)
