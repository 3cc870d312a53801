/*
 * Runs a quiz-driven football match: each right answer moves the ball one step toward goal, each
 * wrong answer one step back, and reaching either end scores and returns it to the centre; values
 * are Compose state.
 */
package fr.solnenor.ecole

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

// ── FOOT ──────────────────────────────────────────────────────────────────────

class FootState {
    /**
     * Ball stays between 0 and 4 in play, with 2 as the centre.
     */
    var ball by mutableIntStateOf(2)
    var us by mutableIntStateOf(0)
    var them by mutableIntStateOf(0)
    var line by mutableStateOf("Coup d'envoi ! Réponds juste pour avancer vers le but.")
    fun answer(ok: Boolean) {
        if (ok) {
            ball += 1
            // From the centre, three right answers score: 2→3→4→5.
            if (ball >= 5) { us += 1; ball = 2
                line = listOf("BUUUT ! Quelle frappe !","BUT ! Le gardien n'a rien vu !","BUUUT ! Lucarne !").random()
            } else line = listOf("Passe réussie !","Belle accélération !","Dribble, ça passe !","Une-deux parfait !").random()
        } else {
            ball -= 1
            // Three wrong answers from the centre concede: 2→1→0→-1.
            if (ball <= -1) { them += 1; ball = 2; line = "But des Robots… On repart du centre !" }
            else line = listOf("Ballon perdu…","Interception des Robots.","Le défenseur a récupéré.").random()
        }
    }
}
