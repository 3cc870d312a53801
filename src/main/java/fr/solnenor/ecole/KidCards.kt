/*
 * Shows the profile chooser: a full-screen four-colour vertical gradient, the kid cards centred
 * inside a padded constraints box, and a top-right "Espace parent" link. ProfilesScreen picks the
 * kids from the store's owner and passes that list, the navigation callback and the store to the
 * layout content. profilesCards renders one tappable card per kid from the same inputs and sizes
 * each card with the modifier it receives. A card tap goes to that kid's home, and the link goes
 * to the parent area.
 */
package fr.solnenor.ecole

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun ProfilesScreen(
    go: (Dest) -> Unit,
) {
    val store = LocalStore.current
    // Avec un propriétaire, seul son profil reste.
    val shown = KIDS.filter { store.owner().let { o -> o.isEmpty() || o == it.id } }
    Box(
        Modifier.fillMaxSize().background(Brush.verticalGradient(
            listOf(Color(0xFFFDE68A), Color(0xFFFBCFE8), Color(0xFFC7D2FE), Color(0xFFA5F3FC))
        ))
    ) {
        BoxWithConstraints(
            Modifier.fillMaxSize().padding(horizontal = 22.dp, vertical = 18.dp),
            contentAlignment = Alignment.Center
        ) { ProfilesScreenBoxContent(shown, go, store)(this) }
        // Declared after the cards box, so the link draws above the cards in the top-end corner.
        TextButton(onClick = { go(Dest.Parent) }, Modifier.align(Alignment.TopEnd).padding(12.dp)) {
            Text("Espace parent", color = Pal.soft, fontSize = 17.sp)
        }
    }
}

// Une carte par enfant ; le modificateur reçu dimensionne chaque carte.
internal fun profilesCards(shown: List<Kid>, go: (Dest) -> Unit, store: Store): @Composable (Modifier) -> Unit = { m ->
                shown.forEachIndexed { i, kid ->
                    val shape = RoundedCornerShape(36.dp)
                    // Order matters here. The shadow uses the same rounded shape as the clip, and
                    // the clip bounds both the gradient and the circles drawn after it, so nothing
                    // spills past the corners. appear gets the index plus one, so the first card
                    // receives 1.
                    Box(
                        m
                            .appear(i + 1)
                            .shadow(14.dp, shape,
                                ambientColor = kidColor(kid), spotColor = kidColor(kid))
                            .clip(shape)
                            .background(Brush.linearGradient(kidColors(kid)))
                            .drawBehind {
                                // The radius scales with the shorter side: on a 200×300 card it is
                                // 110, centred at (180, 15), and the clip trims the part outside
                                // the card.
                                drawCircle(Color.White.copy(alpha = 0.13f), size.minDimension * .55f,
                                    Offset(size.width * .9f, size.height * .05f))
                                // On the same 200×300 card this circle has radius 90, centred on
                                // the bottom-left edge at (10, 300).
                                drawCircle(Color.White.copy(alpha = 0.08f), size.minDimension * .45f,
                                    Offset(size.width * .05f, size.height * 1f))
                            }
                            .bouncy { go(Dest.Home(kid)) }
                    ) {
                        Column(
                            Modifier.fillMaxSize().padding(20.dp),
                            verticalArrangement = Arrangement.Center,
                            horizontalAlignment = Alignment.CenterHorizontally
                        ) {
                            Box(Modifier.size(132.dp).clip(CircleShape)
                                .background(Color.White.copy(alpha = 0.22f)),
                                contentAlignment = Alignment.Center) {
                                Floating(kid.emoji, 72, i) }
                            Spacer(Modifier.height(10.dp))
                            Text(kid.name, color = Color.White, fontWeight = FontWeight.Black, fontSize = 38.sp)
                            // The level label and the star count are both read from the store for
                            // this kid.
                            Text(store.level(kid), color = Color.White.copy(alpha = 0.92f),
                                fontWeight = FontWeight.SemiBold, fontSize = 20.sp)
                            Spacer(Modifier.height(10.dp))
                            StarCount(store.freeStars(kid))
                        }
                    }
                }
}
