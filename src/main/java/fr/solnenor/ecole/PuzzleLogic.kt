package fr.solnenor.ecole

import kotlin.math.hypot

// Géométrie commune.

// Formes utilisées par les suites.
val SEQ_SHAPES = listOf("cercle", "carre", "triangle", "etoile", "coeur", "losange", "hexagone")

/**
 * Straight-line distance, computed in Double by hypot, then narrowed back to Float.
 */
fun dist(ax: Float, ay: Float, bx: Float, by: Float) = hypot((ax - bx).toDouble(), (ay - by).toDouble()).toFloat()
