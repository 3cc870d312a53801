package fr.solnenor.ecole

/** Une ligne de la liste d'une période : en-tête de section, ou leçon. */
sealed class ListRow(val key: String) {
    /**
     * key is passed to the sealed base, so headings and lessons share one key space.
     */
    class Head(key: String, val text: String, val main: Boolean) : ListRow(key)
    class Item(key: String, val lesson: Lesson, val index: Int) : ListRow(key)
}
