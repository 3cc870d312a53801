package fr.solnenor.ecole

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

// First chip of the theme row: selected when no theme is set, clears the theme on click.
internal class CreateMenuAllThemeChip(
    private val kid: Kid,
    private val themeDelegate: androidx.compose.runtime.MutableState<String>,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope) {
        // An empty theme means no filter, so this chip is selected exactly then; remember keeps
        // one click lambda.
        Chip("Tout", themeDelegate.value.isEmpty(), kidColor(kid), remember {
            { themeDelegate.value = "" }
        })
    }
}
