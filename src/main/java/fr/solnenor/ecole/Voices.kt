package fr.solnenor.ecole

import android.content.Context
import android.speech.tts.TextToSpeech
import android.speech.tts.Voice
import java.util.Locale

/**
 * Une seule voix pour toute l'app, et la meilleure du moteur.
 * [pick] met la meilleure voix du moteur pour la langue voulue, et
 * [open] préfère le moteur de Google quand il est installé.
 */
object Voices {
    private const val GOOGLE = "com.google.android.tts"

    /** Ouvre un TextToSpeech (Google d'abord, repli sur le défaut),
     *  appelle [onReady] avec un service prêt, ou null en cas d'échec. */
    fun open(ctx: Context, onReady: (TextToSpeech?) -> Unit): TextToSpeech {
        // getPackageInfo throws when the Google engine is not installed, so any failure here falls
        // back to the default engine.
        val hasGoogle = try {
            ctx.packageManager.getPackageInfo(GOOGLE, 0); true
        } catch (e: Throwable) { false }
        // The listener reads service only when it fires, so service must be a var that receives
        // the constructor's result.
        var service: TextToSpeech? = null
        val init = TextToSpeech.OnInitListener { status ->
            onReady(if (status == TextToSpeech.SUCCESS) service else null)
        }
        service = if (hasGoogle) TextToSpeech(ctx, init, GOOGLE)
        else TextToSpeech(ctx, init)
        return service
    }

    /** Règle la langue de [t] sur [locale], puis choisit parmi les voix du
     *  moteur pour cette langue et ce pays celle de meilleure qualité.
     *  Réseau exigé et modèles non installés exclus. */
    fun pick(t: TextToSpeech, locale: Locale) {
        // The language is set before the voice is picked. A failure in either step leaves the
        // engine's current setting in place.
        try { t.language = locale } catch (e: Throwable) {}
        try {
            // voices may be null. If no voice passes the filter, maxByOrNull gives null and the
            // current voice is kept.
            t.voices?.filter {
                it.locale.language == locale.language &&
                    it.locale.country.equals(locale.country, true) &&
                    !it.isNetworkConnectionRequired &&
                    it.features?.contains("notInstalled") != true
            }?.maxByOrNull { it.quality }?.let { t.voice = it }
        } catch (e: Throwable) {}
    }
}
