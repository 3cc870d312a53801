package fr.solnenor.ecole

import android.net.Uri
import android.webkit.CookieManager
import java.util.Locale

/**
 * Outils pour les URLs YouTube : filtrage des hôtes et schémas autorisés,
 * extraction de l'identifiant vidéo, URL d'embed et cookie de mode restreint.
 */
object CineYt {
    /** Accueil mobile YouTube. */
    const val HOME = "https://m.youtube.com/"

    private val HOSTS = setOf("youtube.com", "youtu.be", "youtube-nocookie.com")

    /** En-tête Referer envoyé avec l'URL d'embed. */
    val EMBED_HEADERS = mapOf("Referer" to "https://cine-kids.example/")

    fun allowedHost(host: String?): Boolean {
        // Lowercased with any trailing dot removed, so "YouTube.com." matches; a null host is
        // refused.
        val h = host?.lowercase()?.trimEnd('.') ?: return false
        // Matches the host exactly or as a dot-prefixed subdomain, so m.youtube.com passes but
        // notyoutube.com does not.
        return HOSTS.any { h == it || h.endsWith(".$it") }
    }

    fun allowed(url: String?): Boolean {
        if (url.isNullOrBlank()) return false
        // The blank page is allowed even though it has no scheme or host.
        if (url == "about:blank") return true
        val u = runCatching { Uri.parse(url) }.getOrNull() ?: return false
        val scheme = u.scheme?.lowercase()
        if (scheme != "https" && scheme != "http") return false
        return allowedHost(u.host)
    }

    /** Identifiant vidéo d'une navigation autorisée, sinon null. */
    fun videoId(url: String?): String? {
        // about:blank passes allowed() but has no host, so it is excluded here; this lets u.host!!
        // rely on allowed() having accepted a host.
        if (!allowed(url) || url == "about:blank") return null
        val u = Uri.parse(url)
        val host = u.host!!.lowercase()
        val segs = u.pathSegments
        val id = when {
            host == "youtu.be" || host.endsWith(".youtu.be") -> segs.firstOrNull()
            segs.firstOrNull() == "watch" -> u.getQueryParameter("v")
            // For /shorts/ID, /live/ID and /v/ID the id is the second segment.
            segs.size >= 2 && segs[0] in setOf("shorts", "live", "v") -> segs[1]
            else -> null
        }
        // Only 6 to 20 letters, digits, "_" or "-" are kept; anything else returns null.
        return id?.takeIf { it.matches(Regex("[A-Za-z0-9_-]{6,20}")) }
    }

    /** URL d'embed pour un identifiant vidéo. */
    fun embedUrl(id: String): String =
        "https://www.youtube.com/embed/$id?rel=0&autoplay=1&playsinline=1&modestbranding=1&iv_load_policy=3"

    /** Vrai si l'URL autorisée pointe vers un chemin `/embed/...`. */
    fun isEmbed(url: String?): Boolean {
        if (!allowed(url) || url == "about:blank") return false
        val segs = Uri.parse(url).pathSegments
        return segs.firstOrNull() == "embed"
    }

    /**
     * Pose le cookie `PREF` de mode restreint sur les domaines YouTube ;
     * les erreurs sont ignorées.
     */
    fun restrict() {
        runCatching {
            val cm = CookieManager.getInstance()
            cm.setAcceptCookie(true)
            listOf("https://m.youtube.com", "https://www.youtube.com", "https://youtube.com")
                .forEach { cm.setCookie(it, "PREF=f2=8000000; domain=.youtube.com; path=/") }
            cm.flush()
        }
    }
}
