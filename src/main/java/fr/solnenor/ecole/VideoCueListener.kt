/*
 * Player listener bound to one video id. It acts only in onReady, which hands it the YouTubePlayer
 * to cue that video on at position 0.
 */
package fr.solnenor.ecole

import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.YouTubePlayer
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.listeners.AbstractYouTubePlayerListener

class VideoCueListener(private val videoId: String) : AbstractYouTubePlayerListener() {
    override fun onReady(youTubePlayer: YouTubePlayer) {
        youTubePlayer.cueVideo(videoId, 0f)   // charge l'aperçu, ne démarre pas
    }
}
