/*
 * Fixed brand palette of opaque ARGB colors for Compose, from a dark navy to a pale paper
 * background.
 */
package fr.solnenor.ecole

import androidx.compose.ui.graphics.Color

object Brand {
    val navy = Color(0xFF15123A)
    val sky = Color(0xFF43B2F0)
    val blue = Color(0xFF2D7BE9)
    val cyan = Color(0xFF25C6C0)
    val violet = Color(0xFFA84DE1)
    val pink = Color(0xFFF0508C)
    val gold = Color(0xFFFFC83D)
    val paper = Color(0xFFF6F4FF)
}
