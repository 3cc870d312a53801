package fr.solnenor.ecole

/**
 * Test hook: when set, a function that solves the current Montessori game from outside.
 */
object MontessoriTest {
    /**
     * Volatile so a value set from a test thread is seen by the game.
     */
    @Volatile var solve: (() -> Unit)? = null
}
