package fr.solnenor.ecole

import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.internal.rememberComposableLambda
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import java.text.SimpleDateFormat

/**
 * Builds the parent screen frame and hands its body to ParentScreen4_1, forwarding every captured
 * value so the body reads them directly.
 */
internal class ParentScreen4(
    private val back: () -> Unit,
    private val kid: Kid,
    private val store: Store,
    private val tabState: MutableIntState,
    private val content: Content,
    private val format: SimpleDateFormat,
    private val confirmReset: MutableState<Boolean>,
) : Function2<Composer, Int, Unit> {
  override fun invoke(p0: Composer, p1: Int) {
    sourceInformation(p0, "C135@7762L9774,135@7726L9810:Parent.kt#wcu3k1")
    // The screen re-runs unless the changed flags report nothing new and the composer allows
    // skipping. In that case the previous output is kept through skipToGroupEnd.
    if (p1 and 0b0011 != 0b0010 || !p0.skipping) {
      if (isTraceInProgress()) {
        traceEventStart(926551783, p1, -1, "fr.solnenor.ecole.ParentScreen.<anonymous> (Parent.kt:135)")
      }
      Screen(
          title = "Espace parent",
          onBack = back,
          content =
              rememberComposableLambda(
                  613102631,
                  true,
                  ParentScreen4_1(
                      kid,
                      store,
                      tabState,
                      content,
                      format,
                      confirmReset,
                  ),
                  p0,
                  54),
          composer = p0,
          changed = 24630,
          mask0 = 8,
      )
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    } else {
      p0.skipToGroupEnd()
    }
  }
}
