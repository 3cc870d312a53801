package fr.solnenor.ecole

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ArrowForward
import androidx.compose.material.icons.rounded.CameraAlt
import androidx.compose.material.icons.rounded.CloudUpload
import androidx.compose.material.icons.rounded.Image
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * contentDescription is null, so screen readers skip this icon; its meaning must come from nearby
 * text.
 */
private val lambda1: @Composable RowScope.() -> Unit = { Icon(Icons.Rounded.CameraAlt, contentDescription = null, tint = Pal.ink, modifier = Modifier.size(28.dp)) }

private val lambda2: @Composable RowScope.() -> Unit = { Text("Envoyer à la classe") }

/**
 * Not row-scoped, so the caller picks the container; the 12.dp height spacer only separates items
 * stacked vertically.
 */
private val lambda3: @Composable () -> Unit = { Icon(Icons.Rounded.CameraAlt, contentDescription = null, tint = Pal.ink, modifier = Modifier.size(52.dp)); Spacer(Modifier.height(12.dp)); Text("Appuie ici pour prendre une photo", color = Pal.ink, fontWeight = FontWeight.Bold, fontSize = 18.sp); Text("ou choisir un fichier chez toi.", color = Pal.soft, fontSize = 15.sp) }

/**
 * Confirmation state; the 44.dp icon is smaller than the 52.dp one in the prompt above.
 */
private val lambda4: @Composable () -> Unit = { Icon(Icons.Rounded.Image, contentDescription = null, tint = Pal.ink, modifier = Modifier.size(44.dp)); Spacer(Modifier.height(8.dp)); Text("Ta photo est choisie.", color = Pal.ink, fontWeight = FontWeight.Bold) }

private val lambda5: @Composable RowScope.() -> Unit = { Icon(Icons.Rounded.CloudUpload, contentDescription = null, tint = Pal.ink, modifier = Modifier.size(42.dp)); Spacer(Modifier.height(8.dp)); Text("Le fichier part chez le professeur.", color = Pal.ink, fontWeight = FontWeight.Bold) }

private val lambda6: @Composable RowScope.() -> Unit = { Text("📄", fontSize = 38.sp) }

private val lambda7: @Composable RowScope.() -> Unit = { Text("Modifier") }

private val lambda8: @Composable RowScope.() -> Unit = { Text("Non, je le garde", fontSize = 17.sp) }

private val lambda9: @Composable RowScope.() -> Unit = { Text("Réédite une autre image", fontSize = 17.sp) }

/**
 * White tint, unlike the Pal.ink icons here, so the arrow needs a darker background to stay
 * visible.
 */
private val lambda10: @Composable RowScope.() -> Unit = { Icon(Icons.Rounded.ArrowForward, contentDescription = null, tint = Color.White, modifier = Modifier.size(28.dp)) }

/**
 * Each member points at one top-level lambda, so every caller gets the same instance and Compose
 * can compare these content parameters by reference.
 */
object AtelierUiSingletons {
    @JvmField
    val `lambda-1`: @Composable RowScope.() -> Unit = lambda1
    @JvmField
    val `lambda-2`: @Composable RowScope.() -> Unit = lambda2
    @JvmField
    val `lambda-3`: @Composable () -> Unit = lambda3
    @JvmField
    val `lambda-4`: @Composable () -> Unit = lambda4
    @JvmField
    val `lambda-5`: @Composable RowScope.() -> Unit = lambda5
    @JvmField
    val `lambda-6`: @Composable RowScope.() -> Unit = lambda6
    @JvmField
    val `lambda-7`: @Composable RowScope.() -> Unit = lambda7
    @JvmField
    val `lambda-8`: @Composable RowScope.() -> Unit = lambda8
    @JvmField
    val `lambda-9`: @Composable RowScope.() -> Unit = lambda9
    @JvmField
    val `lambda-10`: @Composable RowScope.() -> Unit = lambda10
}
