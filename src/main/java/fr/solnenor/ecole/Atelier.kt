/*
 * Holds the drawing workshop's fixed data: colour lists, stickers, drawing prompts and canvas
 * size, as top-level values with no shared state. Each hex colour is written as a Long literal and
 * turned into an Int with toInt(), which keeps the low 32 bits. An opaque 0xFF alpha therefore
 * becomes a negative Int, the packed ARGB form that Android colour APIs take.
 */
package fr.solnenor.ecole

    // Palette enfant (ARGB).
    val ART_COLORS = listOf(
        0xFFFF8A80, 0xFFE53935, 0xFFB71C1C, 0xFFFFAB91,
        0xFFFF7043, 0xFFD84315, 0xFFFFD180, 0xFFFF9800,
        0xFFE65100, 0xFFFFF59D, 0xFFFFEB3B, 0xFFFBC02D,
        0xFFC5E1A5, 0xFF7CB342, 0xFF2E7D32, 0xFFA7FFEB,
        0xFF26C6DA, 0xFF00838F, 0xFF90CAF9, 0xFF1E88E5,
        0xFF0D47A1, 0xFFD1C4E9, 0xFF7E57C2, 0xFF4527A0,
        0xFFF8BBD0, 0xFFEC407A, 0xFFAD1457, 0xFFFFE0B2,
        0xFFD7A57A, 0xFF8D6E63, 0xFF5D4037, 0xFFFFFFFF,
        0xFFBDBDBD, 0xFF616161, 0xFF1F2340, 0xFF000000,
    ).map { it.toInt() }
    /**
     * Six skin tones, converted from Long to Int the same way as the main palette.
     */
    val ART_SKIN = listOf(0xFFFFE0C4, 0xFFF3C6A0, 0xFFD9A066,
        0xFFB07848, 0xFF8A5A33, 0xFF5C3A21).map { it.toInt() }
    /**
     * Six paper backgrounds, also stored as packed ARGB Ints.
     */
    val ART_PAPERS = listOf(0xFFFFFFFF, 0xFFFFF6DC, 0xFFE3F2FD,
        0xFFFCE4EC, 0xFFE8F5E9, 0xFF1F2340).map { it.toInt() }

    // Autocollants et idées de dessin.
    val ART_STAMPS = listOf("⭐", "❤️", "🌸", "🦋", "🌈", "☀️", "🌙", "☁️", "🐱", "🐶",
        "🦄", "🐠", "🐞", "🌳", "🌷", "🍓", "🍭", "🎈", "👑", "⚽", "🚀", "🏠", "🎀", "💎")
    /**
     * Twenty-one French drawing prompts, kept as plain strings.
     */
    val ART_IDEAS = listOf(
        "Dessine l'animal que tu aimerais avoir.",
        "Dessine ta maison de rêve, avec un toboggan si tu veux.",
        "Invente un monstre gentil et donne-lui un prénom.",
        "Dessine ce que tu as mangé de meilleur cette semaine.",
        "Dessine un arbre avec des fruits qui n'existent pas.",
        "Dessine ta famille en super-héros.",
        "Dessine le fond de la mer et ses habitants.",
        "Dessine une planète que personne ne connaît.",
        "Dessine ton doudou ou ton jouet préféré.",
        "Dessine un château dans les nuages.",
        "Dessine ton plus beau souvenir de vacances.",
        "Dessine un match de foot avec des animaux.",
        "Dessine un gâteau d'anniversaire géant.",
        "Dessine la météo d'aujourd'hui.",
        "Dessine un robot qui range ta chambre.",
        "Dessine un jardin plein de fleurs de toutes les couleurs.",
        "Dessine ce que tu vois par ta fenêtre.",
        "Dessine une voiture qui vole.",
        "Dessine ton portrait avec une coiffure rigolote.",
        "Dessine un animal moitié chat, moitié oiseau.",
        "Dessine la nuit, avec la lune et les étoiles.")
    /**
     * Canvas width and height, 1280 by 960, which gives a 4:3 ratio.
     */
    const val ART_W = 1280
    const val ART_H = 960
