/*
 * Each rarity carries a display name, a colour and a price, which doubles at each step from 15 for
 * COMMON to 120 for LEGEND.
 */
package fr.solnenor.ecole

import androidx.compose.ui.graphics.Color

/** Rareté : libellé, couleur et prix. */
enum class Rarity(val label: String, val color: Color, val price: Int) {
      COMMON("Commun", Color(0xFF4FA36A), 15),
      RARE("Rare", Color(0xFF2D7BE9), 30),
      EPIC("Épique", Color(0xFFA24DE1), 60),
      LEGEND("Légendaire", Color(0xFFE69A00), 120),
      }
