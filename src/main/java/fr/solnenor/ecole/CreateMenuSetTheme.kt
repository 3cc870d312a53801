/*
 * Click handler that writes its theme string into the shared theme state.
 */
package fr.solnenor.ecole

internal class CreateMenuSetTheme(
    private val t: String,
    private val themeDelegate: androidx.compose.runtime.MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        themeDelegate.value = t
    }
}
