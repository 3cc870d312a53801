/*
 * Builds the parent screen as one vertically scrolling column: a tab row driven by the shared tab
 * index, then a fixed sequence of titled sections, each filled by a section function that reads
 * from the store and, for most, the current kid. The class keeps no state of its own. It receives
 * the tab index, the reset-confirmation flag, the content source and a date format from its caller
 * and passes them down. The closing button only raises the confirmation flag and does not reset
 * anything itself.
 */
package fr.solnenor.ecole

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.foundation.layout.Spacer
import java.text.SimpleDateFormat

/** Contenu défilant de l'écran parent : barre d'onglets puis sections de réglages et de suivi. */
class ParentPageContent(
    private val kid: Kid,
    private val store: Store,
    private val tab: MutableIntState,
    private val content: Content,
    private val fmt: SimpleDateFormat,
    private val confirmReset: MutableState<Boolean>,
) {
    /**
     * Called like a function with the padding from the surrounding layout, so the content clears
     * whatever bars that layout places around it.
     */
    @Composable
    operator fun invoke(pad: PaddingValues) {
        // The caller's padding is applied first, then 20 dp side margins. The whole column
        // scrolls, so the sections never have to fit the screen height, and rememberScrollState
        // keeps the position across recompositions.
        Column(
            Modifier.padding(pad).padding(horizontal = 20.dp).verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            // Reads tab.intValue, so any change to the shared state recomposes the row with the
            // new selection.
            TabRow(
                selectedTabIndex = tab.intValue,
                containerColor = Color.Transparent,
            ) {
                // The tabs receive the same state object that sets the row's selected index.
                parentTabs(tab)
            }

            // Sections without the kid's name in their title take only the store or no data; the
            // others also receive kid.
            Section("Cette tablette") { tabletSection(store) }
            Section("Rester dans Kidora") { stayInAppSection(store) }
            Section("Vidéos et histoires sans Internet") { offlineVideosContent() }
            Section("Sauvegarde") { backupSection(store) }
            Section("Cette semaine · ${kid.name}") { weekSection(store, kid) }
            Section("En ce moment à l'école · ${kid.name}") { classNowSection(store, kid, content) }
            Section("Évaluations · ${kid.name}") { evaluationsSection(store, kid, content) }
            Section("Récompenses · ${kid.name}") { rewardsSection(store, kid) }
            Section("Temps et jeux · ${kid.name}") { screenTimeSection(store, kid) }
            Section("Jeux Montessori · ${kid.name}") { montessoriSection(store, kid) }
            Section("Jeux de sons · ${kid.name}") { soundGamesSection(store, kid) }
            Section("Je pose ma question · ${kid.name}") { questionSection(store, kid) }
            Section("Le parcours en blocs · ${kid.name}") { blocksSection(store, kid) }
            Section("Jouer à deux") { twoPlayersSection(store) }
            Section("Mes aventures · ${kid.name}") { adventuresSection(store, kid) }
            Section("Les îles · ${kid.name}") { islandsSection(store, kid) }
            Section("Cinéma · ${kid.name}") { cinemaSection(store, kid) }
            Section("Argent et idées, 7 derniers jours · ${kid.name}") { moneySection(store, kid) }
            Section("Suivi dans le panneau") { panelSection(fmt) }
            Section("Classe") { classSection(store, kid, content) }
            Section("Compétences en calcul") { mathSkillsSection(kid) }
            // The errors are fetched once here and handed to the section, rather than the section
            // querying the store itself.
            val errors = store.errors(kid)
            Section("Erreurs qui reviennent") { repeatedErrorsSection(errors, kid, content) }
            Section("Leçons") { lessonsSection(content, store, kid) }
            Section("Jeux (niveau atteint)") { levelGamesSection(store, kid) }
            Section("Rédactions") { writingSection(store, kid, fmt) }
            Section("Expériences") { experimentsSection(store, kid, content) }
            Section("Dessins") {
                val drawings = store.drawings(kid)
                // When the list is empty, the message shows and the LazyRow below still composes,
                // just with no items.
                if (drawings.isEmpty()) Text("Aucun dessin pour l'instant.", color = Pal.soft)
                LazyRow(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    // Les dessins les plus récents en premier.
                    val shownDrawings = drawings.reversed()
                    items(shownDrawings) { drawing ->
                        drawingCard(drawing)
                    }
                }
            }
            Section("Crédits") { creditsContent() }
            // This only sets the shared flag to true; nothing is erased at this point.
            OutlinedButton(onClick = { confirmReset.value = true }) {
                Text("Remettre à zéro la progression ${kid.ofName}")
            }
            // Leaves room after the last button so it does not sit flush against the end of the
            // scroll.
            Spacer(Modifier.height(30.dp))
        }
    }
}
