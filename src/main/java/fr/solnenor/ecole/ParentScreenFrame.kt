package fr.solnenor.ecole

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import java.text.SimpleDateFormat

/**
 * Builds the parent screen frame and hands its body to ParentScreenBody, forwarding every captured
 * value so the body reads them directly.
 */
internal class ParentScreenFrame(
    private val back: () -> Unit,
    private val kid: Kid,
    private val store: Store,
    private val tabState: MutableIntState,
    private val content: Content,
    private val format: SimpleDateFormat,
    private val confirmReset: MutableState<Boolean>,
) : @Composable () -> Unit {
  @Composable
  override fun invoke() {
      Screen(
          title = "Espace parent",
          kid = null,
          onBack = back,
          content = { pad ->
                  ParentScreenBody(
                      kid,
                      store,
                      tabState,
                      content,
                      format,
                      confirmReset,
                  )(pad)
          },
      )
  }
}
