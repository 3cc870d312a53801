/*
 * Renders the scrollable body of the parent screen: a tab row bound to the shared tabState, then a
 * fixed sequence of titled sections, each built from store, kid, content or format, and finally a
 * reset button. The class is itself a composable function of the scaffold padding, so a caller
 * constructs it with its captured state and then invokes it with that padding. The reset button
 * changes no progress directly; it only sets the shared confirmReset flag to true.
 */
package fr.solnenor.ecole

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.TabRow
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import java.text.SimpleDateFormat

/**
 * tabState and confirmReset are state objects owned by the caller, so a write made here is seen by
 * every reader of the same object.
 */
internal class ParentScreenBody(
    private val kid: Kid,
    private val store: Store,
    private val tabState: MutableIntState,
    private val content: Content,
    private val format: SimpleDateFormat,
    private val confirmReset: MutableState<Boolean>,
) : @Composable (PaddingValues) -> Unit {
  @Composable
  override
  operator fun invoke(
      pad: PaddingValues,
  ) {
      // Scaffold padding is applied first, then the 20dp horizontal margin, then scrolling, so the
      // scrollable area sits inside both insets.
      Column(
          modifier =
              Modifier.padding(pad)
                  .padding(horizontal = 20.dp)
                  .verticalScroll(rememberScrollState()),
          verticalArrangement = Arrangement.spacedBy(16.dp),
      ) {
        // Reading intValue here ties the row's selected tab to tabState, so the row follows any
        // change to that value.
        TabRow(
            selectedTabIndex = tabState.intValue,
            containerColor = Color.Transparent,
            tabs = { ParentTabs(tabState).Content() },
        )
        // Calls render top to bottom in this order. Sections without kid.name in the title cover
        // the whole tablet.
        Section("Cette tablette") { KidFilterChips(store)(this) }
        // Section objects are created fresh each time this column body runs, since none is
        // remembered; with makes the new object the receiver so its invoke runs inside the Section
        // lambda.
        Section("Rester dans Yooz Learning") { with(KeepInAppSection(store)) { invoke() } }
        // This form passes shared content from TabletSections instead of building a section from
        // store or kid.
        Section("Vidéos et histoires sans Internet", TabletSections.offlineMedia)
        Section("Sauvegarde") { with(ExportSection(store)) { invoke() } }
        Section("Cette semaine · ${kid.name}") { with(WeekSection(store, kid)) { invoke() } }
        Section("En ce moment à l'école · ${kid.name}") { with(SchoolSection(store, kid, content)) { invoke() } }
        Section("Évaluations · ${kid.name}") { EvalBox(store, kid, content) }
        Section("Récompenses · ${kid.name}") { RewardsBox(store, kid) }
        Section("Temps et jeux · ${kid.name}") { LimitsBox(store, kid) }
        Section("Jeux Montessori · ${kid.name}") { with(MontessoriParentSection(store, kid)) { Content() } }
        Section("Jeux de sons · ${kid.name}") { with(SonsParentSection(store, kid)) { Content() } }
        Section("Je pose ma question · ${kid.name}") { with(AskParentSection(store, kid)) { Content() } }
        Section("Le parcours en blocs · ${kid.name}") { with(BlocsParentSection(store, kid)) { Content() } }
        Section("Jouer à deux") { RoomParentSection(store) }
        Section("Mes aventures · ${kid.name}") { with(HeroesParentSection(store, kid)) { Content() } }
        Section("Les îles · ${kid.name}") { with(IslesParentSection(store, kid)) { Content() } }
        Section("Cinéma · ${kid.name}") { with(CineParentSection(store, kid)) { Content() } }
        Section("Argent et idées, 7 derniers jours · ${kid.name}") { with(EcoParentSection(store, kid)) { Content() } }
        Section("Suivi dans le panneau") { PanelSyncSection(format)(this) }
        Section("Classe") { ClassLevelSection(store, kid, content)(this) }
        Section("Compétences en calcul") { CalculationSkillsSection(kid)(this) }
        Section("Façons de demander · ${kid.name}") { AskingFormsSection(kid, store, content)(this) }
        // Read on every pass of the column body, before the section is built, so the section gets
        // the fresh list.
        val recurring = store.errors(kid)
        // The section receives the list as a plain value, so it shows exactly what store.errors
        // returned on this pass.
        Section("Erreurs qui reviennent") { with(ErrorsSection(recurring, kid, content)) { Body() } }
        Section("Leçons") { with(LevelsSection(content, store, kid)) { invoke() } }
        Section("Jeux (niveau atteint)") { GameLevels(store, kid) }
        Section("Rédactions") { ParentWritingsSection(store, kid, format)(this) }
        Section("Expériences") { ParentExperimentList(store, kid, content)(this) }
        Section("Dessins") { with(DrawingsSection(store, kid)) { Show() } }
        Section("Crédits", TabletSections.credits)
        // remember keeps one lambda instance across passes, so the button gets the same onClick
        // each time; that lambda does nothing but set confirmReset to true.
        val onConfirmReset = remember { { confirmReset.value = true } }
        OutlinedButton(onClick = onConfirmReset) { with(ResetProgressSection(kid)) { Show() } }
        // Adds 30dp of room after the button, on top of the 16dp spacing between items.
        Spacer(Modifier.height(30.dp))
      }
  }
}
