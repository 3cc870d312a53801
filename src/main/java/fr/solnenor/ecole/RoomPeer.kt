package fr.solnenor.ecole

/** One peer of the room: its kid, its current look and the smoother for its moves. */
class RoomPeer(val kid: Kid) {
    /**
     * Null until a look is known; volatile for cross-thread reads.
     */
    @Volatile var look: PeerLook? = null
    val smoother = PeerSmoother()
}
