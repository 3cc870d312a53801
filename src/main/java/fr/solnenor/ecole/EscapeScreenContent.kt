package fr.solnenor.ecole

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.unit.dp

/** Ecran evasion — contenu d'un Scaffold (utilisé par [EscapeScreen]) : l'accueil ([EscapeIntro]) ⇄ la run en cours (salle libre-déplacement [EscapeRoom] ⇄ énigme [EscapeRiddle] ⇄ porte de fin [EscapeDoor]) ⇄ la victoire ([EscapeWon]), selon l'état hissé reçu en paramètres.*/
internal class EscapeScreenContent(
  private val kid:  Kid,
  private val store:  Store,
  private val young:  Boolean,
  private val seed:  Long,
  private val clock:  String,
  private val solved:  SnapshotStateMap<Int, Boolean>,
  private val game:  MutableState<List<Escape.Room>?>,
  private val runs:  MutableIntState,
  private val roomIndex:  MutableIntState,
  private val pos:  MutableState<Offset>,
  private val open:  MutableState<Int?>,
  private val door:  MutableState<Boolean>,
  private val won:  MutableState<Int?>,
  private val started:  MutableLongState,
  private val seconds:  MutableIntState
) {
  @Composable  // Fonction de CONSTRUCTION d'écran Compose (elle décrit l'interface, pas de return utile).
  operator fun invoke(pad: PaddingValues) {
    // fillMaxSize remplit tout l'espace ; padding(pad) respecte l'espace réservé aux barres du Scaffold.
    Column(  // Construit une colonne : ses enfants sont posés les uns SOUS les autres.
      Modifier.padding(pad).fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 20.dp, vertical = 8.dp),
      verticalArrangement = Arrangement.spacedBy(14.dp),  // Espace de 14 dp entre les enfants de la colonne.
      horizontalAlignment = Alignment.CenterHorizontally  // Centre chaque enfant sur l'axe horizontal.
    ) {
      val g = game.value
      if (g == null) {  // Pas de run en cours → accueil.
        val winsTotal = store.gameWins(kid, "escape")
        // remember(kid, young, seed) { ... } : ce lambda est mis en cache et n'est recréé que si ces valeurs changent.
        // Chaque départ consomme un numéro de run, pour varier la partie générée.
        val starts = remember(kid, young, seed) {
          { game.value = Escape.game(kid, young, seed + runs.intValue++); roomIndex.intValue = 0; pos.value = Escape.START; solved.clear(); open.value = null; door.value = false; won.value = null; started.longValue = System.currentTimeMillis(); seconds.intValue = 0 }
        }
        // starts captures kid, young and seed by value, hence those keys; runs is read when it is
        // called, so the first run uses seed + 0 and the next seed + 1.
        EscapeIntro(kid, winsTotal, starts)
      } else {
        // The checks run in priority order: a won run hides any open riddle, and an open riddle
        // hides the door.
        val w = won.value
        val o = open.value
        if (w != null) {  // Run gagnée → écran de victoire.
          val done = remember { { game.value = null } }
          EscapeWon(kid, clock, w, done)
        } else if (o != null) {  // Un objet est ouvert → son énigme.
          val room = g[roomIndex.intValue]
          // solve is remembered once, so it reads open.value when it is called; capturing o here
          // would keep the first opened index.
          val solve = remember {
            { solved[open.value!!] = true; open.value = null }
          }
          EscapeRiddle(kid, room.things[o], remember { { open.value = null } }, solve)
        } else if (door.value) {  // Devant la porte de sortie de la salle.
          // passed captures store and kid, hence those keys. Rooms 0 and 1 advance and reset pos;
          // at room 2, 2 + 1 < 3 fails, so the win is noted and won is set, which switches to the
          // victory branch.
          val room = g[roomIndex.intValue]
          // Salle suivante tant qu'il en reste (3 salles), sinon victoire enregistrée.
          val passed = remember(store, kid) {
            { door.value = false; solved.clear(); if (roomIndex.intValue + 1 < 3) { roomIndex.intValue++; pos.value = Escape.START } else { store.noteGameWin(kid, "escape"); won.value = store.earnGame(kid, "escape", 3, capped = true) } }
          }
          EscapeDoor(room, remember { { door.value = false } }, passed)
        } else {  // Déplacement libre dans la salle.
          val room = g[roomIndex.intValue]
          // These lambdas only write state holders, so remember without keys keeps the same
          // instances across recompositions.
          val move = remember { { o: Offset -> pos.value = o } }
          val pick = remember { { i: Int -> open.value = i } }
          val toDoor = remember { { door.value = true } }
          EscapeRoom(kid, room, roomIndex.intValue, solved, pos.value, move, pick, toDoor)
        }
      }
    }
  }
}
