package fr.solnenor.ecole

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import org.json.JSONArray
import kotlin.random.Random

/**
 * Le catalogue de l'album à images : des stickers en webp.
 *
 * Tout vient de `stickers/index.json`. Un index illisible donne un album vide.
 */
object Album {

    /**
     * Volatile so a list loaded on one thread is seen by the others; two threads may still both
     * read the index.
     */
    @Volatile
    private var cached: List<StickerPage>? = null

    /**
     * The result is cached even when empty, so an unreadable index is never read again for the
     * life of this object.
     */
    fun pages(ctx: Context): List<StickerPage> = cached ?: runCatching {
        val text = ctx.assets.open("stickers/index.json").bufferedReader().use { it.readText() }
        val arr = JSONArray(text)
        (0 until arr.length()).map { i ->
            val o = arr.getJSONObject(i)
            StickerPage(
                o.getString("id"),
                o.getString("title"),
                o.optString("emoji", "⭐"),
                o.getInt("count"),
            )
        }
    }.getOrDefault(emptyList()).also { cached = it }

    /** Tous les stickers, ids stables : "dino-1" … (les deux derniers de chaque page sont brillants). */
    fun all(ctx: Context): List<Sticker> = pages(ctx).flatMap { p ->
        (1..p.count).map { n -> Sticker("${p.id}-$n", p.id, n > p.count - 2) }
    }

    /** L'image d'un sticker, ou null si l'asset manque. */
    fun image(ctx: Context, id: String): Bitmap? = runCatching {
        ctx.assets.open("stickers/$id.webp").use { BitmapFactory.decodeStream(it) }
    }.getOrNull()

    /**
     * Un tirage, façon gacha : les brillants sont trois fois plus rares.
     * Vide quand l'album est complet.
     */
    fun draw(ctx: Context, owned: Set<String>, n: Int = 3, rnd: Random = Random.Default): List<String> {
        val pool = all(ctx).filter { it.id !in owned }.toMutableList()
        val picked = mutableListOf<String>()
        // minOf keeps the pool non-empty, so total stays above zero as nextInt requires; each pick
        // is removed, so one draw never repeats an id.
        repeat(minOf(n, pool.size)) {
            // Normal stickers weigh 3 and shiny ones 1: a page with count 5 gives 3×3 + 2×1 = 11.
            val total = pool.sumOf { if (it.shiny) 1 else 3 }
            var r = rnd.nextInt(total)
            for (s in pool) {
                r -= if (s.shiny) 1 else 3
                if (r < 0) {
                    picked.add(s.id)
                    pool.remove(s)
                    return@repeat
                }
            }
            throw NoSuchElementException("Collection contains no element matching the predicate.")
        }
        return picked
    }
}
