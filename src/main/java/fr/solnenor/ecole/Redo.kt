package fr.solnenor.ecole

import android.content.Context
import kotlin.random.Random

/**
 * « Refais tes erreurs » : les erreurs récentes de l'enfant sont reproposées —
 * la même activité si elle existe encore, sinon une question voisine via
 * LessonForms.review.
 * Fenêtre de 14 jours, 5 à la fois max, et une question corrigée n'est plus reproposée.
 */
object Redo {
    const val DAYS = 14
    const val MAX = 5

    /**
     * lesson|prompt identifies one question, both for removing duplicates and for the corrected
     * set.
     */
    private fun keyOf(e: ErrorRec) = e.lesson + "|" + e.prompt

    /** Erreurs ouvertes à refaire : [erreur → question] */
    fun todo(ctx: Context, store: Store, kid: Kid): List<Pair<ErrorRec, Act>> {
        val content = Content.get(ctx)
        val done = store.redoDone(kid)
        // 14 days = 1,209,600,000 ms before now.
        val since = store.now() - DAYS * 86_400_000L
        val out = mutableListOf<Pair<ErrorRec, Act>>()
        // une seule fois par question, erreurs les plus récentes d'abord
        val seen = HashSet<String>()
        // Newest first; seen.add keeps only the newest error per question.
        val recent = store.errors(kid).asReversed()
            .filter { seen.add(keyOf(it)) }
        for (e in recent) {
            if (out.size >= MAX) break
            if (e.time < since || keyOf(e) in done) continue
            val les = content.lesson(e.lesson) ?: continue
            val acts = les.activities.filter { !kid.young || !it.older }
            // The same scored activity if it still exists; otherwise a review question seeded by
            // the error time, so the same error gets the same substitute on every call.
            val act = LessonForms.tag(les, acts).firstOrNull { it.prompt == e.prompt && it.scored }
                ?: LessonForms.review(kid, store, les, LessonForms.rules(content, les), 1,
                    Random(e.time)).firstOrNull()
                ?: continue
            out += e to act
        }
        return out
    }

    fun fixed(store: Store, kid: Kid, e: ErrorRec) {
        // Marks the question, not this error, so every error on it is skipped afterwards.
        store.addRedoDone(kid, keyOf(e))
    }
}
