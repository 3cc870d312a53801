package fr.solnenor.ecole

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.dp
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.sin

// Animated modifier: each positive trigger value replays a 0..1 progress
// animation, mapped to a graphics layer transform chosen by kind.
@Composable
fun rememberDance(kind: String?, trigger: Int): Modifier {
    val p = remember { Animatable(0f) }
    LaunchedEffect(trigger) {
        // A trigger of zero or less never animates.
        if (trigger <= 0) return@LaunchedEffect
        // Starting again from 0 replays the full motion each time the trigger changes, even if a
        // previous run was cut off partway.
        p.snapTo(0f)
        // Rocket and top run 1400 ms; all other kinds run 900 ms.
        p.animateTo(1f, tween(if (kind == "rocket" || kind == "top") 1400 else 900, easing = FastOutSlowInEasing))
    }
    val v = p.value
    // The bump goes 0 to 1 to 0 as v runs 0 to 1 (v = 0.5 gives 1), so scale and lift always end
    // back at rest.
    val bump = sin(v * PI).toFloat()
    return Modifier.graphicsLayer {
        when (kind) {
            "giant" -> { val s = 1f + bump * 0.6f; scaleX = s; scaleY = s }
            "spin" -> rotationZ = v * 360f
            "jump" -> translationY = -bump * 40.dp.toPx()
            "shake" -> translationX = sin(v * 40) * (1f - v) * 10.dp.toPx()
            "swing" -> rotationZ = sin(v * 4 * PI).toFloat() * 25f * (1f - v)
            "rocket" -> { translationY = -bump * 120.dp.toPx(); rotationZ = v * 720f }
            "slide" -> translationX = sin(v * 2 * PI).toFloat() * 30.dp.toPx()
            "top" -> rotationZ = v * 1080f
            "flip" -> { rotationX = v * 360f; translationY = -bump * 24.dp.toPx() }
            "sleigh" -> {
                translationX = sin(v * 2 * PI).toFloat() * 40.dp.toPx()
                // abs keeps both hops above the resting line.
                translationY = -abs(sin(v * 4 * PI).toFloat()) * 18.dp.toPx()
            }
            else -> {
                val s = 1f + bump * 0.25f; scaleX = s; scaleY = s
            }
        }
    }
}
