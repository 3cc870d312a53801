package fr.solnenor.ecole

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp

/** aventures dont [kid] est le héros, triées par identifiant. */
object Heroes {
    /**
     * The trailing dash keeps kid "1" from matching "heros-12-". Ids sort as strings.
     */
    fun stories(ctx: Context, kid: Kid) =
        Stories.all(ctx)
            .filter { it.kind == "heros" && it.id.startsWith("heros-${kid.id}-") }
            .sortedBy { it.id }

    /** les deux enfants, c'est une différence de prénom, pas de mécanique. */
    fun title(kid: Kid) = if (kid.young) "Les aventures de Zoé" else "Les aventures d'Oscar"
}

/** Les aventures de l'enfant : ses histoires « heros », une carte chacune. */
@Composable
fun HeroesScreen(kid: Kid, go: (Dest) -> Unit, back: () -> Unit) {
    val store = LocalStore.current
    // Lu pour recomposer quand le store change (étoiles gagnées).
    store.version.intValue
    val ctx = LocalContext.current
    val list = remember(kid) { Heroes.stories(ctx, kid) }
    Screen(Heroes.title(kid), kid, back) { pad ->
        LazyColumn(
            Modifier.padding(pad).padding(horizontal = 20.dp),
            contentPadding = PaddingValues(top = 2.dp, bottom = 24.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            items(list.size, key = { list[it].id }) { i ->
                with(StoryListItem(list, store, kid, go)) { Item(i) }
            }
        }
    }
}
