/*
 * Defines fixed pieces of match-screen UI as top-level composable lambdas: a message that takes
 * the caller's padding, and three labels typed RowScope.() -> Unit to fill Row-based content
 * slots.
 */
package fr.solnenor.ecole

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Message centré affiché quand aucune leçon n'a encore été terminée.
internal val MatchNoLessonDoneContent: @Composable (PaddingValues) -> Unit = { pad ->
    Centered {
        // The caller's padding is applied first and 30.dp more inside it, so the text stays clear
        // of the insets and keeps its own margin.
        Text(
            text = "Finis d'abord une leçon : ses questions feront le match !",
            fontSize = 22.sp,
            textAlign = TextAlign.Center,
            modifier = Modifier.padding(pad).padding(30.dp),
        )
    }
}

/**
 * This label is only an icon, so it uses 22.sp, larger than the 17.sp text labels below.
 */
private val MatchListenLabel: @Composable RowScope.() -> Unit = {
    Text(text = "🔊", fontSize = 22.sp)
}

private val MatchSeeCardsLabel: @Composable RowScope.() -> Unit = {
    Text(
        text = "🃏 Voir mes cartes",
        fontSize = 17.sp,
        fontWeight = FontWeight.Bold,
    )
}

private val MatchBackLabel: @Composable RowScope.() -> Unit = {
    Text(text = "Retour", fontSize = 17.sp)
}
