/*
 * Renders the islands game screen: a Canvas redraws the map from an IsleGame, while Compose
 * overlays show the quest HUD, the keeper, manifest and counting panels, and a reward card. A
 * frame loop advances the game only while something moves, and a held finger steers the child
 * through retarget. In duo mode, a room loop and a sampling coroutine keep the partner's position,
 * status and bubble up to date. Every frame, drawing publishes the camera, the tile size and the
 * drawn labels and sprites into IsleView. Text layouts are cached per string, so a label is
 * measured once per style.
 */
package fr.solnenor.ecole

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.scale
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** Voile posé sur les îles encore fermées (fond de carte). */
internal val VEIL = Color(0xB3DDE3EA)

/** La caméra de la vue des îles : centrée sur l'enfant (et sur le lieu de la quête), jamais au-delà du bord. */
internal fun cam(game: IsleGame, map: IsleMap, tile: Int, viewSize: MutableState<IntSize>): IntOffset =
    IsleView.camera(game.x, game.focusY(), map.w, map.h, tile, viewSize.value.width, viewSize.value.height)

/** Doigt tenu sur le sol : l'enfant marche vers la case sous le doigt, recalculée quand elle change. */
internal fun retarget(hold: HoldState, tile: Int, game: IsleGame, map: IsleMap, viewSize: MutableState<IntSize>) {
    // With no finger down there is nothing to steer, so the walk target stays as it is.
    val at = hold.at ?: return
    // The camera is recomputed from the current game position, so a screen point maps to the map
    // under it now, even while the view scrolls.
    val c = cam(game, map, tile, viewSize)
    // Screen pixel plus camera offset gives a map pixel, and dividing by tile gives a fractional
    // tile column; for example, at.x 100, c.x 380 and tile 48 give 480 / 48 = 10.0.
    val tx = (at.x + c.x) / tile
    val ty = (at.y + c.y) / tile
    // toInt truncates, so any point inside a tile falls into the same cell.
    val cell = tx.toInt() to ty.toInt()
    // While the finger stays inside the same cell, goTo is not called again; only crossing into a
    // new cell re-targets the walk.
    if (cell == hold.lastTile) return
    hold.lastTile = cell
    // goTo receives the fractional position under the finger, not the truncated cell.
    game.goTo(tx, ty)
}

/** La mise en page d'une étiquette, gardée en cache : noms d'îles en grand, les autres en petit. */
internal fun text(
    big: HashMap<String, TextLayoutResult>,
    small: HashMap<String, TextLayoutResult>,
    measurer: TextMeasurer,
    nameStyle: TextStyle,
    labelStyle: TextStyle,
    label: String,
    isBig: Boolean,
): TextLayoutResult =
    (if (isBig) big else small).getOrPut(label) { measurer.measure(label, if (isBig) nameStyle else labelStyle) }

/** Les îles : la carte vue de haut, l'enfant et son compagnon, les gardiens et leurs quêtes. */
@Composable
fun IslesScreen(kid: Kid, duo: String?, go: (Dest) -> Unit, back: () -> Unit) {
    // The store, context and density come from composition locals and are read again on each
    // recomposition.
    val store = LocalStore.current
    val ctx = LocalContext.current
    val density = LocalDensity.current
    // Remembered with no key, so the map is loaded once for the life of this screen.
    val map = remember { IsleMap.load(ctx) }
    // Keyed on kid, so a different child gets a fresh IsleGame over the same map and store.
    val game = remember(kid) { IsleGame(map, store, kid) }
    // 48.dp is converted to pixels and handed to IsleView.tileFor; a density change recomputes the
    // tile size.
    val tile = remember(density) { IsleView.tileFor(with(density) { 48.dp.toPx() }) }
    // Rebuilt only when kid or tile changes, so the equipped outfit, corner and pet are read once
    // per key; with no outfit equipped, the kid's base outfit id is used.
    val scene = remember(kid, tile) {
        val outfitId = Shop.equipped(store, ctx, kid, Slot.OUTFIT)?.id ?: Shop.baseOutfit(kid)
        IsleScene(ctx, map, kid, Shop.outfitImage(ctx, outfitId)?.asImageBitmap(),
            World.image(ctx, kid, World.stage(store, kid), small = true)?.asImageBitmap(), tile, outfitId,
            Shop.equipped(store, ctx, kid, Slot.CORNER)?.id, Shop.equipped(store, ctx, kid, Slot.PET)?.id)
    }
    // Written by the Canvas's onSizeChanged; until the first layout it is IntSize.Zero, and cam
    // works with a zero view.
    val viewSize = remember { mutableStateOf(IntSize.Zero) }
    // Isle ids the child passes through in duo mode, each added once; keyed on duo, so a new room
    // starts with an empty list.
    val myVi = remember(duo) { mutableStateListOf<String>() }
    // Shared between the pointer loop and retarget; it carries the finger position and the last
    // cell targeted.
    val hold = remember { HoldState() }
    val (read, stopReading) = rememberReader()
    // Bumped after the ground image is prepared; the Canvas reads it, so the new ground gets
    // drawn.
    var ground by remember { mutableIntStateOf(0) }
    // Non-null while the trophy card is shown; it holds the buddy line captured at validation
    // time.
    var reward by remember { mutableStateOf<String?>(null) }
    // Each spoken string goes to IsleSpoken.note and is then read aloud.
    fun listen(s: String) { IsleSpoken.note(s); read(s) }

    // Le fond de carte, refait quand une île s'ouvre.
    LaunchedEffect(game.openKey.intValue) { IsleGround.prepare(ctx, map, game::isOpen); ground++ }
    // While this game is alive, IsleView points at it and the game's callbacks reach this screen;
    // the DisposableEffectResult from ClearValidatorOnDispose runs when the game changes or the
    // screen leaves.
    DisposableEffect(game) {
        IsleView.game = game; IsleView.tilePx = tile
        game.openWorld = { go(Dest.World(kid)) }
        // Only an awarded validation shows the card and sets RewardHold.held; a validation without
        // award changes nothing here.
        game.onValidated = { awarded ->
            if (awarded) { reward = game.buddyLine.value; RewardHold.held.value = true }
        }
        ClearValidatorOnDispose(game)
    }
    // Keyed on Unit, so ReleaseRewardHold is set up once and receives stopReading for the screen's
    // disposal.
    DisposableEffect(Unit) { ReleaseRewardHold(stopReading) }
    // Un pas par image tant que l'enfant ou son compagnon bouge.
    val moving by game.moving
    // Relaunched each time moving flips; when it becomes false, the while condition ends the
    // running loop, and a later true starts a new loop with last reset to 0.
    LaunchedEffect(moving) {
        // A timestamp of 0 marks that no frame has been seen yet in this run of the loop.
        var last = 0L
        while (game.moving.value) {
            // Suspends until the next frame and returns its time in nanoseconds, so one step runs
            // per displayed frame.
            val now = withFrameNanos { it }
            // The first frame has no predecessor and uses 1/60 s; after that the real gap is used,
            // for example 16 666 667 ns gives about 0.0167 s.
            val dt = if (last == 0L) 1f / 60f else (now - last) / 1e9f
            last = now
            // Advances the game by dt seconds; the loop re-checks game.moving after each step.
            game.step(dt)
            // Records each frame's duration in milliseconds, for example 16.7 for a 60 Hz frame.
            IsleFrames.add(dt * 1000f)
            // À deux : les îles où l'on passe, pour le bonus commun.
            if (duo != null) map.isleAt(game.x.toInt(), game.y.toInt())?.id?.let { if (it in Room.ISLES && it !in myVi) myVi.add(it) }
        }
    }
    // Le petit message d'action s'efface tout seul.
    LaunchedEffect(game.toastSeq.intValue) { if (game.toast.value != null) { kotlinx.coroutines.delay(3000); game.toast.value = null } }
    // À deux : la boucle du salon tant que l'écran est ouvert, le « leave » à la sortie.
    val peerStatus = remember { mutableStateOf("wait") }
    // The partner's message, shown after the peer line at the bottom left.
    val bubble = remember { mutableStateOf("") }
    // Keyed on duo, so each room gets a fresh IslePeer for the kid's partner.
    val peer = remember(duo) { IslePeer(Room.partner(kid)) }
    // Null whenever the sampled peer x is NaN, and then no partner dot is drawn.
    val peerAt = remember(duo) { mutableStateOf<Offset?>(null) }
    // The emote and its sequence counter are written by EmoteRow and passed to the room loop.
    val emote = remember(duo) { mutableIntStateOf(0) }
    val emoteSeq = remember(duo) { mutableIntStateOf(0) }
    // Everything in this block runs only in duo mode.
    if (duo != null) {
        // One flag instance is handed to both peerLoop and LeaveRoomEffect, so both see the same
        // value.
        val leftSent = remember { java.util.concurrent.atomic.AtomicBoolean(false) }
        val peerKid = peer.kid
        // Cancelled when duo changes or the screen leaves, which also cancels the child coroutine
        // launched inside it.
        LaunchedEffect(duo) {
            // RoomHub.playing is set to the current room id when the loop starts.
            RoomHub.playing = duo
            // L'autre sur la carte, lissé entre deux réponses du salon.
            launch { while (true) { delay(100); peer.sample(System.currentTimeMillis(), 0.1f); peerAt.value = if (peer.x.isNaN()) null else Offset(peer.x, peer.y) } }
            // The outfit id is read once, at launch, falling back to the base outfit as the scene
            // does.
            val outfitNow = mutableStateOf(Shop.equipped(store, ctx, kid, Slot.OUTFIT)?.id ?: Shop.baseOutfit(kid))
            // Each launch builds new holders for peerLoop: the IntRef starts at -1, the four float
            // states at NaN, and the long state at 0.
            peerLoop(leftSent, peer, mutableStateOf(false), kotlin.jvm.internal.Ref.LongRef(),
                kotlin.jvm.internal.Ref.BooleanRef(), kotlin.jvm.internal.Ref.IntRef().apply { element = -1 }, peerKid,
                System.currentTimeMillis(), mutableStateOf(false), ctx, kid, duo, game, Buddy.stage(store, kid),
                myVi, androidx.compose.runtime.mutableLongStateOf(0L),
                androidx.compose.runtime.mutableFloatStateOf(Float.NaN), androidx.compose.runtime.mutableFloatStateOf(Float.NaN),
                androidx.compose.runtime.mutableFloatStateOf(Float.NaN), androidx.compose.runtime.mutableFloatStateOf(Float.NaN),
                outfitNow, emote, emoteSeq, peerStatus, bubble,
                androidx.compose.runtime.mutableStateListOf(), HashSet(), store, map, scene)
        }
        // On dispose, the effect result from LeaveRoomEffect runs with the same leftSent flag as
        // the loop.
        DisposableEffect(duo) { LeaveRoomEffect(duo, leftSent, ctx, kid) }
    }

    // Both caches are keyed by text only, so changing a style below would need the caches cleared
    // for the new style to show.
    val measurer = rememberTextMeasurer()
    val big = remember { HashMap<String, TextLayoutResult>() }
    val small = remember { HashMap<String, TextLayoutResult>() }
    // The label function that drawIsles calls: isle names at 15.sp black weight, every other label
    // at 12.sp bold.
    val label = remember(measurer) {
        LabelLayout(big, small, measurer,
            TextStyle(fontSize = 15.sp, fontWeight = FontWeight.Black, color = Pal.ink),
            TextStyle(fontSize = 12.sp, fontWeight = FontWeight.Bold, color = Pal.ink))
    }

    // The map fills the area under the top bar, and the overlays are aligned inside the same Box.
    Screen("Les îles", kid, back) { pad ->
        Box(Modifier.padding(pad).fillMaxSize()) {
            // The pointer loop restarts when game or tile changes and calls holdGesture again
            // after each return.
            Canvas(
                Modifier.fillMaxSize().testTag("isles-map")
                    .onSizeChanged { viewSize.value = it; IsleView.view = it }
                    .pointerInput(game, tile) { awaitPointerEventScope { while (true) holdGesture(tile, game, hold, map, viewSize) } }
            ) {
                // Reading these states inside the draw block makes the Canvas redraw whenever the
                // game ticks or the ground is rebuilt.
                game.tick.intValue; ground
                // The camera is derived anew on each draw from the child's position, so it follows
                // every step.
                drawIsles(game, map, scene, tile, cam(game, map, tile, viewSize), label, peerAt.value, kidColor(peer.kid))
            }
            // Tapping listen in the HUD goes through listen, so the line is noted and read.
            IslesHud(game, Modifier.align(Alignment.TopCenter).padding(8.dp)) { listen(it) }
            // Duo mode shows the partner's status line and bubble; solo mode shows the invite card
            // instead, never both.
            if (duo != null) Text(peerLine(peer.kid, peerStatus.value) + "  " + bubble.value,
                Modifier.align(Alignment.BottomStart).padding(8.dp).testTag("duo-peer"))
            else Column(Modifier.align(Alignment.BottomStart).widthIn(max = 460.dp).padding(8.dp)) { RoomInviteCard(kid, go, Room.ILES) }
            // Le prochain envoi de la boucle porte l'émote.
            if (duo != null) EmoteRow(emote, emoteSeq, Modifier.align(Alignment.BottomCenter).padding(8.dp))
            // At most one panel is shown, chosen by the game's panel state; null shows none.
            when (val p = game.panel.value) {
                is IsleGame.Panel.Keeper -> KeeperPanel(game, p.isle, Modifier.align(Alignment.Center), ::listen)
                is IsleGame.Panel.Sheet -> SheetPanel(game, p.m, Modifier.align(Alignment.Center), ::listen)
                is IsleGame.Panel.Count -> CountPanel(game, p.task, Modifier.align(Alignment.Center), ::listen)
                null -> {}
            }
            // A local copy lets the delegated reward be smart-cast to non-null inside the card.
            val r = reward
            if (r != null) SoftCard(Modifier.align(Alignment.Center).widthIn(max = 560.dp).padding(16.dp)) {
                Column(Modifier.padding(24.dp), horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    Text("🏆", fontSize = 56.sp)
                    Text(r, fontSize = 20.sp, fontWeight = FontWeight.Bold, color = Pal.ink)
                    // The star count shown is Port.STARS.
                    Text("+${Port.STARS} ⭐", fontSize = 20.sp, fontWeight = FontWeight.Bold)
                    // Closing clears the card and releases RewardHold.
                    BigButton("Continuer", Modifier.fillMaxWidth()) { reward = null; RewardHold.held.value = false }
                }
            }
        }
    }
}

/** Couleur de repli d'un objet sans image. */
private fun tint(type: String): Color = when {
    // Checks run top to bottom, so the first match wins; for example, "bateau_bleu_or" stops at
    // the blue-boat branch and never reaches the "_or" gold branch.
    type == "caisse" || type == "cargaison" -> Color(0xFFB07A45)
    type.startsWith("bateau_bleu") || type == "barque_bleue" -> Color(0xFF2D7BE9)
    type.startsWith("bateau_rouge") || type == "barque_rouge" -> Color(0xFFE5383B)
    type == "gardien" || type == "cantonnier" -> Color(0xFF8E5BD8)
    type == "hub" -> Color(0xFFFFD23F)
    type == "manifeste" -> Color(0xFFF5F0E1)
    // Catches any "_or" type not already matched by a branch above.
    type.endsWith("_or") || type == "ancre" -> Color(0xFFE5B300)
    // Any type starting with "portail" gets the grey, whatever follows the prefix.
    type.startsWith("portail") -> Color(0xFF6B6F80)
    else -> Color(0xFF9A9CA6)
}

/** Ce qu'on lit sur un objet : le mot d'une caisse, le nom d'un bateau ou d'un gardien. */
private fun labelOf(game: IsleGame, o: IsleObject): String? = when (o.type) {
    "caisse" -> if (o.quest == 0) game.crates.firstOrNull { it.id == o.id }?.word else game.words.firstOrNull { it.id == o.id }?.word
    "bateau_bleu", "bateau_rouge" -> Port.boatLabel(game.hard, o.id)
    "barque_bleue", "barque_rouge", "barque" -> Numbers.boatLabel(game.hard, o.id)
    "gardien" -> Port.KEEPER
    "cantonnier" -> Numbers.KEEPER
    "manifeste" -> "📜"
    "arche" -> "Arche ${o.id.removePrefix("a")}"
    "cargaison" -> "Cargaison"
    "hub" -> "Mon ${World.place(game.kid)}"
    else -> null
}

/** Une image de la carte : sol, décor, objets, étiquettes, compagnon et enfant. */
private fun DrawScope.drawIsles(game: IsleGame, map: IsleMap, scene: IsleScene, tile: Int, c: IntOffset,
                                label: (String, Boolean) -> TextLayoutResult, peer: Offset?, peerColor: Color) {
    // Publishes the tile size and camera used for this frame to IsleView.
    IsleView.tilePx = tile; IsleView.cam = c
    // The per-frame sets and tile counter are reset, then filled while drawing, and copied out at
    // the end.
    IsleView.labelSet.clear(); IsleView.spriteSet.clear(); IsleView.tilesDrawn = 0
    // The sea colour is painted before the camera translation, so it covers the whole canvas,
    // including space beyond the map.
    drawRect(Color(0xFF4096DC), size = size)
    // Inside this block, coordinates are map pixels, with the camera offset already taken off.
    translate(-c.x.toFloat(), -c.y.toFloat()) {
        // Scale from the map's own tile size to the screen tile; for example, an IsleMap.TILE of
        // 16 with tile 48 gives k = 3.
        val k = tile / IsleMap.TILE.toFloat()
        IsleGround.image?.let { img ->
            scale(k, k, Offset.Zero) { drawImage(img, filterQuality = FilterQuality.None) }
            IsleView.groundDraws++
        }
        // Each decoration fills exactly one tile at its grid cell.
        for (d in scene.decos) {
            drawImage(d.image, dstOffset = IntOffset(d.x * tile, d.y * tile), dstSize = IntSize(tile, tile))
            IsleView.tilesDrawn++
        }
        // Objects are drawn in map order, so later ones cover earlier ones; objects the game
        // reports as not visible are skipped, label included.
        for (o in map.objects) {
            if (!game.visible(o)) continue
            // The hub uses the framed image when the scene has one, otherwise its plain image.
            val img = if (o.type == "hub") scene.hubFramed ?: scene.images[o.type] else scene.images[o.type]
            val at = Offset(o.x * tile.toFloat(), o.y * tile.toFloat())
            val sz = Size(o.w * tile.toFloat(), o.h * tile.toFloat())
            // Without an image, an object gets a tinted rounded rectangle inset 3 px on each side;
            // a "panneau" gets no fill.
            if (img != null) {
                drawImage(img, dstOffset = IntOffset(at.x.toInt(), at.y.toInt()), dstSize = IntSize(sz.width.toInt(), sz.height.toInt()))
                IsleView.spriteSet += o.type
            } else if (o.type != "panneau") {
                drawRoundRect(tint(o.type), at + Offset(3f, 3f), Size(sz.width - 6f, sz.height - 6f), CornerRadius(8f, 8f))
            }
            // The label is centred over the object and sits 2 px above its top edge; labelOf
            // returning null means no label.
            labelOf(game, o)?.let { s -> drawLabel(label(s, false), at.x + sz.width / 2, at.y - 2f); IsleView.labelSet += s }
        }
        // Les noms des îles, sur leur panneau ; fermées, avec un cadenas.
        for (n in scene.names) {
            // A closed isle shows its closed text, so the name swaps once game.isOpen reports it
            // open.
            val s = if (game.isOpen(n.isle)) n.text else n.closedText
            // The label is centred one tile right of signX, with its bottom at the middle of the
            // sign's row.
            drawLabel(label(s, true), (n.signX + 1f) * tile, n.signY * tile.toFloat() + tile / 2f)
            IsleView.labelSet += s
        }
        // L'autre enfant d'une partie à deux, puis le compagnon et l'enfant (et la caisse qu'il porte).
        peer?.let { drawCircle(Color.White, scene.avatarRadius + 3f, it * tile.toFloat()); drawCircle(peerColor, scene.avatarRadius, it * tile.toFloat()) }
        // The companion is a 0.3-tile circle at its own position, drawn before the child so the
        // child stays on top.
        drawCircle(Color(0xFFFFC94D), tile * 0.3f, Offset(game.bx * tile, game.by * tile))
        // The child's position in map pixels; all child drawing is placed relative to it.
        val me = Offset(game.x * tile, game.y * tile)
        val char = scene.char
        // Three fallbacks in order: the animated character, then the static avatar centred on the
        // position, then a white-ringed circle in the kid's colour.
        if (char != null) {
            // Only the image of the returned pair is used.
            val (img, _) = char.frame(KidPose.FRONT, game.walking, game.walked)
            // The sprite is one tile wide and 1.2 tiles tall, with its top 1.1 tiles above the
            // position; with tile 48, it spans y - 52.8 down to about y + 4.
            drawImage(img, dstOffset = IntOffset((me.x - tile / 2f).toInt(), (me.y - tile * 1.1f).toInt()), dstSize = IntSize(tile, (tile * 1.2f).toInt()))
        } else scene.avatar?.let { a ->
            drawImage(a, dstOffset = IntOffset((me.x - a.width / 2f).toInt(), (me.y - a.height / 2f).toInt()))
        } ?: run {
            // The white circle is 3 px wider, so it shows as a ring around the coloured one.
            drawCircle(Color.White, scene.avatarRadius + 3f, me)
            drawCircle(kidColor(game.kid), scene.avatarRadius, me)
        }
        // A carried crate is drawn 0.7 tile wide, centred on the child, with its top 1.45 tiles
        // above the position.
        game.progress.held?.let { h ->
            val top = me - Offset(tile * 0.35f, tile * 1.45f)
            drawRoundRect(tint("caisse"), top, Size(tile * 0.7f, tile * 0.5f), CornerRadius(6f, 6f))
            // The lift height is stored in whole pixels; for example, tile 48 gives 69.
            IsleView.carryLift = (tile * 1.45f).toInt()
            // The word is drawn only when the held id matches one of game.crates.
            game.crates.firstOrNull { it.id == h }?.let { drawLabel(label(it.word, false), me.x, top.y - 2f) }
        }
    }
    // Copies are published, so the mutable sets can be cleared on the next frame without changing
    // what was last reported.
    IsleView.labels = IsleView.labelSet.toSet(); IsleView.sprites = IsleView.spriteSet.toSet()
}

/** Une étiquette blanche centrée en x, posée au-dessus de [bottom]. */
private fun DrawScope.drawLabel(t: TextLayoutResult, cx: Float, bottom: Float) {
    // Sizes come from the cached layout, so no text is measured here.
    val w = t.size.width.toFloat(); val h = t.size.height.toFloat()
    // 6 px of padding each side and 4 px above; for example, a 40 × 20 text at cx 100 and bottom
    // 50 gets its top-left at (74, 26).
    val tl = Offset(cx - w / 2 - 6f, bottom - h - 4f)
    // The plate is 12 px wider and 4 px taller than the text, so its bottom lands exactly on
    // bottom.
    drawRoundRect(Color.White.copy(alpha = 0.88f), tl, Size(w + 12f, h + 4f), CornerRadius(8f, 8f))
    // The text is inset 6 px and 2 px inside the plate.
    drawText(t, topLeft = tl + Offset(6f, 2f))
}

/** En haut : la quête en cours de l'île où l'on est, et ce que dit le compagnon. */
@Composable
private fun IslesHud(game: IsleGame, modifier: Modifier, listen: (String) -> Unit) {
    // Reading the tick makes the HUD recompose on each game tick.
    game.tick.intValue
    val isle = game.activeIsle()
    val p = game.progressOf(isle)
    val qs = game.questsOf(isle)
    Column(modifier.widthIn(max = 760.dp), horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Column(Modifier.clip(RoundedCornerShape(16.dp)).background(Color.White.copy(alpha = 0.9f)).padding(horizontal = 14.dp, vertical = 8.dp)) {
            // A quest index still inside the list means a quest is in play; an index at or past
            // the end means every quest of the isle is done.
            if (p.quest < qs.size) {
                Text("${game.keeperOf(isle)} · ${qs[p.quest].title}", fontSize = 17.sp, fontWeight = FontWeight.Black, color = Pal.ink)
                if (p.accepted) {
                    // countOf returns the done and total counts shown after the short goal.
                    val (done, total) = game.countOf(isle)
                    Text("${game.shortGoalOf(isle, p.quest)}  ·  $done / $total", fontSize = 15.sp, color = Pal.soft)
                } else Text("Va voir ${game.keeperOf(isle)} pour commencer.", fontSize = 15.sp, color = Pal.soft)
            } else Text("${isleName(isle)} : toutes les quêtes sont faites !", fontSize = 17.sp, fontWeight = FontWeight.Black, color = Pal.ink)
        }
        // The bubble row exists only while the companion has a line.
        game.buddyLine.value?.let { line ->
            Row(Modifier.clip(RoundedCornerShape(16.dp)).background(Color(0xFFFFF6D6)).padding(horizontal = 12.dp, vertical = 4.dp),
                verticalAlignment = Alignment.CenterVertically) {
                // weight with fill = false lets a long line shrink, so the listen button keeps its
                // room.
                Text("💬 $line", fontSize = 16.sp, color = Pal.ink, modifier = Modifier.weight(1f, fill = false))
                TextButton({ listen(line) }) { IslesListenButton() }
            }
        }
        // The toast stays until the timed effect in IslesScreen clears it after 3 seconds.
        game.toast.value?.let { Text(it, fontSize = 15.sp, color = Color.White,
            modifier = Modifier.clip(RoundedCornerShape(12.dp)).background(Color.Black.copy(alpha = 0.6f)).padding(horizontal = 12.dp, vertical = 6.dp)) }
    }
}

/**
 * Any isle id other than "nombres" gets the port's name.
 */
private fun isleName(isle: String) = if (isle == "nombres") "L'île des nombres" else "Le port des mots"

/** Le cadre commun des panneaux (gardien, manifeste, travaux). */
@Composable
private fun IslesPanel(modifier: Modifier, content: @Composable () -> Unit) {
    // Width is capped at 640.dp, and the content scrolls when it is taller than the space left.
    SoftCard(modifier.widthIn(max = 640.dp).padding(16.dp)) {
        Column(Modifier.padding(20.dp).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(10.dp)) { content() }
    }
}

/** Le gardien : il présente sa quête, la lance, puis la valide quand tout est prêt. */
@Composable
private fun KeeperPanel(game: IsleGame, isle: String, modifier: Modifier, listen: (String) -> Unit) {
    // The dialog effect is tied to the isle, with an empty lambda passed in.
    DisposableEffect(isle) { IslesUiKeeperDialogDisposable {} }
    // Reading the tick refreshes the panel as progress changes.
    game.tick.intValue
    val p = game.progressOf(isle)
    val qs = game.questsOf(isle)
    val close = { game.panel.value = null }
    IslesPanel(modifier) {
        Text(if (isle == "nombres") "👷 ${Numbers.KEEPER}" else "⚓ ${Port.KEEPER}", fontSize = 24.sp, fontWeight = FontWeight.Black, color = Pal.ink)
        // getOrNull yields null once every quest is done, which selects the first branch below.
        val q = qs.getOrNull(p.quest)
        if (q != null) Text(q.title, fontSize = 20.sp, fontWeight = FontWeight.Bold, color = Pal.ink)
        // Branches are tried in order: all done, not yet accepted, ready to validate, then still
        // in progress.
        when {
            q == null -> {
                Text(if (isle == "nombres") "Les arches et les barques sont en ordre, merci à toi !" else "Le port est en ordre, merci à toi !", fontSize = 18.sp)
                OutlinedButton(close) { IslesCloseButton() }
            }
            !p.accepted -> {
                Text(q.intro, fontSize = 18.sp)
                Text(q.goal, fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
                    TextButton({ listen("${q.intro} ${q.goal}") }) { IslesListenButton() }
                    OutlinedButton(close) { IslesLaterButton() }
                    // The quest is accepted before the panel closes.
                    androidx.compose.material3.Button({ game.acceptIn(isle); close() }) { IslesKeeperContinueLabel() }
                }
            }
            game.readyOf(isle) -> {
                Text(q.done, fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
                // The panel is closed first, then validateIn runs; an award then shows the reward
                // card through onValidated.
                BigButton("Valider la quête ✔", Modifier.fillMaxWidth()) { close(); game.validateIn(isle) }
            }
            else -> {
                val (done, total) = game.countOf(isle)
                Text("${q.goal}\n($done / $total)", fontSize = 18.sp)
                OutlinedButton(close) { IslesCloseButton() }
            }
        }
    }
}

/** Un manifeste du capitaine : choisir le bon mot. */
@Composable
private fun SheetPanel(game: IsleGame, m: Port.Manifest, modifier: Modifier, listen: (String) -> Unit) {
    // Keyed on m, so a new manifest starts with no wrong answer shown.
    var wrong by remember(m) { mutableStateOf<Int?>(null) }
    DisposableEffect(m) { IslesUiSheetDialogDisposable { wrong = null } }
    IslesPanel(modifier) {
        Text("📜 Manifeste", fontSize = 22.sp, fontWeight = FontWeight.Black, color = Pal.ink)
        Text(m.sentence, fontSize = 22.sp, fontWeight = FontWeight.Bold)
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            // A wrong answer stores its index; a right one leaves the current value as it is.
            m.options.forEachIndexed { i, o ->
                androidx.compose.material3.Button({ if (!game.answer(m, i)) wrong = i }) { Text(o, fontSize = 19.sp) }
            }
        }
        // The wrong option's text is shown with the manifest's hint.
        wrong?.let { Text("« ${m.options[it]} » ne va pas. ${m.hint}", fontSize = 16.sp, color = Pal.bad) }
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            // The blank is read as an ellipsis instead of underscores.
            TextButton({ listen(m.sentence.replace("___", "…")) }) { IslesSheetListenLabel() }
            OutlinedButton({ game.panel.value = null }) { IslesSheetLaterLabel() }
        }
    }
}

/** Un travail de Firmin : poser ou répartir des pierres, par pas. */
@Composable
private fun CountPanel(game: IsleGame, task: Numbers.Task, modifier: Modifier, listen: (String) -> Unit) {
    // Each slot starts at its own start value; keyed on task, so a new task resets them.
    val values = remember(task) { mutableStateListOf(*task.slots.map { it.start }.toTypedArray()) }
    var err by remember(task) { mutableStateOf<String?>(null) }
    DisposableEffect(task) { IslesUiCountDialogDisposable { err = null } }
    IslesPanel(modifier) {
        Text(task.title, fontSize = 22.sp, fontWeight = FontWeight.Black, color = Pal.ink)
        Text(task.prompt, fontSize = 18.sp)
        task.slots.forEachIndexed { i, s ->
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(s.label, fontSize = 17.sp, modifier = Modifier.weight(1f))
                // Each step button clamps into [min, max]; for example, value 3 minus step 5 with
                // min 0 gives 0. Any change clears the error.
                for (st in s.steps) OutlinedButton({ values[i] = (values[i] - st).coerceIn(s.min, s.max); err = null }) { Text("−$st") }
                Text("${values[i]}", fontSize = 22.sp, fontWeight = FontWeight.Black, modifier = Modifier.testTag("isles-slot-$i"))
                // Same clamp upward; for example, value 8 plus 5 with max 10 gives 10.
                for (st in s.steps) OutlinedButton({ values[i] = (values[i] + st).coerceIn(s.min, s.max); err = null }) { Text("+$st") }
            }
        }
        // An optional function of the current values, recomputed as they change.
        task.total?.let { Text(it(values.toIntArray()), fontSize = 16.sp, color = Pal.soft) }
        err?.let { Text(it, fontSize = 16.sp, color = Pal.bad) }
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            TextButton({ listen(task.prompt) }) { IslesCountListenLabel() }
            OutlinedButton({ game.panel.value = null }) { IslesCountLaterLabel() }
            // submit returns an error text or null, and null clears the message.
            androidx.compose.material3.Button({ err = game.submit(task, values.toIntArray()) }) { IslesPlaceButton() }
        }
    }
}
