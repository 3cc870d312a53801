package fr.solnenor.ecole

import androidx.compose.ui.graphics.Color

// ── Particules ───────────────────────────────────────────────────────────────
internal class Bit(val x: Float, val y: Float, val vx: Float, val vy: Float,
                  val size: Float, val color: Color, val spin: Float, val round: Boolean)
