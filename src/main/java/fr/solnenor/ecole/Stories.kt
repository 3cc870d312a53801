package fr.solnenor.ecole

import android.content.Context
import android.graphics.BitmapFactory
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONObject

object Stories {
    /**
     * Volatile so the unlocked read in all() sees a list published by another thread.
     */
    private @Volatile var cached: List<Story>? = null

    // Illustrations des histoires, décodées depuis le cache. `small = true` échantillonne au quart
    // (inSampleSize = 4) ; seules ces versions réduites sont gardées en mémoire.
    private val images = ConcurrentHashMap<String, ImageBitmap>()
    fun image(ctx: Context, id: String, part: String, small: Boolean = false): ImageBitmap? {
        // Including `small` in the key keeps full and reduced decodes apart; full-size requests
        // decode every time.
        val key = "$id/$part/$small"; images[key]?.let { return it }
        val f = StoryCache.file(ctx, StoryCache.imageName(id, part), true) ?: return null
        // Any decode exception, like a null result, makes this return null.
        val bmp = runCatching {
            val opts = BitmapFactory.Options().apply { if (small) inSampleSize = 4 }
            BitmapFactory.decodeFile(f.path, opts)
        }.getOrNull()?.asImageBitmap() ?: return null
        if (small) images[key] = bmp
        return bmp
    }

    /** Oublie les images décodées d'une histoire. */
    fun forget(id: String) { images.keys.removeAll { it.startsWith("$id/") } }

    fun all(ctx: Context): List<Story> {
        cached?.let { return it }
        synchronized(this) {
            // Rechecked under the lock so concurrent first calls parse only once.
            cached?.let { return it }
            // If opening or parsing throws, nothing is cached and the next call retries.
            return ctx.assets.open("stories.json").bufferedReader().use { parse(it.readText()) }.also { cached = it }
        }
    }

    /**
     * A missing required field throws, failing the whole list rather than skipping one story.
     */
    fun parse(text: String): List<Story> {
        val arr = JSONObject(text).getJSONArray("stories")
        return arr.objects().map { o ->
            val paragraphs = o.getJSONArray("paragraphs").strings()
            // Without "starts" this is empty, which drops audio unless there are no paragraphs.
            val starts = o.optJSONArray("starts")?.let { a -> (0 until a.length()).map { a.getInt(it) } }.orEmpty()
            Story(
                id = o.getString("id"),
                kind = o.getString("kind"),
                title = o.getString("title"),
                emoji = o.optString("emoji", "📖"),
                minutes = o.optInt("minutes", 5),
                paragraphs = paragraphs,
                questions = o.optJSONArray("questions")?.objects()?.map { q ->
                    StoryQ(q.getString("prompt"), q.getJSONArray("choices").strings(),
                           q.getInt("answer"), q.optString("type", ""), q.optString("proof", ""))
                } ?: emptyList(),
                level = o.optString("level", ""),
                // L'audio n'est retenu que si chaque paragraphe a son repère de départ.
                audio = o.optString("audio", "").takeIf { it.isNotEmpty() && starts.size == paragraphs.size },
                starts = starts,
                cover = o.optBoolean("cover", false),
                pics = o.optJSONArray("pics")?.let { a -> (0 until a.length()).map { a.getInt(it) } }.orEmpty(),
            )
        }
    }

}
