package fr.solnenor.ecole

// Indexed key lambda: applies the key function to the index and the item at that index.
class ItemsIndexedKey(
    private val key: (Int, Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    /**
     * The key function sees both the index and the item; an out-of-range index throws.
     */
    override fun invoke(index: Int): Any = key(index, items[index])
}
