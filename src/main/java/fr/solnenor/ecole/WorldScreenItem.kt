/*
 * Draws one step card of a ten-step world: a rounded, shadowed box with the picture World.image
 * gives for that step, and a caption that names the step from labels. The kid, context and labels
 * are fixed at construction, so each call only picks the step i. That number is 1-based and reads
 * labels at i - 1.
 */
package fr.solnenor.ecole

import android.content.Context
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.min

class WorldScreenItem(
    private val kid: Kid,
    private val ctx: Context,
    private val labels: List<String>,
) {
    @Composable
    operator fun invoke(i: Int) {
        // Keyed on i, so the bitmap loads once per step and is reused across recompositions. Only
        // a new step number triggers another World.image call.
        val bmp = remember(i) { World.image(ctx, kid, i) }
        val col = kidColor(kid)
        // The height is the smaller of 55% of the screen height and the width divided by 1.49. On
        // a 400 x 800 dp screen that is min(440, 268.5) = 268.5 dp.
        Box(
            Modifier
                .fillMaxWidth()
                .height(min(LocalConfiguration.current.screenHeightDp * .55f, LocalConfiguration.current.screenWidthDp / 1.49f).dp)
                .shadow(12.dp, RoundedCornerShape(26.dp), spotColor = col)
                .clip(RoundedCornerShape(26.dp))
                .background(Color(0xFFEDEFF6))
                .testTag("world-image"),
            contentAlignment = Alignment.TopStart,
        ) {
            // With no bitmap the card still shows its grey background and caption.
            if (bmp != null) {
                Image(
                    bitmap = bmp.asImageBitmap(),
                    contentDescription = labels[i - 1],
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop,
                )
            }
            // Drawn after the image so it sits on top, bottom-left, on a translucent black pill
            // that keeps white text readable over any picture.
            Text(
                "Étape $i sur 10 · ${labels[i - 1]}",
                fontSize = 17.sp,
                fontWeight = FontWeight.Black,
                color = Color.White,
                modifier = Modifier
                    .align(Alignment.BottomStart)
                    .padding(14.dp)
                    .clip(RoundedCornerShape(14.dp))
                    .background(Color.Black.copy(.45f))
                    .padding(horizontal = 12.dp, vertical = 6.dp),
            )
        }
    }
}
