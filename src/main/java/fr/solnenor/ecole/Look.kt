package fr.solnenor.ecole

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color

/** Tenue de chaque enfant : thème de couleurs et emoji de confettis. */
object Look {
    private var ctx: Context? = null

    /** id de l'enfant -> thème porté. */
    val themes = mutableStateMapOf<String, ShopItem>()

    /** id de l'enfant -> emoji de confettis porté. */
    val confetti = mutableStateMapOf<String, String>()

    /** id de l'enfant au premier plan. */
    var active by mutableStateOf<String?>(null)

    fun sync(store: Store) {
        // Keeps the first context found, so later syncs still work when store.context is null.
        // Returns unchanged if there is none.
        val c = ctx ?: store.context ?: return
        ctx = c
        for (kid in KIDS) {
            // Slots with nothing equipped are removed, so an old outfit does not linger.
            Shop.equipped(store, c, kid, Slot.THEME)?.let { item ->
                themes[kid.id] = item
            } ?: themes.remove(kid.id)
            Shop.equipped(store, c, kid, Slot.CONFETTI)?.emoji?.let { emoji ->
                confetti[kid.id] = emoji
            } ?: confetti.remove(kid.id)
        }
    }

    /**
     * Null when there is no kid or no theme. Each stored int becomes a Compose Color.
     */
    fun themeColors(kid: Kid?): List<Color>? =
        kid?.let { themes[it.id] }?.colors?.map { Color(it) }

    /** Le thème porté est un thème sombre (tenue de nuit). */
    fun night(kid: Kid?): Boolean {
        kid ?: return false
        return themes[kid.id]?.night == true
    }

    /** Emoji de confettis porté par l'enfant au premier plan. */
    fun confettiEmoji(): String? = active?.let { confetti[it] }
}
