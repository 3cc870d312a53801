package fr.solnenor.ecole

// Starts the reader at the given index.
private class PlayStoryAction(
    private val reader: Reader,
    private val index: Int,
) : () -> Unit {
    override fun invoke() {
        // Each action is bound to one fixed index at construction.
        reader.play(index)
    }
}
