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
private val AtelierUiCameraIcon: @Composable RowScope.() -> Unit = { Icon(Icons.Rounded.CameraAlt, contentDescription = null, tint = Pal.ink, modifier = Modifier.size(28.dp)) }

private val AtelierUiSendToClassLabel: @Composable RowScope.() -> Unit = { Text("Envoyer à la classe") }

/**
 * Not row-scoped, so the caller picks the container; the 12.dp height spacer only separates items
 * stacked vertically.
 */
private val AtelierUiTakePhotoPrompt: @Composable () -> Unit = { Icon(Icons.Rounded.CameraAlt, contentDescription = null, tint = Pal.ink, modifier = Modifier.size(52.dp)); Spacer(Modifier.height(12.dp)); Text("Appuie ici pour prendre une photo", color = Pal.ink, fontWeight = FontWeight.Bold, fontSize = 18.sp); Text("ou choisir un fichier chez toi.", color = Pal.soft, fontSize = 15.sp) }

/**
 * Confirmation state; the 44.dp icon is smaller than the 52.dp one in the prompt above.
 */
private val AtelierUiPhotoChosenMessage: @Composable () -> Unit = { Icon(Icons.Rounded.Image, contentDescription = null, tint = Pal.ink, modifier = Modifier.size(44.dp)); Spacer(Modifier.height(8.dp)); Text("Ta photo est choisie.", color = Pal.ink, fontWeight = FontWeight.Bold) }

private val AtelierUiSendingToTeacherMessage: @Composable RowScope.() -> Unit = { Icon(Icons.Rounded.CloudUpload, contentDescription = null, tint = Pal.ink, modifier = Modifier.size(42.dp)); Spacer(Modifier.height(8.dp)); Text("Le fichier part chez le professeur.", color = Pal.ink, fontWeight = FontWeight.Bold) }

private val AtelierUiDocumentEmoji: @Composable RowScope.() -> Unit = { Text("📄", fontSize = 38.sp) }

private val AtelierUiEditLabel: @Composable RowScope.() -> Unit = { Text("Modifier") }

private val AtelierUiKeepLabel: @Composable RowScope.() -> Unit = { Text("Non, je le garde", fontSize = 17.sp) }

private val AtelierUiEditAnotherImageLabel: @Composable RowScope.() -> Unit = { Text("Réédite une autre image", fontSize = 17.sp) }

/**
 * White tint, unlike the Pal.ink icons here, so the arrow needs a darker background to stay
 * visible.
 */
private val AtelierUiForwardArrowIcon: @Composable RowScope.() -> Unit = { Icon(Icons.Rounded.ArrowForward, contentDescription = null, tint = Color.White, modifier = Modifier.size(28.dp)) }

/**
 * Each member points at one top-level lambda, so every caller gets the same instance and Compose
 * can compare these content parameters by reference.
 */
object AtelierUiLabels {
    @JvmField
    val cameraIcon: @Composable RowScope.() -> Unit = AtelierUiCameraIcon
    @JvmField
    val sendToClassLabel: @Composable RowScope.() -> Unit = AtelierUiSendToClassLabel
    @JvmField
    val takePhotoPrompt: @Composable () -> Unit = AtelierUiTakePhotoPrompt
    @JvmField
    val photoChosenMessage: @Composable () -> Unit = AtelierUiPhotoChosenMessage
    @JvmField
    val sendingToTeacherMessage: @Composable RowScope.() -> Unit = AtelierUiSendingToTeacherMessage
    @JvmField
    val documentEmoji: @Composable RowScope.() -> Unit = AtelierUiDocumentEmoji
    @JvmField
    val editLabel: @Composable RowScope.() -> Unit = AtelierUiEditLabel
    @JvmField
    val keepLabel: @Composable RowScope.() -> Unit = AtelierUiKeepLabel
    @JvmField
    val editAnotherImageLabel: @Composable RowScope.() -> Unit = AtelierUiEditAnotherImageLabel
    @JvmField
    val forwardArrowIcon: @Composable RowScope.() -> Unit = AtelierUiForwardArrowIcon
}
