package fr.solnenor.ecole

import android.content.Context

// Enregistre les étoiles d'un quiz d'histoire, les ajoute au total de l'enfant
// et marque la mission « story ». ≥ 2 étoiles → on célèbre.
fun rewardStoryQuiz(store: Store, kid: Kid, story: Story, stars: Int, ctx: Context) {
    // Same "story-" key the list card reads to show earned stars.
    store.setStars(kid, "story-${story.id}", stars)
    store.earn(kid, stars)
    Mission.mark(ctx, store, kid, "story")
    if (stars >= 2) Fx.party(true)
}
