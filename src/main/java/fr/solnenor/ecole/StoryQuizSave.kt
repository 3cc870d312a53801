package fr.solnenor.ecole

import android.content.Context

/**
 * 📖 Histoires : enregistre le résultat du quiz — étoiles, gain, mission, fête.
 */
internal suspend fun storyQuizSave(store: Store, kid: Kid, story: Story, stars: Int, ctx: Context) {
    // The key must match the list card's "story-<id>" lookup.
    store.setStars(kid, "story-${story.id}", stars)
    store.earn(kid, stars)
    Mission.mark(ctx, store, kid, "story")
    if (stars >= 2) Fx.party(true)
}
