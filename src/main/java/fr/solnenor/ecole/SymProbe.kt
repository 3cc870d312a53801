package fr.solnenor.ecole

/** Sonde debug : expose le dernier juge de tracé. */
object SymProbe {
    /**
     * Volatile so a judge written on one thread is seen by readers on other threads.
     */
    @Volatile var last: SymJudge? = null
}
