/*
 * Lists the places a shop item can fill, each with a lowercase key, a French section label and an
 * emoji; the declaration order sets each entry's ordinal.
 */
package fr.solnenor.ecole

/** Emplacements possibles — un objet de la boutique garnit l'un d'eux. */
enum class Slot(val key: String, val label: String, val emoji: String) {
    OUTFIT("outfit", "Tenues", "👕"),
    FRAME("frame", "Cadres", "🖼️"),
    THEME("theme", "Fonds", "🎨"),
    HAT("hat", "Pour ton compagnon", "🎩"),
    CONFETTI("confetti", "Confettis", "🎉"),
    DANCE("dance", "Danses", "💃"),
    TITLE("title", "Titres", "🏷️"),
    STAND("stand", "Pour ton stand", "🏪"),
    CORNER("corner", "Ton coin des îles", "🏡"),
    PET("pet", "Animaux", "🐾"),
    STICKER("sticker", "Autocollants animés", "✨");
}
