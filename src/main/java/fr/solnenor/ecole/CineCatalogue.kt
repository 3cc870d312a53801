package fr.solnenor.ecole

/** Catalogue ciné : sa version, ses chaînes et ses vidéos. */
class CineCatalogue(val version: Long, val channels: List<CineChannel>, val videos: List<CineVideo>) {
    /**
     * First channel with that id, or null if there is none.
     */
    fun channel(id: String) = channels.firstOrNull { it.id == id }
}
