/*
 * Runs the island game for one child: it keeps the player's position and a following companion,
 * turns taps into A* routes over a precomputed walkability grid, and drives the quests of two
 * islands. The port has crates, manifests and ordered words, and the numbers island has counting
 * tasks. Each island's progress is an IsleProgress value written through Store on every change.
 * Port changes also rebuild the grid, because object visibility and island access depend on
 * progress. goTo and goToObject fill path and pending. step then moves the player, runs interact
 * on arrival, and clears moving once nothing moves.
 */
package fr.solnenor.ecole

import android.util.Log
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import kotlin.math.abs
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min

/**
 * Cœur du jeu d'île : position du joueur et du compagnon, déplacements au clic (A*),
 * quêtes du port des mots (Gaspard) et de l'île des nombres (Firmin).
 */
class IsleGame(
    val map: IsleMap,
    val store: Store,
    val kid: Kid,
) {
    /** Appelé quand l'enfant touche le hub. */
    var openWorld: (() -> Unit)? = null
    /** Appelé quand le gardien valide une quête ; true quand l'île vient d'être finie et récompensée. */
    var onValidated: ((Boolean) -> Unit)? = null
    /**
     * Difficulty flag read once from store and kid at construction. The four lists below are
     * derived from it, so they must stay declared after it, because Kotlin runs property
     * initializers in textual order. Being vals, they are not refreshed later.
     */
    val hard = Port.hard(store, kid)
    val quests = Port.quests(hard)
    val crates = Port.crates(hard)
    val manifests = Port.manifests(hard)
    val words = Port.words(hard)

    /**
     * Player position in tile units. The +0.5 puts it at the centre of the start tile, and tileOf
     * truncates it back to the tile index.
     */
    var x = map.startX + 0.5f
        private set
    var y = map.startY + 0.5f
        private set

    // Position du compagnon, qui suit le joueur. Purement cosmétique :
    // les interactions partent toujours de la position du joueur.
    var bx = x - 1.2f
        private set
    var by = y
        private set

    // Distance totale parcourue par le joueur.
    var walked = 0f
        private set
    /**
     * Consumed from the front by step. An empty list means the player is standing still.
     */
    private var path: List<Pair<Float, Float>> = emptyList()   // waypoints restants
    /**
     * goTo clears it, so a plain tap cancels a queued object action. step clears it before using
     * it.
     */
    private var pending: String? = null                       // interaction à l'arrivée
    /**
     * Bumped on every position or progress change. Because it is Compose state, readers recompose
     * even though x and y themselves are plain fields.
     */
    val tick = mutableIntStateOf(0)

    val moving = mutableStateOf(false)                         // vrai tant que quelque chose bouge

    /**
     * Restored from the JSON that save writes. portDone comes from a separate store flag, so quest
     * number 3 and portDone are tracked independently.
     */
    var progress = IsleProgress.parse(store.isleState(kid, "port"))
        private set
    var portDone = store.isleDone(kid, "port")
        private set
    val numQuests = Numbers.quests(hard)
    var numProgress = IsleProgress.parse(store.isleState(kid, "nombres"))
        private set
    var numDone = store.isleDone(kid, "nombres")
        private set

    /** Incrémenté quand le port vient d'être fini pour la première fois (l'île des nombres s'ouvre). */
    val openKey = mutableIntStateOf(0)

    // --- UI ---

    sealed class Panel {
        // Each variant carries the data its dialog needs. Setting panel to null closes the dialog,
        // as answer and submit do after a correct reply.
        data class Sheet(val m: Port.Manifest) : Panel()
        data class Keeper(val isle: String = "port") : Panel()
        data class Count(val task: Numbers.Task) : Panel()     // tâche Nombres (cargaisons, arches)
    }

    val panel = mutableStateOf<Panel?>(null)
    val toast = mutableStateOf<String?>(null)  // message court : retour d'action
    val buddyLine = mutableStateOf<String?>(null)  // réplique du compagnon
    /**
     * Incremented with every toast, so the same text shown twice still counts as a new message for
     * observers.
     */
    val toastSeq = mutableIntStateOf(0)

    fun say(s: String) {
        buddyLine.value = s
    }

    private fun show(s: String) {
        toast.value = s
        toastSeq.intValue++
    }

    // --- géométrie & carte ---

    fun isOpen(i: Isle) = i.open || (i.id == "nombres" && portDone)

    /**
     * The numbers island opens exactly when the port is finished. isOpen, visible, focusY and
     * activeIsle all read this same flag.
     */
    val numOpen: Boolean get() = portDone

    // Un objet est-il présent sur la carte, selon la progression ?
    fun visible(o: IsleObject): Boolean = when {
        o.type == "ancre"      -> portDone      // l'ancre apparaît quand le port est sauvé
        o.type == "arche_or"   -> numDone       // l'arche apparaît quand l'île des nombres est finie
        o.isle == "nombres" && o.type.startsWith("portail") -> !numOpen  // le portail disparaît à l'ouverture
        // Quest-0 crates are shown only while the port quest is 0 or below. On quest 0 a crate
        // disappears once delivered (in done) or while carried (held), and all of them vanish as
        // soon as quest 1 begins.
        o.quest == 0 -> progress.quest <= 0 && (progress.quest != 0 || o.id !in progress.done) &&
            progress.held != o.id        // les caisses livrées ou portées quittent le décor
        // Word crates appear only once quest 2 is accepted, and each one leaves once it is taken
        // in the right order.
        o.quest == 2 -> progress.quest == 2 && progress.accepted && o.id !in progress.done
        else -> true
    }

    // --- terrain : recalculé quand la progression change (jamais pendant la marche) ---
    private var closed = map.isles.filter { !isOpen(it) }

    // Passabilité brute d'une tuile : sol marchable, hors îles fermées, sans décor bloquant.
    private fun computeWalk(tx: Int, ty: Int): Boolean {
        // A tile can be rejected for its ground, for a closed island, for its own decor, or for a
        // 'P' on its left. Example: a 'P' at (10,4) blocks both (10,4) and (11,4).
        if (map.groundAt(tx, ty) !in IsleMap.GROUND_WALK) return false
        for (isle in closed) if (isle.contains(tx, ty)) return false
        val d = map.decorAt(tx, ty)
        if (d != '.' && d != 'F') return false
        // La tuile juste à droite d'un 'P' est bloquée aussi.
        if (tx > 0 && map.decorAt(tx - 1, ty) == 'P') return false
        return true
    }

    /**
     * Flat grid indexed ty * map.w + tx and filled by rebuildWalk. walkable adds a bounds check,
     * so off-map tiles count as blocked.
     */
    private val walk = BooleanArray(map.w * map.h)

    /**
     * Placed after walk, closed and the progress fields, since init blocks run in textual order
     * with the initializers. Above them, rebuildWalk would read uninitialised state.
     */
    init {
        rebuildWalk()
    }

    private fun rebuildWalk() {
        // closed is refreshed first because computeWalk reads it. Every tile is then recomputed,
        // and visible blocking objects are stamped over it, clipped to the map. save, validate and
        // validateIn call this whenever visibility or access may change.
        closed = map.isles.filter { !isOpen(it) }
        for (ty in 0 until map.h) for (tx in 0 until map.w)
            walk[ty * map.w + tx] = computeWalk(tx, ty)
        // Les décors bloquants visibles ferment leur empreinte.
        for (o in map.objects) if (IsleMap.blocks(o.type) && visible(o))
            for (oy in o.y until o.y + o.h) for (ox in o.x until o.x + o.w)
                if (ox in 0 until map.w && oy in 0 until map.h) walk[oy * map.w + ox] = false
    }

    fun walkable(tx: Int, ty: Int): Boolean =
        tx in 0 until map.w && ty in 0 until map.h && walk[ty * map.w + tx]

    // A* sans allocation : distances, prédécesseurs et tas binaire réutilisés d'un appel à l'autre.
    private val gCost = FloatArray(map.w * map.h)
    private val cameFrom = IntArray(map.w * map.h)
    /**
     * The heap uses lazy updates: a tile is pushed again whenever a cheaper cost is found, instead
     * of being moved. The arrays therefore allow eight entries per tile, one per neighbour
     * direction.
     */
    private val heapNode = IntArray(map.w * map.h * 8)
    private val heapKey = FloatArray(map.w * map.h * 8)

    /**
     * Returns the tiles after from up to and including to, or null when to is blocked or
     * unreachable. from itself is not checked for walkability. Diagonals cost 1.414 and are taken
     * only when both adjacent orthogonal tiles are open, so paths never cut a corner.
     */
    fun route(from: Pair<Int, Int>, to: Pair<Int, Int>): List<Pair<Int, Int>>? {
        if (!walkable(to.first, to.second)) return null
        if (from == to) return listOf(to)
        val w = map.w
        val startIndex = from.second * w + from.first
        val endIndex = to.second * w + to.first
        // The shared buffers are fully reset on each call. This costs w·h work even for a short
        // route, but it keeps values from the previous search from leaking in.
        gCost.fill(Float.MAX_VALUE)
        cameFrom.fill(-1)
        var heapSize = 0

        // Octile distance, matching the move costs. For dx = 3 and dy = 1 it gives 3 + 0.414 =
        // 3.414, the same as one diagonal (1.414) plus two straight steps, so it never
        // overestimates.
        fun heuristic(index: Int): Float {
            val dx = abs(index % w - to.first)
            val dy = abs(index / w - to.second)
            return max(dx, dy) + min(dx, dy) * 0.414f
        }

        // Sift-up into a min-heap keyed by g + h. The hole rises while the parent key is larger,
        // then the new entry fills it.
        fun push(node: Int, key: Float) {
            var i = heapSize++
            while (i > 0) {
                val parent = (i - 1) / 2
                if (heapKey[parent] <= key) break
                heapKey[i] = heapKey[parent]
                heapNode[i] = heapNode[parent]
                i = parent
            }
            heapKey[i] = key
            heapNode[i] = node
        }

        // Removes the smallest key. The last entry is sifted down from the root, following the
        // smaller child each time.
        fun pop(): Int {
            val winner = heapNode[0]
            heapSize--
            if (heapSize > 0) {
                val key = heapKey[heapSize]
                val node = heapNode[heapSize]
                var i = 0
                while (true) {
                    var child = i * 2 + 1
                    if (child >= heapSize) break
                    if (child + 1 < heapSize && heapKey[child + 1] < heapKey[child]) child++
                    if (heapKey[child] >= key) break
                    heapKey[i] = heapKey[child]
                    heapNode[i] = heapNode[child]
                    i = child
                }
                heapKey[i] = key
                heapNode[i] = node
            }
            return winner
        }

        gCost[startIndex] = 0f
        push(startIndex, heuristic(startIndex))
        // The search also ends once the heap comes within eight slots of capacity, which leaves
        // room for one node's eight pushes. The end tile may then keep cameFrom -1, and route
        // returns null.
        while (heapSize > 0 && heapSize < heapNode.size - 8) {
            val current = pop()
            // Stopping when the goal is popped rather than pushed means its cost is final under
            // this consistent heuristic.
            if (current == endIndex) break
            val cx = current % w
            val cy = current / w
            for (dy in -1..1) for (dx in -1..1) {
                if (dx == 0 && dy == 0) continue
                val nx = cx + dx
                val ny = cy + dy
                // A diagonal move from (5,5) to (6,6) also needs (6,5) and (5,6) to be walkable.
                if (!walkable(nx, ny) || (dx != 0 && dy != 0 && (!walkable(nx, cy) || !walkable(cx, ny)))) continue
                // Tentative cost through current. Stale duplicates popped later re-expand, but
                // this comparison rejects their neighbours unless they improve.
                val float = gCost[current] + if (dx != 0 && dy != 0) 1.414f else 1f
                val next = ny * w + nx
                if (float >= gCost[next]) continue
                gCost[next] = float
                cameFrom[next] = current
                push(next, float + heuristic(next))
            }
        }
        // cameFrom of the start stays -1, so the walk back stops at the start and leaves it out.
        // Reversing puts the tiles in order from the start side.
        if (cameFrom[endIndex] == -1) return null
        val tiles = ArrayList<Pair<Int, Int>>()
        var current = endIndex
        while (current != -1 && current != startIndex) {
            tiles.add(current % w to current / w)
            current = cameFrom[current]
        }
        return tiles.reversed()
    }

    // --- déplacements (au clic) ---

    private fun tileOf(): Pair<Int, Int> = x.toInt() to y.toInt()

    /**
     * Returns false and keeps the current path when the tapped tile is blocked or unreachable.
     * Routes are timed only when IsleProbe.on, and those over 4 ms are logged.
     */
    fun goTo(tx: Float, ty: Float): Boolean {
        val goal = tx.toInt() to ty.toInt()
        val r: List<Pair<Int, Int>>?
        if (!IsleProbe.on) {
            r = route(tileOf(), goal)
        } else {
            val t0 = System.nanoTime()
            r = route(tileOf(), goal)
            val ms = (System.nanoTime() - t0) / 1e6
            if (ms > 4.0) Log.w("YoozIlesLent", "%s %.1f ms".format("route", ms))
        }
        if (r == null) return false
        pending = null
        // Waypoints au centre des tuiles du trajet A*, puis le point cliqué exact.
        path = r.dropLast(1).map { it.first + 0.5f to it.second + 0.5f } + (tx to ty)
        startMoving()
        return true
    }

    /** Va près d'un objet et l'utilise à l'arrivée (clic sur l'objet). */
    fun goToObject(id: String): Boolean {
        // Hidden objects cannot be targeted. If the player is already in reach, any walk is
        // cancelled and the action fires at once.
        val o = map.obj(id).takeIf(::visible) ?: return false
        if (near(o)) { pending = null; path = emptyList(); interact(id); return true }
        // Goals form the ring one tile outside the object's box. For an object at (10,4) of size
        // 2×1, gx runs 9..12 and gy runs 3..5, minus the two covered tiles and any blocked ones.
        val goals = (o.y - 1..o.y + o.h).flatMap { gy ->
            (o.x - 1..o.x + o.w).map { gx -> gx to gy }
        }.filter { !o.covers(it.first, it.second) && walkable(it.first, it.second) }
        // A* vers chaque case libre autour de l'objet ; on garde le trajet le plus court.
        val r: Pair<Pair<Int, Int>, List<Pair<Int, Int>>>?
        if (!IsleProbe.on) {
            // One full A* per candidate. The winner is the shortest by tile count, not by
            // diagonal-weighted cost.
            r = goals.mapNotNull { g -> route(tileOf(), g)?.let { g to it } }.minByOrNull { it.second.size }
        } else {
            val t0 = System.nanoTime()
            r = goals.mapNotNull { g -> route(tileOf(), g)?.let { g to it } }.minByOrNull { it.second.size }
            val ms = (System.nanoTime() - t0) / 1e6
            if (ms > 4.0) Log.w("YoozIlesLent", "%s %.1f ms".format("routeObjet", ms))
        }
        // With no reachable side, only portals and signs still react, and the call returns false
        // either way.
        if (r == null) { interactFromAfar(o); return false }
        // Unlike goTo, every waypoint is a tile centre, including the last. pending makes step
        // interact on arrival.
        path = r.second.map { it.first + 0.5f to it.second + 0.5f }
        pending = id
        startMoving()
        return true
    }

    /** Objet injoignable à pied : seuls les portails et les panneaux répondent de loin. */
    private fun interactFromAfar(o: IsleObject) { if (o.type.startsWith("portail") || o.type == "panneau") interact(o.id) }

    /**
     * Distance from the player to the object's rectangle, zero inside it. An object at x = 10 with
     * w = 2 and a player at x = 13 give dx = max(0, -3, 1) = 1, within the 1.5 reach.
     */
    fun near(o: IsleObject): Boolean {
        val dx = maxOf(0f, o.x - x, x - (o.x + o.w))
        val dy = maxOf(0f, o.y - y, y - (o.y + o.h))
        return hypot(dx, dy) <= 1.5f
    }

    /** Retour au point de départ de la carte. */
    fun home() {
        // Places the companion 1.2 tiles to the left and drops any queued walk or action. walking
        // and moving are left as they are, and the next step call clears them because nothing
        // moves.
        x = map.startX + 0.5f
        y = map.startY + 0.5f
        bx = x - 1.2f; by = y
        path = emptyList(); pending = null
        tick.intValue++
        say(if (kid.young) "Nous voilà au château !" else "Retour au stade !")
    }

    /** Hauteur visée par la caméra : décalée vers le quai ou les arches pendant certaines quêtes. */
    fun focusY(): Float {
        // During an accepted quest on the numbers island, the view shifts toward y 32 for cargo
        // quests or y 25.5 otherwise, by at most one tile. At y = 28 on a cargo quest it returns
        // 29.
        val np = numProgress
        if (numOpen && np.accepted && np.quest < 3 && map.isle("nombres").contains(x.toInt(), y.toInt())) {
            val target = if (Numbers.cargo(hard, np.quest)) 32f else 25.5f
            return y + (target - y).coerceIn(-1f, 1f)
        }
        val p = progress
        // In this port area during the crate quest, the shift is clamped to 0..1, so it only moves
        // toward larger y. At y = 30 it gives 31, and at y = 33 it stays 33.
        if (p.quest == 0 && p.accepted && x in 52f..70f && y in 24f..34f) {
            return y + (31.5f - y).coerceIn(0f, 1f)
        }
        return y
    }

    /**
     * Avance le joueur le long du chemin, puis le compagnon qui le suit.
     * Retourne vrai si quelque chose a bougé.
     */
    fun step(dt: Float): Boolean {
        // dt is capped at 0.05 s so a long frame gap cannot make the player jump. The player moves
        // at most SPEED × 0.05 = 0.21 tiles per call.
        val ticks = min(dt, 0.05f)
        var stepped = false
        if (path.isNotEmpty()) {
            stepped = true
            var rem = SPEED * ticks
            // Leftover distance carries into the next waypoint, so passing a corner mid-frame
            // continues along the next segment.
            while (rem > 0f && path.isNotEmpty()) {
                val (nx, ny) = path[0]
                val dx = nx - x
                val dy = ny - y
                val d = hypot(dx, dy)
                if (d <= rem) {
                    x = nx; y = ny; rem -= d
                    walked += d
                    path = path.drop(1)
                } else {
                    x += dx / d * rem
                    y += dy / d * rem
                    walked += rem
                    rem = 0f
                }
            }
            if (path.isEmpty()) {
                walking = false
                // pending is cleared before interact runs and is re-checked with near, so the
                // action happens at most once and only within reach.
                pending?.let { id ->
                    pending = null
                    if (near(map.obj(id))) interact(id)
                }
            }
        }
        // Le compagnon se rapproche à distance FOLLOW, à vitesse plafonnée.
        val gap = hypot(x - bx, y - by)
        // The 0.05 margin keeps the companion from jittering at the FOLLOW distance. It moves at
        // most 4.62 × 0.05 = 0.231 tiles per call and never closer than FOLLOW. With a gap of 2.0,
        // it moves min(0.7, 0.231) = 0.231.
        if (gap > FOLLOW + 0.05f) {
            stepped = true
            val s = min(gap - FOLLOW, ticks * 4.62f)
            bx += (x - bx) / gap * s
            by += (y - by) / gap * s
        }
        // This is the only place moving is set back to false, which happens when neither the
        // player nor the companion moved.
        if (stepped) tick.intValue++ else { walking = false; moving.value = false }
        return stepped
    }

    /** Vrai tant que le joueur suit un chemin. */
    var walking = false
        private set

    // --- interactions ---

    fun interact(id: String) {
        // Dispatches on the object type; types not listed do nothing.
        val o = map.obj(id)
        when (o.type) {
            "portail", "portail_v" -> {
                // Portals and signs must carry an island id, or the !! throws. Every portal
                // answers as closed; visible hides the numbers portal once the port is done.
                val target = map.isle(o.isle!!)
                if (target.id == "nombres") {
                    show("${target.name} est fermée pour l'instant. Finis le port des mots pour l'ouvrir.")
                    say("Firmin le cantonnier attend que le port des mots soit en ordre.")
                } else {
                    show("Cette île est fermée pour l'instant. ${target.name} ouvrira bientôt !")
                    say(if (numOpen) "On ne peut pas encore entrer. L'île des nombres, elle, est ouverte !"
                        else "On ne peut pas encore entrer. Le port des mots, lui, est ouvert !")
                }
                Sfx.bad()
            }
            "bateau_bleu", "bateau_rouge" -> boat(o)
            "hub" -> openWorld?.invoke()
            "manifeste" -> sheet(o)
            "caisse" -> crate(o)
            "gardien" -> panel.value = Panel.Keeper()
            "cargaison", "arche" -> numTask(o)
            "cantonnier" -> panel.value = Panel.Keeper("nombres")
            "barque_bleue", "barque_rouge", "barque" -> say(
                if (numProgress.accepted && numProgress.quest < 3
                    && Numbers.cargo(hard, numProgress.quest))
                    "Les barques attendent. Touche une cargaison sur le quai pour les charger."
                else "Les barques de Firmin.")
            "pierres" -> say(
                if (numProgress.accepted && numProgress.quest < 3
                    && !Numbers.cargo(hard, numProgress.quest))
                    "Les pierres sont là. Touche une arche pour en poser."
                else "Le tas de pierres de Firmin.")
            "panneau" -> {
                val isl = map.isle(o.isle!!)
                show(if (isOpen(isl)) "${isl.name} · ${isl.domain}"
                    else "${isl.name} · ${isl.domain} · île fermée pour l'instant")
            }
            "arche_or" -> show("L'arche dorée de l'île des nombres")
            "ancre" -> show("L'ancre dorée du port des mots")
        }
    }

    /**
     * Returns true when a port action must stop, because the quest set is finished or not yet
     * accepted, after telling the child why.
     */
    private fun needKeeper(): Boolean {
        if (progress.quest >= 3) { say("Le port est en ordre, merci à toi !"); return true }
        if (!progress.accepted) {
            say("Va d'abord voir Gaspard, le gardien du port.")
            show("Parle d'abord à Gaspard, le gardien.")
            return true
        }
        return false
    }

    private fun crate(o: IsleObject) {
        if (o.quest == 0) {
            // A crate is picked up on quest 0 only when nothing is held. crates.first throws if
            // the id has no matching crate.
            if (needKeeper() || progress.quest != 0) return
            if (progress.held != null) { say("Tu portes déjà une caisse. Pose-la d'abord sur un bateau."); return }
            val crate = crates.first { it.id == o.id }
            save(progress.copy(held = o.id))
            say("Tu portes « ${crate.word} ». Sur quel bateau va-t-elle ?")
            Sfx.good()
        } else if (o.quest == 2) {
            if (needKeeper() || progress.quest != 2) return
            val t = words.first { it.id == o.id }
            // Words must be taken in order: a word is right when its order equals the number
            // already done, so the third tap needs order 2. Decoys have a negative order and reply
            // with their hint.
            if (t.order == progress.done.size) {
                val all = progress.done + o.id
                save(progress.copy(done = all))
                Sfx.good()
                // Completion counts only words with order ≥ 0, matching questReady.
                if (all.size == words.count { it.order >= 0 })
                    say("La phrase est complète : « ${Port.sentence(hard)} » Retourne voir Gaspard !")
                else say("« ${phraseSoFar(all)} » … Et ensuite ?")
            } else {
                Sfx.bad()
                say(when {
                    t.order < 0 -> t.hint
                    progress.done.isEmpty() -> "Ce n'est pas le premier mot. Cherche celui qui commence par une majuscule."
                    else -> "Pas encore « ${t.word} ». Quel mot vient après « ${phraseSoFar(progress.done)} » ?"
                })
            }
        }
    }

    fun phraseSoFar(done: List<String> = progress.done): String =
        done.joinToString(" ") { id -> words.first { it.id == id }.word }

    private fun boat(o: IsleObject) {
        // Quest 2 is checked before needKeeper, so boats explain the word quest instead of giving
        // the generic reply.
        if (progress.quest == 2 && progress.accepted) {
            say("Le message n'est pas prêt. Ramasse les caisses-mots dans l'ordre."); return
        }
        if (needKeeper() || progress.quest != 0) return
        val held = progress.held
        if (held == null) { say("Va chercher une caisse, puis apporte-la ici."); return }
        val crate = crates.first { it.id == held }
        // A wrong boat leaves the crate held. The right one moves it from held into done in a
        // single save.
        if (crate.boat != o.id) { Sfx.bad(); say("Pas ce bateau-là. ${crate.hint}"); return }
        val all = progress.done + held
        save(progress.copy(done = all, held = null))
        Sfx.good()
        say(if (all.size == crates.size) "Toutes les caisses sont à bord ! Retourne voir Gaspard."
            else "Bien vu ! Encore ${crates.size - all.size} à ranger.")
    }

    private fun sheet(o: IsleObject) {
        // Manifests open only on quest 1. During an accepted quest 0 they instead tell the child
        // to finish the crates first.
        if (needKeeper() || progress.quest != 1) {
            if (progress.quest == 0 && progress.accepted) say("C'est un manifeste. On s'en occupera après les caisses.")
            return
        }
        if (o.id in progress.done) { say("Celui-là est déjà corrigé."); return }
        panel.value = Panel.Sheet(manifests.first { it.id == o.id })
    }

    /**
     * A wrong choice keeps the panel open and returns false. A right one records the manifest,
     * closes the panel and returns true.
     */
    fun answer(m: Port.Manifest, choice: Int): Boolean {
        if (choice != m.answer) { Sfx.bad(); say(m.hint); return false }
        val all = progress.done + m.id
        save(progress.copy(done = all))
        panel.value = null
        Sfx.good()
        say(if (all.size == manifests.size) "Les trois manifestes sont justes ! Retourne voir Gaspard."
            else "Corrigé ! Encore ${manifests.size - all.size}.")
        return true
    }

    /**
     * A port quest is ready when done reaches its size. Quests above 2 are never ready.
     */
    fun questReady(): Boolean {
        if (!progress.accepted) return false
        return when (progress.quest) {
            0 -> progress.done.size == crates.size
            1 -> progress.done.size == manifests.size
            2 -> progress.done.size == words.count { it.order >= 0 }
            else -> false
        }
    }

    /**
     * Gives (done, total) for the port quest in progress, and (0, 0) once all three are finished.
     */
    fun questCount(): Pair<Int, Int> = when (progress.quest) {
        0 -> progress.done.size to crates.size
        1 -> progress.done.size to manifests.size
        2 -> progress.done.size to words.count { it.order >= 0 }
        else -> 0 to 0
    }

    fun accept() {
        // Ignored after the port is finished or while a quest is accepted. Otherwise done and held
        // are cleared, so each quest starts empty.
        if (progress.quest >= 3 || progress.accepted) return
        save(progress.copy(accepted = true, done = emptyList(), held = null))
        say(when (progress.quest) {
            0 -> "C'est parti ! Touche une caisse pour la prendre."
            1 -> "Les manifestes sont sur le quai. Allons les lire !"
            else -> "Cherche le premier mot de la phrase."
        })
    }

    /** Valide la quête du gardien. Retourne vrai quand le port vient d'être fini et récompensé. */
    fun validate(): Boolean {
        if (!questReady()) return false
        val next = progress.quest + 1
        // Progress is replaced by a new IsleProgress built from the next quest number alone,
        // dropping the done list of the finished quest.
        save(IsleProgress(next))
        Fx.party(next == 3)
        if (next < 3) {
            say("Quête validée ! Gaspard a une nouvelle mission pour toi.")
            onValidated?.invoke(false)
            return false
        }
        // finishIsle decides whether the reward is granted, and its result is what callers
        // receive.
        val awarded = store.finishIsle(kid, "port", 5)
        // Read before portDone is set, so openKey is bumped only the first time the port is
        // finished.
        val firstDone = !portDone
        portDone = true
        // Rebuilt after portDone changes, because that opens the numbers island to walking and
        // toggles the anchor and portal visibility.
        rebuildWalk()
        if (firstDone) openKey.intValue++
        tick.intValue++
        say(if (awarded) "On a sauvé le port des mots ! Une ancre dorée t'attend au ${World.place(kid)}, et l'île des nombres est ouverte."
            else "Le port des mots est fini, bravo !")
        onValidated?.invoke(awarded)
        return awarded
    }

    // --- accès par île ---

    /** L'île où l'enfant se trouve s'il est au port, sinon l'île des nombres si elle est ouverte. */
    fun activeIsle(): String {
        // Standing on the port wins. Anywhere else, the numbers island is chosen once it is open,
        // even if the player is not on it.
        val here = map.isleAt(x.toInt(), y.toInt())?.id
        if (here == "port") return "port"
        return if (numOpen) "nombres" else "port"
    }
    fun progressOf(isle: String) = if (isle == "nombres") numProgress else progress
    fun questsOf(isle: String) = if (isle == "nombres") numQuests else quests
    fun keeperOf(isle: String) = if (isle == "nombres") "Firmin" else "Gaspard"
    fun shortGoalOf(isle: String, quest: Int): String =
        if (isle == "nombres") Numbers.shortGoal(hard, quest) else Port.shortGoal(hard, quest)

    /** La quête en cours de l'île est-elle prête à être validée ? */
    fun readyOf(isle: String): Boolean = if (isle == "nombres")
        /**
         * Numbers readiness compares done with the target count of the current quest.
         */
        numProgress.accepted && numProgress.quest < 3 &&
            numProgress.done.size == Numbers.targets(hard, numProgress.quest).size
        else questReady()

    /** Progrès (fait, total) de la quête en cours. */
    fun countOf(isle: String): Pair<Int, Int> = if (isle == "nombres") {
        if (numProgress.quest >= 3) 0 to 0 else numProgress.done.size to Numbers.targets(hard, numProgress.quest).size
    } else {
        questCount()
    }

    fun acceptIn(isle: String) {
        if (isle == "nombres") {
            // Accepting here needs the island open, a quest left and none accepted. It goes
            // through saveNum, which does not rebuild the walk grid.
            if (numProgress.quest < 3 && !numProgress.accepted && numOpen) {
                saveNum(numProgress.copy(accepted = true, done = emptyList(), held = null))
                say(if (Numbers.cargo(hard, numProgress.quest))
                    "Allons sur le quai, les barques attendent !"
                    else "Les arches sont en haut de l'île, à côté du tas de pierres.")
            }
        } else accept()
    }

    fun validateIn(isle: String): Boolean {
        // Port requests go to validate. The numbers branch mirrors it but has no openKey bump.
        if (isle != "nombres") return validate()
        if (!readyOf("nombres")) return false
        val next = numProgress.quest + 1
        saveNum(IsleProgress(next))
        Fx.party(next == 3)
        if (next < 3) { say("Quête validée ! Firmin a une nouvelle mission pour toi."); onValidated?.invoke(false); return false }
        val awarded = store.finishIsle(kid, "nombres", 5)
        // numDone controls the gold arch's visibility, hence the rebuild just after.
        numDone = true
        rebuildWalk()
        tick.intValue++
        say(if (awarded) "L'île des nombres est réparée ! Une arche dorée t'attend au ${World.place(kid)}."
            else "L'île des nombres est finie, bravo !")
        onValidated?.invoke(awarded)
        return awarded
    }

    // --- Numbers (Firmin) : cargaisons sur le quai, arches en haut de l'île ---

    private fun numTask(o: IsleObject) {
        if (numProgress.quest >= 3) { say("Les arches et les barques sont en ordre, merci à toi !"); return }
        if (!numProgress.accepted) {
            say("Va d'abord voir Firmin, le cantonnier.")
            show("Parle d'abord à Firmin, le cantonnier.")
            return
        }
        // A null task means the tapped object is not part of the current quest, so the child is
        // pointed to the right kind of object instead.
        val task = Numbers.task(hard, numProgress.quest, o.id)
        if (task == null) {
            say(if (Numbers.cargo(hard, numProgress.quest))
                    "Pour cette quête, ce sont les cargaisons du quai."
                else "Pour cette quête, ce sont les arches, en haut de l'île.")
            return
        }
        if (o.id in numProgress.done) { say("Celle-là est déjà juste."); return }
        panel.value = Panel.Count(task)
    }

    /**
     * Returns the check message on a wrong answer, keeping the panel open, and null once the task
     * is recorded.
     */
    fun submit(task: Numbers.Task, values: IntArray): String? {
        task.check(values)?.let { Sfx.bad(); say(it); return it }
        val all = numProgress.done + task.id
        saveNum(numProgress.copy(done = all))
        panel.value = null
        Sfx.good()
        val total = Numbers.targets(hard, numProgress.quest).size
        say(if (all.size == total) "C'est juste ! Retourne voir Firmin."
            else "C'est juste ! Encore ${total - all.size}.")
        return null
    }

    fun place(tx: Float, ty: Float) {
        // Moves the player to an exact point with the companion one tile to the left, and cancels
        // any walk or queued action.
        x = tx; y = ty; bx = tx - 1f; by = ty; path = emptyList(); pending = null
        tick.intValue++
    }

    private fun startMoving() { walking = true; moving.value = true }
    // --- sauvegarde (via Store) ---

    private fun save(p: IsleProgress) {
        // progress is assigned before rebuildWalk because visible reads it. Saving can show or
        // hide crates whose footprints block tiles.
        progress = p
        store.setIsleState(kid, "port", p.json())
        rebuildWalk()
        tick.intValue++
    }

    private fun saveNum(p: IsleProgress) {
        // Unlike save, this does not rebuild the grid. validateIn rebuilds it when the island is
        // finished.
        numProgress = p
        store.setIsleState(kid, "nombres", p.json())
        tick.intValue++
    }

    companion object {
        /**
         * step moves the companion at 4.62, which is 1.1 × SPEED, so it catches up with a walking
         * player.
         */
        const val FOLLOW = 1.3f   // distance à laquelle le compagnon suit le joueur
        const val SPEED = 4.2f    // vitesse de marche du joueur
    }
}
