package fr.solnenor.ecole

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/** Libellé du bouton de remise à zéro de la progression. */
@Composable
private fun RowScope.ResetButtonLabel(kid: Kid) = Text("Remettre à zéro la progression ${kid.ofName}")
