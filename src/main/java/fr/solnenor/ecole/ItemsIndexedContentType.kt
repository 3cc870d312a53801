package fr.solnenor.ecole

// Content-type lambda: the item is looked up but ignored; the value stays null.
class ItemsIndexedContentType(
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // The lookup still throws for an out-of-range index, though its value is discarded.
        items[index]
        return null
    }
}
