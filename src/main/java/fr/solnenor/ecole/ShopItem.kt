/*
 * Describes one shop item with its optional attributes; price is not stored but is read from the
 * rarity on every access.
 */
package fr.solnenor.ecole

/** Un objet de la boutique. Prix = rareté. */
data class ShopItem(
    val id: String, val slot: Slot, val name: String, val rarity: Rarity,
    val kid: String? = null,
    val colors: List<Long> = emptyList(),
    val emoji: String = "",
    val text: String = "",
    val animated: Boolean = false,
    val night: Boolean = false,
    val event: String? = null,
    val image: Boolean = false,
) {
    val price: Int get() = rarity.price
}
