package fr.solnenor.ecole

/** L'horloge des maths : au tic, le temps écoulé depuis le tic précédent
    (plafonné à 5 s) crédite des secondes de maths, à condition que l'écran soit
    au premier plan et qu'on ait touché dans les 30 s. Le reliquat de
    millisecondes reste d'un tic à l'autre. */
class MathClock(private val store: Store, private val kid: Kid) {
    private var lastTouch = Long.MIN_VALUE
    private var lastTick = Long.MIN_VALUE
    private var carry = 0L   // reliquat de millisecondes, < 1000

    fun touch(at: Long) { lastTouch = at }

    fun tick(at: Long, front: Boolean) {
        val previous = lastTick
        // Set before the early returns, so background or idle time is never credited later.
        lastTick = at
        if (previous == Long.MIN_VALUE || !front) return
        if (lastTouch == Long.MIN_VALUE || at - lastTouch > 30_000) return
        // Negative gaps count as zero. For example, 600 + 1,700 = 2,300 credits 2 s and keeps 300.
        carry += (at - previous).coerceIn(0, 5_000)
        val seconds = (carry / 1_000).toInt()
        if (seconds > 0) { carry -= seconds * 1_000L; store.addMathSeconds(kid, seconds) }
    }
}
