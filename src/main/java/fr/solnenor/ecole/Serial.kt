package fr.solnenor.ecole

import android.content.Context

/**
 * Le feuilleton épisodique : les histoires kind=="serie" de chaque enfant, livrées une par une, en
 * ordre (id trié), au rythme des missions. La première fois, nous NOTONS où en est l'enfant sans
 * rien dire ; quand un nouvel épisode devient accessible, un message le lui signale.
 */
object Serial {
    /** Le titre du feuilleton, selon l'âge de l'enfant. */
    fun title(kid: Kid): String = if (kid.young) "Zoé et le pinceau magique" else "Le mystère du Ballon d'or"

    /** Tous les épisodes de l'enfant, dans l'ordre de déverrouillage. */
    fun episodes(ctx: Context, kid: Kid): List<Story> =
        Stories.all(ctx)
            .filter { it.kind == "serie" && it.id.startsWith("serie-${kid.id}-") }
            .sortedBy { it.id }

    /** L'épisode accessible : un de plus que de missions terminées (borné au dernier paru). */
    fun open(store: Store, ctx: Context, kid: Kid): Int =
        (store.missionsDone(kid) + 1).coerceAtMost(episodes(ctx, kid).size)

    /** Annonce éventuelle du nouvel épisode, à dire et à lire. */
    fun check(store: Store, kid: Kid, ctx: Context): List<String> {
        // Episodes are matched by id prefix and sorted by id as strings, so "serie-x-10" sorts
        // before "serie-x-2" unless the numbers are zero-padded.
        val eps = episodes(ctx, kid)
        if (eps.isEmpty()) return emptyList()
        val open = open(store, ctx, kid)
        val seen = store.serialSeen(kid)
        // A stored 0 means nothing has been recorded yet. The current position is saved silently,
        // so progress made before this check is never announced.
        if (seen == 0) { store.setSerialSeen(kid, open); return emptyList() }   // on note, on ne dit rien
        if (open <= seen) return emptyList()
        store.setSerialSeen(kid, open)
        // open is capped at eps.size, so open - 1 is always a valid index. For example, 3 missions
        // done with 5 episodes gives open 4 and eps[3].
        val ep = eps[open - 1]
        return listOf("\uD83D\uDCFA Nouvel épisode du feuilleton : « ${ep.title} »")
    }
}
