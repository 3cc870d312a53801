package fr.solnenor.ecole

// Pause de 900 ms, puis vide la manche.
suspend fun pourDelay(r: PourRound) {
    // If the coroutine is cancelled during the delay, empty() is never reached.
    kotlinx.coroutines.delay(900)
    r.empty()
}
