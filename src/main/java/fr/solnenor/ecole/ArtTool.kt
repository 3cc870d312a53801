/*
 * Lists the creative-corner tools, each with a label, an emoji and a short name defaulting to the
 * label.
 */
package fr.solnenor.ecole

/** Les outils du coin créatif, affichés en emoji. */
enum class ArtTool(val label: String, val emoji: String, val short: String = label) {
    MARKER("Feutre", "🖊️"),
    PENCIL("Crayon", "✏️"),
    BRUSH("Pinceau", "🖌️"),
    CHALK("Pastel", "🖍️"),
    SPRAY("Bombe", "💨"),
    GLITTER("Paillettes", "✨"),
    RAINBOW("Arc-en-ciel", "🌈"),
    STAMP("Tampons", "⭐"),
    /**
     * The only entry given its own short name.
     */
    FILL("Pot de peinture", "🪣", "Pot"),
    ERASER("Gomme", "🧽"),
}
