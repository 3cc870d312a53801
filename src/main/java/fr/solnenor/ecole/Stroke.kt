/*
 * Pairs a Compose colour and width with a growable list of Offset points.
 */
package fr.solnenor.ecole

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color

class Stroke(val color: Color, val width: Float, val points: MutableList<Offset> = mutableListOf())
