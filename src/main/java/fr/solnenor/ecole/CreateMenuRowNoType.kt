package fr.solnenor.ecole

// Default content type of the theme row items: none.
object CreateMenuRowNoType : (Any?) -> Nothing? {
    /**
     * Every theme maps to null, so all chips share one content type.
     */
    override fun invoke(item: Any?) = null
}
