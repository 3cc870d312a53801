/*
 * Supplies the message shown as a lazy grid item when there are no videos to list.
 */
package fr.solnenor.ecole

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.sp

/**
 * The "cine-empty" test tag lets UI tests find this message, and the LazyGridItemScope receiver
 * means it can only be placed as a grid item.
 */
internal val CineEmptyMessage: @Composable LazyGridItemScope.() -> Unit = { Text("Pas de vidéo ici pour le moment.", modifier = Modifier.testTag("cine-empty"), color = Pal.soft, fontSize = 17.sp) }
