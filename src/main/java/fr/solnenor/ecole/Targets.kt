package fr.solnenor.ecole

import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.ui.geometry.Rect

/** Rectangles des zones cibles à l'écran, par clé. */
private class Targets { val rects = mutableStateMapOf<String, Rect>() }
