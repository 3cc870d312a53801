package fr.solnenor.ecole

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.TabRow
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.internal.rememberComposableLambda
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.sourceInformationMarkerEnd
import androidx.compose.runtime.sourceInformationMarkerStart
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import java.text.SimpleDateFormat

/**
 * Body of the parent screen: one scrolling column of sections, all for a single kid.
 */
internal class ParentScreen4_1(
    private val kid: Kid,
    private val store: Store,
    private val tabState: MutableIntState,
    private val content: Content,
    private val format: SimpleDateFormat,
    private val confirmReset: MutableState<Boolean>,
) : Function3<PaddingValues, Composer, Int, Unit> {
  override
  operator fun invoke(
      pad: PaddingValues,
      p1: Composer,
      p2: Int,
  ) {
    var localPad = pad
    var p22 = p2
    sourceInformation(p1, "C136@7855L21,136@7783L9743:Parent.kt#wcu3k1")
    // No flag for the padding yet means its state is uncertain, so the composer is asked whether
    // it differs from the last pass. 0b0100 marks it changed and 0b0010 marks it the same.
    if (p22 and 0b0110 == 0b0000) {
      p22 = p22 or if (p1.changed(localPad)) 0b0100 else 0b0010
    }
    // Skip when the padding is unchanged and the composer allows skipping.
    if (p22 and 0b10011 != 0b10010 || !p1.skipping) {
      if (isTraceInProgress()) {
        traceEventStart(
            613102631,
            p22,
            -1,
            "fr.solnenor.ecole.ParentScreen.<anonymous>.<anonymous> (Parent.kt:136)",
        )
      }
      // The scaffold padding and the side margins sit outside verticalScroll. They stay fixed
      // while the sections scroll inside them.
      Column(
          modifier =
              Modifier.padding(localPad)
                  .padding(horizontal = 20.dp)
                  .verticalScroll(rememberScrollState()),
          verticalArrangement = Arrangement.spacedBy(16.dp),
      ) {
        val selected = tabState
        val confirmClose = confirmReset
        // This marker must be closed by sourceInformationMarkerEnd before the column lambda
        // returns. Otherwise the composer's source records fall out of balance.
        sourceInformationMarkerStart(
            p1,
            100588869,
            "C137@8015L178,137@7948L245,140@8236L264,140@8210L290,145@8554L23,145@8517L60,146@8594L64,147@8697L20,147@8675L42,148@8773L23,148@8734L62,149@8861L34,149@8813L82,150@8949L32,150@8912L69,151@9035L26,151@8998L63,152@9117L25,152@9078L64,153@9200L35,153@9159L76,154@9290L29,154@9252L67,155@9381L28,155@9336L73,156@9472L30,156@9426L76,157@9543L24,157@9519L48,158@9623L31,158@9584L70,159@9705L30,159@9671L64,160@9784L29,160@9752L61,161@9889L28,161@9830L87,162@9967L2424,162@9934L2457,189@12426L183,189@12408L201,193@12659L196,193@12626L229,198@13004L700,198@12960L744,205@13800L772,205@13766L806,213@14607L361,213@14589L379,218@15018L402,218@14985L435,224@15459L526,224@15437L548,232@16025L312,232@16002L335,237@16373L917,237@16354L936,250@17307L35,251@17384L23,251@17409L56,251@17359L106,252@17482L30:Parent.kt#wcu3k1",
        )
        TabRow(
            selectedTabIndex = parentScreenLambda25(selected),
            containerColor = Color.Transparent,
            tabs = rememberComposableLambda(-1801150119, true, ParentScreen4_1_1_1(selected), p1, 54),
        )
        // Calls render top to bottom in this order. The trailing 54 flags a literal title as
        // constant, while 48 leaves interpolated titles with kid.name unmarked so Section compares
        // them.
        Section("Cette tablette", rememberComposableLambda(-2054481464, true, ParentScreen4_1_1_2(store), p1, 54), p1, 54)
        Section("Rester dans Yooz Learning", rememberComposableLambda(1226475761, true, ParentScreen4_1_1_3(store), p1, 54), p1, 54)
        Section("Vidéos et histoires sans Internet", `ComposableSingletons$ParentKt`.`lambda-3`, p1, 54)
        Section("Sauvegarde", rememberComposableLambda(256585263, true, ParentScreen4_1_1_4(store), p1, 54), p1, 54)
        Section("Cette semaine · ${kid.name}", rememberComposableLambda(-228359986, true, ParentScreen4_1_1_5(store, kid), p1, 54), p1, 48)
        Section("En ce moment à l'école · ${kid.name}", rememberComposableLambda(-713305235, true, ParentScreen4_1_1_6(store, kid, content), p1, 54), p1, 48)
        Section("Évaluations · ${kid.name}", rememberComposableLambda(-1198250484, true, { f: ColumnScope, c: Composer, b: Int ->
          sourceInformation(c, "C150@8951L28:Parent.kt#wcu3k1")
          // The body re-runs unless the flags report no change and the composer can skip. EvalBox
          // receives 0 for its flags, so it checks its own arguments.
          if ((b and 0b10001) != 0b10000 || !c.skipping) {
            if (isTraceInProgress()) {
              traceEventStart(-1198250484, b, -1, "fr.solnenor.ecole.ParentScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous> (Parent.kt:150)")
            }
            EvalBox(store, kid, content, c, 0b0000)
            if (isTraceInProgress()) {
              traceEventEnd()
            }
          } else {
            c.skipToGroupEnd()
          }
        }, p1, 54), p1, 48)
        Section("Récompenses · ${kid.name}", rememberComposableLambda(-1683195733, true, { f: ColumnScope, c: Composer, b: Int ->
          sourceInformation(c, "C151@9037L22:Parent.kt#wcu3k1")
          // Same skip rule as the evaluations section. RewardsBox also decides for itself whether
          // store or kid changed.
          if ((b and 0b10001) != 0b10000 || !c.skipping) {
            if (isTraceInProgress()) {
              traceEventStart(-1683195733, b, -1, "fr.solnenor.ecole.ParentScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous> (Parent.kt:151)")
            }
            RewardsBox(store, kid, c, 0b0000)
            if (isTraceInProgress()) {
              traceEventEnd()
            }
          } else {
            c.skipToGroupEnd()
          }
        }, p1, 54), p1, 48)
        Section("Temps et jeux · ${kid.name}", rememberComposableLambda(2126826314, true, { f: ColumnScope, c: Composer, b: Int ->
          sourceInformation(c, "C152@9119L21:Parent.kt#wcu3k1")
          // Same skip rule again, here for LimitsBox with store and kid.
          if ((b and 0b10001) != 0b10000 || !c.skipping) {
            if (isTraceInProgress()) {
              traceEventStart(2126826314, b, -1, "fr.solnenor.ecole.ParentScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous> (Parent.kt:152)")
            }
            LimitsBox(store, kid, c, 0b0000)
            if (isTraceInProgress()) {
              traceEventEnd()
            }
          } else {
            c.skipToGroupEnd()
          }
        }, p1, 54), p1, 48)
        Section("Jeux Montessori · ${kid.name}", rememberComposableLambda(1641881065, true, ParentScreen4_1_1_10(store, kid), p1, 54), p1, 48)
        Section("Jeux de sons · ${kid.name}", rememberComposableLambda(49391679, true, ParentScreen4_1_1_11(store, kid), p1, 54), p1, 48)
        Section("Je pose ma question · ${kid.name}", rememberComposableLambda(-435553570, true, ParentScreen4_1_1_12(store, kid), p1, 54), p1, 48)
        Section("Le parcours en blocs · ${kid.name}", rememberComposableLambda(-920498819, true, ParentScreen4_1_1_13(store, kid), p1, 54), p1, 48)
        Section("Jouer à deux", rememberComposableLambda(-1405444068, true, ParentScreen4_1_1_14(store), p1, 54), p1, 54)
        Section("Mes aventures · ${kid.name}", rememberComposableLambda(-1890389317, true, ParentScreen4_1_1_15(store, kid), p1, 54), p1, 48)
        Section("Les îles · ${kid.name}", rememberComposableLambda(1919632730, true, ParentScreen4_1_1_16(store, kid), p1, 54), p1, 48)
        Section("Cinéma · ${kid.name}", rememberComposableLambda(1434687481, true, ParentScreen4_1_1_17(store, kid), p1, 54), p1, 48)
        Section("Argent et idées, 7 derniers jours · ${kid.name}", rememberComposableLambda(949742232, true, ParentScreen4_1_1_18(store, kid), p1, 54), p1, 48)
        Section("Suivi dans le panneau", rememberComposableLambda(464796983, true, ParentScreen4_1_1_19(format), p1, 54), p1, 54)
        Section("Classe", rememberComposableLambda(-20148266, true, ParentScreen4_1_1_20(store, kid, content), p1, 54), p1, 54)
        Section("Compétences en calcul", rememberComposableLambda(-2099009152, true, ParentScreen4_1_1_21(kid), p1, 54), p1, 54)
        Section("Façons de demander · ${kid.name}", rememberComposableLambda(1711012895, true, ParentScreen4_1_1_22(kid, store, content), p1, 54), p1, 48)
        // Read on every pass of the column body, before the section is built.
        // rememberComposableLambda then hands the fresh list to the lambda, not the value from the
        // first pass.
        val recurring = store.errors(kid)
        Section("Erreurs qui reviennent", rememberComposableLambda(1226067646, true, ParentScreen4_1_1_23(recurring, kid, content), p1, 54), p1, 54)
        Section("Leçons", rememberComposableLambda(741122397, true, ParentScreen4_1_1_24(content, store, kid), p1, 54), p1, 54)
        Section("Jeux (niveau atteint)", rememberComposableLambda(256177148, true, ParentScreen4_1_1_25(store, kid), p1, 54), p1, 54)
        Section("Rédactions", rememberComposableLambda(-228768101, true, ParentScreen4_1_1_26(store, kid, format), p1, 54), p1, 54)
        Section("Expériences", rememberComposableLambda(-713713350, true, ParentScreen4_1_1_27(store, kid, content), p1, 54), p1, 54)
        Section("Dessins", rememberComposableLambda(-1198658599, true, ParentScreen4_1_1_28(store, kid), p1, 54), p1, 54)
        Section("Crédits", `ComposableSingletons$ParentKt`.`lambda-6`, p1, 54)
        // The replace group keeps this remember slot paired with the same position on every
        // recomposition.
        p1.startReplaceGroup(-135010119)
        sourceInformation(p1, "CC(remember):Parent.kt#9igjgp")
        var rememberedValue = p1.rememberedValue()
        // The closure is created only on the first composition. Later passes reuse it, so
        // OutlinedButton always receives the same onClick instance.
        if (rememberedValue == Composer.Empty) {
          // Uses the confirmClose captured when the closure was first built and always passes
          // true.
          rememberedValue = { parentScreenLambda29(confirmClose, true) }
          p1.updateRememberedValue(rememberedValue)
        }
        @Suppress("UNCHECKED_CAST")
        val onConfirmReset = rememberedValue as () -> Unit
        p1.endReplaceGroup()
        // Comes after every section and just before the bottom spacer, so it is the last control
        // in the scroll.
        OutlinedButton(onClick = onConfirmReset, content = rememberComposableLambda(-236580033, true, ParentScreen4_1_1_30(kid), p1, 54))
        // Leaves 30 dp below the last button so it does not sit flush with the bottom edge when
        // scrolled to the end.
        Spacer(Modifier.height(30.dp))
        sourceInformationMarkerEnd(p1)
      }
      // Closes the trace opened above, under the same isTraceInProgress check, so start and end
      // calls always pair.
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    } else {
      p1.skipToGroupEnd()
    }
  }
}
