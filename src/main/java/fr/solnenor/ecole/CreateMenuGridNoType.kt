package fr.solnenor.ecole

// Default content type of the grid items: none.
object CreateMenuGridNoType : (Any?) -> Nothing? {
    /**
     * Every grid item maps to null, sharing one content type.
     */
    override fun invoke(item: Any?) = null
}
