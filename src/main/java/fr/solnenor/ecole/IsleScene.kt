package fr.solnenor.ecole

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.toArgb
import kotlin.math.roundToInt

/**
 * Préparé une fois pour l'îlot visité :
 *   • objets repérés par type : bateaux / gardiens / bacs / barques / vitrines ;
 *   • décor posé en coordonnées de grille fixes ;
 *   • images des objets mises en cache ;
 *   • avatar et cadre du hub rendus d'avance ;
 *   • libellés des îles placés sur leur panneau.
 */
internal class IsleScene(
    ctx: android.content.Context,
    val map: IsleMap,
    val kid: Kid,
    outfit: ImageBitmap?,
    hub: ImageBitmap?,
    val tile: Int,
    /** Tissu réellement porté. */
    outfitId: String = Shop.baseOutfit(kid),
    /** Coiffe équipée (corner), rangée sous « coin ». */
    cornerId: String? = null,
    /** Compagnon équipé, réduit à 48 px. */
    petId: String? = null,
) {
    /**
     * Forced to 48×48 whatever the source aspect ratio, with filtering.
     */
    val pet: ImageBitmap? = petId?.let { Shop.itemImage(ctx, it) }
        ?.let { Bitmap.createScaledBitmap(it, 48, 48, true).asImageBitmap() }
    val avatarRadius = tile * 0.6f
    /** Marge blanche donnée au cadre du hub, sur chaque bord. */
    val hubPad = 6
    /**
     * hubPad must stay declared above this line, because initializers run in order and renderHub
     * would otherwise read a hubPad of 0.
     */
    val hubFramed: ImageBitmap? = hub?.let { renderHub(it.asAndroidBitmap()) }

    val boats: List<IsleObject> = map.objects.filter { it.type.startsWith("bateau") }

    /** Gardiens fixes et gardiens des îles en plus. */
    val keepers: List<IsleObject> = map.objects.filter { o ->
        o.type == "gardien" || o.type == "cantonnier" || o.type == "jardiniere" || o.type == "conservatrice" ||
            IslesPlus.SPECS.any { it.keeperType == o.type }
    }

    val bins: List<IsleObject> = map.objects.filter { it.type == "bac_vert" || it.type == "bac_gris" }

    val barques: List<IsleObject> = map.objects.filter { it.type.startsWith("barque") }

    val dests: List<IsleObject> = map.objects.filter { it.type == "vitrine" || it.type == "frise" }

    /** Objets servant de destination à une quête des îles en plus. */
    val plusDests: List<IsleObject> = map.objects.filter { o ->
        IslesPlus.SPECS.any { spec ->
            (IslesPlus.quests(spec.id, false) + IslesPlus.quests(spec.id, true)).any { it.dests.containsKey(o.id) }
        }
    }

    /**
     * Must be declared before decos and the init block, which fill it during construction.
     * getOrPut asks IsleArt again for a name whose art came back null.
     */
    val images = HashMap<String, ImageBitmap?>()
    private fun initImg(ctx: android.content.Context, name: String): ImageBitmap? =
        images.getOrPut(name) { IsleArt.get(ctx, name) }

    class Deco(val x: Int, val y: Int, val image: ImageBitmap, val id: String)

    val decos: List<Deco> = buildList {
        for (y in 0 until map.h) for (x in 0 until map.w) {
            // Cells whose decor code has no DECOR name, or whose art is missing, get no Deco. The
            // id is unique per cell.
            val name = IsleMap.DECOR[map.decorAt(x, y)] ?: continue
            val img = initImg(ctx, name) ?: continue
            add(Deco(x, y, img, "deco-$x-$y"))
        }
    }

    init {
        // The "coin" type is skipped because its image comes from the equipped corner item, not
        // from IsleArt.
        for (o in map.objects) if (o.type != "coin") initImg(ctx, o.type)
        // Always written, so with no corner equipped the "coin" entry holds null.
        images["coin"] = cornerId?.let { Shop.itemImage(ctx, it) }
            ?.let { Bitmap.createScaledBitmap(it, 64, 64, true).asImageBitmap() }
    }

    class Name(val isle: Isle, val text: String, val closedText: String, val signX: Int, val signY: Int)

    val crate: ImageBitmap? = initImg(ctx, "caisse")

    /** Poses du kid pour le tissu porté. */
    val char: KidPose.Set? = KidPose.set(ctx, outfitId)

    val names: List<Name> = map.isles.map { isle ->
        val sign = map.obj("panneau-${isle.id}")
        Name(isle, isle.name, "🔒 ${isle.name}", sign.x, sign.y)
    }

    val avatar: ImageBitmap? = outfit?.let { renderAvatar(it.asAndroidBitmap()) }

    /** Tissu dans un rond teinté de la couleur du kid, cerclé de blanc puis de sa couleur. */
    fun renderAvatar(o: Bitmap, who: Kid = kid): ImageBitmap {
        val pad = 5
        // Room for the outer ring. With tile 64, the radius is 38.4, (38.4 + 5) × 2 = 86.8,
        // rounded up to 87, plus 2 gives 89 px. The stroke reaches radius + 4.5, inside that.
        val size = kotlin.math.ceil(((avatarRadius + pad) * 2f).toDouble()).toInt() + 2
        val out = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(out)
        val cx = size / 2f
        val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
        paint.color = 0xFFFFFFFF.toInt()
        canvas.drawCircle(cx, cx, avatarRadius + 4f, paint)
        canvas.save()
        canvas.clipPath(Path().apply { addCircle(cx, cx, avatarRadius, Path.Direction.CW) })
        paint.color = kidColor(who).copy(alpha = 0.35f).toArgb()
        canvas.drawCircle(cx, cx, avatarRadius, paint)
        // Fitted to the circle's width and anchored at the top. Taller images run past the bottom
        // and are cut off by the clip.
        val scale = (avatarRadius * 2f) / o.width
        val dw = avatarRadius * 2f; val dh = o.height * scale
        paint.color = 0xFF000000.toInt()
        canvas.drawBitmap(o, null,
            android.graphics.RectF(cx - avatarRadius, cx - avatarRadius,
                cx - avatarRadius + dw, cx - avatarRadius + dh), paint)
        // Restore before the outline so the ring, drawn outside avatarRadius, is not clipped away.
        canvas.restore()
        paint.style = Paint.Style.STROKE; paint.strokeWidth = 5f
        paint.color = kidColor(who).toArgb()
        canvas.drawCircle(cx, cx, avatarRadius + 2f, paint)
        return out.asImageBitmap()
    }

    /** Cadre du hub, avec une marge blanche autour et un liseré de la couleur du kid. */
    private fun renderHub(h: Bitmap): ImageBitmap {
        val w = tile * 5
        // Keeps the aspect ratio. With tile 64, w is 320, and a 400×300 hub gives ih 240, so the
        // bitmap is 332×252.
        val ih = ((w * h.height) / h.width.toFloat()).roundToInt()
        val pad = hubPad * 2
        val out = Bitmap.createBitmap(w + pad, ih + pad, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(out)
        val r = tile * 0.35f
        val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
        paint.color = 0xFFFFFFFF.toInt()
        canvas.drawRoundRect(0f, 0f, w + pad.toFloat(), ih + pad.toFloat(), r, r, paint)
        canvas.save()
        canvas.clipPath(Path().apply {
            // Same corner radius as the white frame, so the image corners follow it.
            addRoundRect(hubPad.toFloat(), hubPad.toFloat(), (w + hubPad).toFloat(), (ih + hubPad).toFloat(), r, r, Path.Direction.CW)
        })
        canvas.drawBitmap(h, null, android.graphics.RectF(hubPad.toFloat(), hubPad.toFloat(), (w + hubPad).toFloat(), (ih + hubPad).toFloat()), paint)
        canvas.restore()
        paint.style = Paint.Style.STROKE; paint.strokeWidth = 5f
        paint.color = kidColor(kid).toArgb()
        // Inset by half the 5 px stroke so the whole line stays inside the bitmap, over the white
        // margin.
        canvas.drawRoundRect(2.5f, 2.5f, w - 2.5f + pad, ih - 2.5f + pad, r, r, paint)
        return out.asImageBitmap()
    }

}
