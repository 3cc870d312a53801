/*
 * Shows YouTube search inside an embedded WebView, or an offline message with retry and back
 * buttons. The offline message appears when the device is reported offline or when the main page
 * fails to load. The failed flag is the switch between the two. Setting it, from a button or from
 * the WebView's error callback, removes the WebView, whose onRelease stops and destroys it and
 * clears the shared web reference. Clearing it builds a fresh WebView that starts again at
 * CineYt.HOME. Navigation passes through two filters in the WebViewClient: watch links become
 * embed-player loads, and any URL that CineYt.allowed rejects is cancelled or sent back home.
 */
package fr.solnenor.ecole

import android.annotation.SuppressLint
import android.graphics.Bitmap
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.getValue
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView

// Libellés de l'onglet YouTube (nommés à part : le compilateur Compose crée déjà ComposableSingletons$CineYoutubeKt).
object CineYoutubeLabels {

    /**
     * Same text and style as the search button written inline in CineYoutubeTab.
     */
    internal val searchLabel: (RowScope, Composer, Int) -> Unit = composableLambdaInstance(
        key = 1095262377,
        tracked = false,
        block = @Composable { _: RowScope ->
            Text(
                text = "🔎 Recherche",
                fontSize = 16.sp,
                fontWeight = FontWeight.ExtraBold,
            )
        },
    ) as (RowScope, Composer, Int) -> Unit

    /**
     * Same text and style as the retry button shown in the offline state.
     */
    internal val retryLabel: (RowScope, Composer, Int) -> Unit = composableLambdaInstance(
        key = -1529078917,
        tracked = false,
        block = @Composable { _: RowScope ->
            Text(
                text = "Réessayer",
                fontSize = 17.sp,
                fontWeight = FontWeight.ExtraBold,
            )
        },
    ) as (RowScope, Composer, Int) -> Unit
}

/**
 * Onglet « Chercher sur YouTube » : YouTube mobile en mode restreint dans une WebView. Seuls les
 * hôtes YouTube passent (CineYt.allowed) ; une vidéo choisie s'ouvre dans son lecteur intégré.
 */
@SuppressLint("SetJavaScriptEnabled")
@Composable
internal fun CineYoutubeTab(onBack: () -> Unit) {
    val ctx = LocalContext.current
    // The connectivity check runs only on first composition, because remember keeps the value.
    // After that, only the buttons and the error callback change it. Being state, any change
    // recomposes the tab and swaps the WebView for the offline message or back.
    var failed by remember { mutableStateOf(!VideoCache.online(ctx)) }
    // Holds the live WebView so the search button can reload it. It is set in the factory and
    // cleared in onRelease, so it is null whenever the offline branch is showing.
    var web by remember { mutableStateOf<WebView?>(null) }
    Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        // While offline, web is null, so a click only re-checks connectivity. If the device is now
        // online, failed becomes false and the new WebView loads HOME from its factory.
        OutlinedButton(
            onClick = { failed = !VideoCache.online(ctx); web?.loadUrl(CineYt.HOME) },
            modifier = Modifier.testTag("cine-yt-home"),
        ) { Text("🔎 Recherche", fontSize = 16.sp, fontWeight = FontWeight.ExtraBold) }
        // Leaving the else branch takes AndroidView out of composition, which triggers onRelease.
        // Coming back creates a brand new WebView rather than reusing the old one.
        if (failed) {
            Text("📡 YouTube ne répond pas. Vérifie le Wi-Fi puis réessaie.", color = Pal.bad,
                fontSize = 18.sp, fontWeight = FontWeight.ExtraBold, modifier = Modifier.testTag("cine-yt-offline"))
            // Only re-reads connectivity; the WebView is rebuilt by the branch switch when the
            // result is online.
            OutlinedButton(onClick = { failed = !VideoCache.online(ctx) }) {
                Text("Réessayer", fontSize = 17.sp, fontWeight = FontWeight.ExtraBold)
            }
            OutlinedButton(onClick = onBack) { Text("Retour au catalogue", fontSize = 17.sp) }
        } else {
            // CineYt.restrict() runs before each new WebView is built, so every rebuild after an
            // offline spell repeats it.
            AndroidView(
                factory = { c ->
                    CineYt.restrict()
                    WebView(c).apply {
                        settings.javaScriptEnabled = true
                        // Lets the embed player start playback without a tap inside the page.
                        settings.mediaPlaybackRequiresUserGesture = false
                        webViewClient = object : WebViewClient() {
                            // Returning true cancels the navigation; returning false lets the
                            // WebView load it.
                            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                                val url = request.url.toString()
                                // Une vidéo s'ouvre dans le lecteur intégré (sans suggestions).
                                val id = if (CineYt.isEmbed(url)) null else CineYt.videoId(url)
                                // Watch links are replaced by an embed-player load with
                                // CineYt.EMBED_HEADERS. Embed URLs are excluded just above, so
                                // this redirected load is not converted a second time.
                                if (id != null) { view.loadUrl(CineYt.embedUrl(id), CineYt.EMBED_HEADERS); return true }
                                // Any URL that CineYt.allowed rejects is cancelled and the page
                                // stays where it is.
                                return !CineYt.allowed(url)
                            }
                            // A second guard for loads that shouldOverrideUrlLoading does not see,
                            // such as those started with loadUrl. Such a page is stopped and
                            // replaced by HOME.
                            override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
                                if (!CineYt.allowed(url)) { view.stopLoading(); view.loadUrl(CineYt.HOME) }
                            }
                            // Only a failing main-frame load switches to the offline message.
                            // Errors on images, scripts and other sub-resources are ignored.
                            override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
                                if (request.isForMainFrame) failed = true
                            }
                        }
                        // First page of each new WebView.
                        loadUrl(CineYt.HOME)
                    }.also { web = it }
                },
                modifier = Modifier.fillMaxWidth().weight(1f).clip(RoundedCornerShape(18.dp)).testTag("cine-yt"),
                onRelease = { it.stopLoading(); it.destroy(); web = null },
            )
        }
    }
}
