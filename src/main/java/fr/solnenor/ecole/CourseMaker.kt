/*
 * CourseMaker builds a Course for a given index. Indexes 1–4 and 6–15 have hand-written scripts,
 * 16 up to Blocs.COURSES get a script generated from THEMES and a seeded Dice, and every other
 * index takes the fallback script. A script is a chain of calls on one CourseBuilder, which keeps
 * a depth cursor z and a height y, writes blocks into solids and decorations into decor, and
 * appends movers, gates, checkpoints and route waypoints as it goes. Order matters: build spawns
 * at the first checkpoint and needs goal set, so a script has to lay a checkpoint early and end
 * with goalPad. build then adds clouds and flowers, which read the final z and solids. Dice and
 * Random are seeded from the index, so the same index always yields the same course.
 */
package fr.solnenor.ecole

import kotlin.math.roundToInt
import kotlin.random.Random

/**
 * Builds the courses: fixed layouts for the early ones, seeded variations
 * from course 16 on.
 *
 * A course is written as a script (pads, gates, checkpoints, movers) and the
 * builder turns that script into a Course, recording a route of waypoints
 * along the way.
 */
object CourseMaker {

    /**
     * The when branch only runs the script; the name is attached at the end, so a script decides
     * geometry only.
     */
    fun make(n: Int): Course {
        val b = CourseBuilder(n)
        when (n) {
            1 -> {
                // Layout fields are read each time a pad is laid (width defaults to w at call
                // time), so they must be set before the first piece. Trace: checkpoint(d = 5, gap
                // = 0) fills z 0..4 at y 0 with its flag at z 2, then z = 5.
                b.w = 5; b.checkpoint(d = 5, gap = 0)
                // Continuing from z = 5: pad(3) takes z 6..8; the raised pad takes z 10..12 at y
                // 1; the gate pad takes z 14..19 with its pole wall at z 17.
                b.pad(3); b.pad(3, gap = 1, dy = 1); b.gate(); b.checkpoint()
                b.pad(3, gap = 2); b.pad(3, gap = 1, dy = -1); b.gate(); b.checkpoint()
                b.pad(3, gap = 1, dy = 1); b.pad(3, gap = 2); b.gate(); b.goalPad()
            }
            2 -> {
                b.w = 5; b.top = BlockKind.SAND; b.checkpoint(d = 5, gap = 0)
                // Ferry trace from z = 5: pad(3, gap = 2) takes z 7..9, leaving z = 10. The ferry
                // then shuttles between z 10 and z 14, and its landing pad starts at z 16.
                b.pad(3, gap = 2); b.ferry(len = 6, period = 6f); b.gate(); b.checkpoint()
                b.pad(3, gap = 1, dy = 1); b.pad(3, gap = 2); b.ferry(len = 7, period = 6.5f); b.gate(); b.checkpoint()
                b.pad(3, gap = 2, dy = -1); b.pad(3, gap = 1, dy = 1); b.gate(); b.goalPad()
            }
            3 -> {
                b.w = 3; b.top = BlockKind.STONE; b.under = BlockKind.STONE; b.checkpoint(d = 5, gap = 0)
                // Lift trace from z = 5: pad(3, gap = 2) takes z 7..9. The lift deck sits at z 10
                // and rises from y 0 to y 3, and the landing pad takes z 12..15 at y 3.
                b.pad(3, gap = 2); b.lift(h = 3, period = 6f); b.gate(); b.checkpoint()
                b.pad(2, gap = 1, dy = 1); b.pad(2, gap = 2); b.ferry(len = 6, period = 6f); b.gate(); b.checkpoint()
                b.lift(h = 4, period = 7f); b.pad(3, gap = 2); b.gate(); b.goalPad()
            }
            4 -> {
                b.w = 3; b.top = BlockKind.ICE; b.under = BlockKind.STONE; b.checkpoint(d = 5, gap = 0)
                b.pad(2, gap = 2); b.pad(2, gap = 2); b.pad(2, gap = 1, dy = 1); b.gate(); b.checkpoint()
                b.ferry(len = 8, period = 7f); b.pad(2, gap = 2, dy = -1); b.gate(); b.checkpoint()
                b.lift(h = 3, period = 6f); b.pad(2, gap = 2); b.pad(2, gap = 1, dy = 1); b.gate(); b.checkpoint()
                b.pad(2, gap = 2); b.ferry(len = 7, period = 6f); b.gate(); b.goalPad()
            }
            // No branch matches 5, so course 5 is built from the else fallback script.
            6 -> {
                b.w = 5; b.top = BlockKind.SAND; b.checkpoint(d = 5, gap = 0)
                b.pad(3, gap = 2); b.pad(3, gap = 1, dy = 1); b.gate()
                b.checkpoint(); b.pad(3, gap = 2); b.pad(3, gap = 2, dy = -1); b.gate()
                b.checkpoint(); b.ferry(len = 6, period = 6f); b.pad(3, gap = 1, dy = 1); b.gate()
                b.checkpoint(); b.pad(3, gap = 2); b.pad(3, gap = 1, dy = 1); b.pad(3, gap = 2); b.gate()
                b.checkpoint(); b.pad(3, gap = 2, dy = -1); b.ferry(len = 7, period = 6.5f); b.gate()
                b.checkpoint(); b.pad(3, gap = 1, dy = 1); b.pad(3, gap = 2); b.gate(); b.goalPad()
            }
            7 -> {
                b.w = 3; b.top = BlockKind.STONE; b.under = BlockKind.STONE; b.checkpoint(d = 5, gap = 0)
                b.pad(2, gap = 1, dy = 1); b.pad(2, gap = 1, dy = 1); b.gate(); b.checkpoint()
                b.pad(2, gap = 1, dy = 1); b.pad(2, gap = 2); b.pad(2, gap = 1, dy = 1); b.gate(); b.checkpoint()
                b.pad(2, gap = 2, dy = -1); b.pad(2, gap = 2, dy = -1); b.gate(); b.checkpoint()
                b.lift(h = 3, period = 6f); b.pad(2, gap = 2); b.gate(); b.checkpoint()
                b.pad(2, gap = 1, dy = 1); b.pad(2, gap = 1, dy = 1); b.pad(2, gap = 2); b.gate(); b.checkpoint()
                b.pad(2, gap = 2, dy = -1); b.pad(2, gap = 2); b.gate(); b.goalPad()
            }
            8 -> {
                b.w = 5; b.top = BlockKind.GRASS; b.checkpoint(d = 5, gap = 0)
                b.pad(3, gap = 2); b.ferry(len = 6, period = 6f); b.gate(); b.checkpoint()
                b.ferry(len = 7, period = 6.5f); b.pad(3, gap = 2); b.gate(); b.checkpoint()
                b.pad(3, gap = 1, dy = 1); b.ferry(len = 8, period = 7f); b.gate(); b.checkpoint()
                b.ferry(len = 6, period = 5.5f); b.ferry(len = 7, period = 6.5f); b.gate(); b.checkpoint()
                b.pad(3, gap = 2, dy = -1); b.ferry(len = 8, period = 7f); b.gate(); b.checkpoint()
                b.pad(3, gap = 2); b.pad(3, gap = 1, dy = 1); b.gate(); b.goalPad()
            }
            9 -> {
                b.w = 3; b.top = BlockKind.STONE; b.under = BlockKind.STONE; b.checkpoint(d = 5, gap = 0)
                b.pad(3, gap = 2); b.lift(h = 3, period = 6f); b.gate(); b.checkpoint()
                b.lift(h = 4, period = 7f); b.pad(2, gap = 2); b.gate(); b.checkpoint()
                b.pad(2, gap = 1, dy = 1); b.lift(h = 3, period = 6f); b.gate(); b.checkpoint()
                b.pad(2, gap = 2, dy = -1); b.pad(2, gap = 2, dy = -1); b.lift(h = 4, period = 7f); b.gate(); b.checkpoint()
                b.lift(h = 3, period = 6.5f); b.ferry(len = 6, period = 6f); b.gate(); b.checkpoint()
                b.pad(2, gap = 2); b.lift(h = 4, period = 7f); b.gate(); b.goalPad()
            }
            10 -> {
                b.w = 3; b.top = BlockKind.ICE; b.under = BlockKind.STONE; b.checkpoint(d = 5, gap = 0)
                b.pad(2, gap = 2); b.pad(2, gap = 2); b.gate(); b.checkpoint()
                b.pad(2, gap = 1, dy = 1); b.pad(2, gap = 2); b.pad(2, gap = 2, dy = -1); b.gate(); b.checkpoint()
                b.ferry(len = 7, period = 6.5f); b.pad(2, gap = 2); b.gate(); b.checkpoint()
                b.pad(2, gap = 2); b.pad(2, gap = 2); b.pad(2, gap = 1, dy = 1); b.gate(); b.checkpoint()
                b.lift(h = 3, period = 6f); b.pad(2, gap = 2); b.gate(); b.checkpoint()
                b.pad(2, gap = 2, dy = -1); b.ferry(len = 8, period = 7f); b.gate(); b.goalPad()
            }
            11 -> {
                b.w = 3; b.top = BlockKind.GRASS; b.checkpoint(d = 5, gap = 0)
                b.pad(2, gap = 2); b.pad(2, gap = 1, dy = 1); b.pad(2, gap = 2); b.gate(); b.checkpoint()
                b.lift(h = 4, period = 7f); b.ferry(len = 7, period = 6.5f); b.gate(); b.checkpoint()
                b.pad(2, gap = 2, dy = -1); b.pad(2, gap = 2); b.pad(2, gap = 1, dy = 1); b.gate(); b.checkpoint()
                b.ferry(len = 8, period = 7f); b.pad(2, gap = 2); b.gate(); b.checkpoint()
                b.pad(2, gap = 1, dy = 1); b.lift(h = 3, period = 6f); b.pad(2, gap = 2); b.gate(); b.checkpoint()
                b.pad(2, gap = 2, dy = -1); b.pad(2, gap = 2, dy = -1); b.gate(); b.goalPad()
            }
            12 -> {
                b.w = 3; b.top = BlockKind.SAND; b.checkpoint(d = 5, gap = 0)
                b.lift(h = 3, period = 6f); b.pad(2, gap = 2); b.gate(); b.checkpoint()
                b.ferry(len = 7, period = 6.5f); b.lift(h = 4, period = 7f); b.gate(); b.checkpoint()
                b.pad(2, gap = 2); b.pad(2, gap = 2); b.pad(2, gap = 1, dy = 1); b.gate(); b.checkpoint()
                b.ferry(len = 8, period = 7f); b.pad(2, gap = 2, dy = -1); b.gate(); b.checkpoint()
                b.lift(h = 4, period = 7f); b.pad(2, gap = 2); b.pad(2, gap = 2); b.gate(); b.checkpoint()
                b.pad(2, gap = 2, dy = -1); b.ferry(len = 7, period = 6f); b.gate(); b.goalPad()
            }
            13 -> {
                b.w = 3; b.top = BlockKind.STONE; b.under = BlockKind.STONE; b.checkpoint(d = 5, gap = 0)
                b.pad(2, gap = 2, dy = -1); b.pad(2, gap = 2, dy = -1); b.lift(h = 4, period = 7f); b.gate(); b.checkpoint()
                b.pad(2, gap = 2); b.ferry(len = 8, period = 7f); b.gate(); b.checkpoint()
                b.pad(2, gap = 1, dy = 1); b.pad(2, gap = 1, dy = 1); b.pad(2, gap = 2); b.gate(); b.checkpoint()
                b.pad(2, gap = 2, dy = -1); b.lift(h = 3, period = 6f); b.ferry(len = 7, period = 6.5f); b.gate(); b.checkpoint()
                b.pad(2, gap = 2); b.pad(2, gap = 2); b.pad(2, gap = 2, dy = -1); b.gate(); b.checkpoint()
                b.lift(h = 4, period = 7f); b.pad(2, gap = 2); b.gate(); b.goalPad()
            }
            14 -> {
                b.w = 3; b.top = BlockKind.ICE; b.under = BlockKind.STONE; b.checkpoint(d = 5, gap = 0)
                b.pad(2, gap = 2); b.lift(h = 3, period = 6f); b.pad(2, gap = 2); b.gate(); b.checkpoint()
                b.pad(2, gap = 1, dy = 1); b.pad(2, gap = 2); b.ferry(len = 8, period = 7f); b.gate(); b.checkpoint()
                b.lift(h = 4, period = 7f); b.pad(2, gap = 2, dy = -1); b.gate(); b.checkpoint()
                b.pad(2, gap = 2); b.pad(2, gap = 1, dy = 1); b.pad(2, gap = 2); b.pad(2, gap = 2); b.gate(); b.checkpoint()
                b.ferry(len = 7, period = 6.5f); b.lift(h = 3, period = 6f); b.gate(); b.checkpoint()
                b.pad(2, gap = 2, dy = -1); b.pad(2, gap = 2); b.pad(2, gap = 1, dy = 1); b.gate(); b.goalPad()
            }
            15 -> {
                b.w = 3; b.top = BlockKind.GRASS; b.checkpoint(d = 5, gap = 0)
                b.pad(2, gap = 2); b.pad(2, gap = 1, dy = 1); b.ferry(len = 7, period = 6.5f); b.gate(); b.checkpoint()
                b.lift(h = 4, period = 7f); b.pad(2, gap = 2); b.pad(2, gap = 2, dy = -1); b.gate(); b.checkpoint()
                b.ferry(len = 8, period = 7f); b.pad(2, gap = 1, dy = 1); b.gate(); b.checkpoint()
                b.pad(2, gap = 2); b.lift(h = 3, period = 6f); b.ferry(len = 7, period = 6f); b.gate(); b.checkpoint()
                b.pad(2, gap = 2); b.pad(2, gap = 2); b.pad(2, gap = 1, dy = 1); b.pad(2, gap = 2, dy = -1); b.gate(); b.checkpoint()
                b.lift(h = 4, period = 7f); b.pad(2, gap = 2); b.ferry(len = 8, period = 7f); b.gate(); b.goalPad()
            }
            in 16..Blocs.COURSES -> extra(b, n)
            else -> {
                // Fallback layout for any index without one of its own
                b.w = 3; b.top = BlockKind.GRASS; b.checkpoint(d = 5, gap = 0)
                b.pad(2, gap = 2); b.pad(2, gap = 1, dy = 1); b.ferry(len = 7, period = 6.5f); b.gate(); b.checkpoint()
                b.lift(h = 4, period = 7f); b.pad(2, gap = 2); b.pad(2, gap = 2, dy = -1); b.gate(); b.checkpoint()
                b.pad(2, gap = 1, dy = 1); b.ferry(len = 8, period = 7f); b.gate(); b.checkpoint()
                b.pad(2, gap = 2); b.lift(h = 3, period = 6f); b.pad(2, gap = 2); b.gate()
                // The fourth gate is followed directly by the goal pad, with no checkpoint between
                // them.
                b.goalPad()
            }
        }
        // The name index is clamped, so n ≤ 1 gets the first name and any n past the list gets the
        // last. If NAMES were empty, coerceIn(0, -1) would throw IllegalArgumentException.
        return b.build(Blocs.NAMES[(n - 1).coerceIn(0, Blocs.NAMES.lastIndex)])
    }

    /** Gates on an extra course (7 on the first, then one more every nine). */
    fun extraGates(n: Int): Int = (n - 16) / 9 + 7

    /**
     * Gates on any course: computed for the generated courses, counted from
     * an actual build for the others.
     */
    fun gateCount(n: Int): Int =
        if (n in 16..Blocs.COURSES) extraGates(n) else make(n).gates.size

    // --- generated courses ---------------------------------------------------

    private enum class Step { FLAT, UP, DOWN, ZIG, BEAM, FERRY, LIFT, DROP, STONES, DOUBLE }

    /** Surface, subsoil, width and favourite step of a generated course. */
    private class Theme(val top: BlockKind, val under: BlockKind, val w: Int, val fav: Step)

    /**
     * Holds one theme per generated course, read as THEMES[index - 16]. Entry 0 belongs to course
     * 16, and the 35 entries reach course 50.
     */
    private val THEMES = listOf(
        Theme(BlockKind.SAND, BlockKind.DIRT, 3, Step.FERRY),
        Theme(BlockKind.STONE, BlockKind.STONE, 3, Step.UP),
        Theme(BlockKind.SAND, BlockKind.DIRT, 5, Step.FERRY),
        Theme(BlockKind.GRASS, BlockKind.DIRT, 3, Step.LIFT),
        Theme(BlockKind.ICE, BlockKind.STONE, 3, Step.ZIG),
        Theme(BlockKind.GRASS, BlockKind.DIRT, 3, Step.UP),
        Theme(BlockKind.ICE, BlockKind.STONE, 3, Step.DOWN),
        Theme(BlockKind.SAND, BlockKind.DIRT, 3, Step.FERRY),
        Theme(BlockKind.GRASS, BlockKind.DIRT, 3, Step.ZIG),
        Theme(BlockKind.STONE, BlockKind.STONE, 3, Step.LIFT),
        Theme(BlockKind.SAND, BlockKind.DIRT, 3, Step.FLAT),
        Theme(BlockKind.STONE, BlockKind.STONE, 3, Step.UP),
        Theme(BlockKind.LEAF, BlockKind.DIRT, 3, Step.BEAM),
        Theme(BlockKind.ICE, BlockKind.STONE, 3, Step.DROP),
        Theme(BlockKind.STONE, BlockKind.STONE, 3, Step.FERRY),
        Theme(BlockKind.STONE, BlockKind.STONE, 3, Step.BEAM),
        Theme(BlockKind.GRASS, BlockKind.DIRT, 3, Step.ZIG),
        Theme(BlockKind.ICE, BlockKind.STONE, 3, Step.LIFT),
        Theme(BlockKind.LEAF, BlockKind.DIRT, 3, Step.STONES),
        Theme(BlockKind.STONE, BlockKind.STONE, 3, Step.UP),
        Theme(BlockKind.SAND, BlockKind.DIRT, 3, Step.DOUBLE),
        Theme(BlockKind.GRASS, BlockKind.DIRT, 3, Step.UP),
        Theme(BlockKind.STONE, BlockKind.STONE, 3, Step.UP),
        Theme(BlockKind.SAND, BlockKind.DIRT, 3, Step.LIFT),
        Theme(BlockKind.ICE, BlockKind.STONE, 3, Step.UP),
        Theme(BlockKind.LEAF, BlockKind.DIRT, 3, Step.BEAM),
        Theme(BlockKind.STONE, BlockKind.STONE, 3, Step.ZIG),
        Theme(BlockKind.ICE, BlockKind.STONE, 3, Step.STONES),
        Theme(BlockKind.STONE, BlockKind.STONE, 3, Step.ZIG),
        Theme(BlockKind.GRASS, BlockKind.DIRT, 3, Step.DOUBLE),
        Theme(BlockKind.STONE, BlockKind.STONE, 3, Step.LIFT),
        Theme(BlockKind.SAND, BlockKind.DIRT, 3, Step.DROP),
        Theme(BlockKind.ICE, BlockKind.STONE, 3, Step.BEAM),
        Theme(BlockKind.GRASS, BlockKind.DIRT, 3, Step.UP),
        Theme(BlockKind.GRASS, BlockKind.DIRT, 3, Step.LIFT),
    )

    /**
     * Produces the whole generated script into b: an opening checkpoint, extraGates(index) gates
     * each made of n steps, and a goal pad. Every random choice comes from one Dice, so the draw
     * order below fixes the layout.
     */
    private fun extra(b: CourseBuilder, index: Int) {
        val t = THEMES[index - 16]
        b.w = t.w; b.top = t.top; b.under = t.under
        // The seed depends only on the index. Course 16 uses 16 * 7919 + 17 = 126721.
        val rng = Dice(index * 7919 + 17)
        // Which steps are available, and how many steps each gate has
        // (one of which is always the theme's favourite).
        val pool = arrayListOf(Step.FLAT, Step.UP, Step.DOWN, Step.FERRY, Step.LIFT)
        // The pool grows with the index: five steps at 16, ZIG from 19, DROP from 24, BEAM from
        // 28, STONES from 34 and DOUBLE from 36, giving ten steps. The theme's favourite is placed
        // by fav whether or not it is in the pool yet.
        if (index >= 19) pool += Step.ZIG
        if (index >= 24) pool += Step.DROP
        if (index >= 28) pool += Step.BEAM
        if (index >= 34) pool += Step.STONES
        if (index >= 36) pool += Step.DOUBLE
        // Course 28 gives 3 + 12 / 12 = 4 steps per gate; courses 40 and up give 5.
        val n = 3 + (index - 16) / 12 // 3, 4, then 5 steps per gate
        // seg is passed as len and only FLAT, UP, DOWN and ZIG use it. BEAM and STONES use fixed
        // depths, and movers use their own lengths.
        val seg = if (index < 22) 3 else 2 // the first six generated courses use longer pads
        // lastSide is shared by ZIG and BEAM and is never reset between gates, so side shifts
        // alternate across the whole course.
        var lastSide = 1

        // The local function closes over rng, b and lastSide. Any change to which steps draw from
        // rng, or how many draws they take, shifts every later choice on that course.
        fun step(len: Int, st: Step) {
            when (st) {
                // The gap is 2 when the draw falls below the threshold. At course 16 that is 3 of
                // 10 values (30%); at course 46 it is 3 + 30 / 5 = 9 of 10.
                Step.FLAT -> b.pad(len, gap = if (rng.next(10) < 3 + (index - 16) / 5) 2 else 1)
                // UP climbs only while y is below 9, so UP steps alone never lift the course above
                // 9; at 9 or higher it descends instead.
                Step.UP -> if (b.y >= 9) b.pad(len, gap = 2, dy = -1) else b.pad(len, gap = 1, dy = 1)
                // DOWN mirrors UP: at y -5 or lower it climbs, so DOWN steps alone never take the
                // course below -5.
                Step.DOWN -> if (b.y <= -5) b.pad(len, gap = 1, dy = 1) else b.pad(len, gap = 2, dy = -1)
                Step.ZIG -> {
                    // The first pad is centred 2 columns to the side (x +2 when lastSide is 1) and
                    // the second returns to centre, so the route snakes.
                    b.pad(len, dir = 2 * lastSide); b.pad(len); lastSide = -lastSide
                }
                Step.BEAM -> { // a one-block-wide beam off to the side, then back to centre
                    // Width 1 gives halfOf(1) = 0..0, a single column. The 4-deep beam sits one
                    // column off centre and the 3-deep beam is back on the centre column.
                    b.pad(4, width = 1, dir = lastSide); b.pad(3, width = 1); lastSide = -lastSide
                }
                Step.STONES -> repeat(3) { // three one-block-deep stepping pads
                    // Each stone gets the default gap 1, so the three one-deep pads are separated
                    // by one-block holes. They keep the full course width until course 44, then
                    // shrink to a single block.
                    b.pad(1, width = if (index >= 44) 1 else b.w)
                }
                // index - 16 is the difficulty value that ferryNow and liftNow scale lengths and
                // periods with.
                Step.FERRY -> ferryNow(rng, index - 16, b)
                Step.LIFT -> liftNow(rng, index - 16, b, upFirst = true)
                Step.DROP -> liftNow(rng, index - 16, b, upFirst = false)
                Step.DOUBLE -> { // a short ferry, then a lift
                    ferryNow(rng, index - 16, b, short = true)
                    // The direction is drawn before liftNow makes its own draw, so a DOUBLE step
                    // takes two draws for the lift and none for the short ferry.
                    liftNow(rng, index - 16, b, upFirst = rng.next(2) == 0)
                }
            }
        }

        // The opening 5-deep checkpoint starts at z 0 and is where build places the spawn.
        b.checkpoint(d = 5, gap = 0)
        for (g in 0 until extraGates(index)) {
            // A checkpoint separates consecutive gates only; the opening checkpoint precedes gate
            // 0, and the last gate runs straight into the goal pad.
            if (g > 0) b.checkpoint()
            // fav is drawn once per gate, so exactly one slot is forced to the theme's favourite.
            // Random slots can still pick it again from the pool.
            val fav = rng.next(n)
            for (s in 0 until n) {
                // A pool draw happens only for non-favourite slots, which is part of the fixed
                // draw order.
                step(seg, if (s == fav) t.fav else pool[rng.next(pool.size)])
            }
            b.gate()
        }
        b.goalPad()
    }

    /** Rounds a period to one decimal. */
    private fun r1(x: Float): Float = (x * 10.0f).roundToInt() / 10.0f

    /** A ferry ride of 6 to 9 blocks; [short] always gives 6. */
    private fun ferryNow(rng: Dice, i: Int, b: CourseBuilder, short: Boolean = false) {
        // Without short, the length is 6 plus a draw capped at 3. For i < 12 the draw is next(3),
        // giving 6..8; from i = 12 it is next(4) or more, reaching 9. Past i = 24 several draw
        // values collapse to 9, so long ferries grow more likely.
        val len = if (short) 6 else 6 + rng.next(3 + i / 12).coerceAtMost(3)
        // The period scales with length and shrinks with difficulty. len 6 at i 0 gives 5.7; len 9
        // at i 34 gives 9 * 0.678 = 6.102, rounded to 6.1.
        b.ferry(len = len, period = r1(len * (0.95f - i * 0.008f)))
    }

    /**
     * An elevator of 3 to 5 blocks. [upFirst] prefers going up unless that
     * would pass height 12; otherwise it goes down unless that would pass -8.
     */
    private fun liftNow(rng: Dice, i: Int, b: CourseBuilder, upFirst: Boolean) {
        // first is 3 or 4, or 4 or 5 for climbing lifts once i reaches 20 (course 36). The +1 only
        // applies when upFirst is true, so DROP lifts stay at 3..4.
        val first = rng.next(2) + 3 + if (i >= 20 && upFirst) 1 else 0
        // The sign of toward is the direction. With upFirst at y 9 and first 4, 13 exceeds 12, so
        // the lift goes down 4. Without upFirst at y -6 and first 3, -9 is below -8, so it goes up
        // 3.
        val toward = if (upFirst) if (b.y + first <= 12) first else -first
        else if (b.y - first < -8) first else -first
        // first 3 at i 0 gives 6.9; first 5 at i 34 gives 6 + 1.5 - 1.02 = 6.48, rounded to 6.5.
        b.lift(h = toward, period = r1(6f + 0.3f * first - 0.03f * i))
    }

    // --- the builder ---------------------------------------------------------

    private class CourseBuilder(val index: Int) {
        /**
         * Keyed by Course.key. A later put on the same cell overwrites the earlier block, which is
         * how CHECK and GOAL replace the surface laid by pad.
         */
        val solids = hashMapOf<Long, BlockKind>()
        /**
         * Flags and poles live here rather than in solids. flowers treats a decor cell like a
         * solid when checking the space above a block.
         */
        val decor = hashMapOf<Long, BlockKind>()
        val movers = arrayListOf<Mover>()
        /**
         * Each Gate is created with gates.size as its number, so numbers match list positions.
         */
        val gates = arrayListOf<Gate>()
        val checkpoints = arrayListOf<Vec3>()
        val route = arrayListOf<Waypoint>()
        /**
         * Parallel to checkpoints: entry i is the index in route of checkpoint i's waypoint.
         */
        val checkpointRoute = arrayListOf<Int>()
        /**
         * z is the next free depth after everything laid so far; y is the height of the current
         * surface.
         */
        var z = 0
        var y = 0
        /**
         * Read as the default width at each pad call, so changing w mid-script affects only later
         * pieces. Checkpoint flags, gate poles and the goal also size themselves from w.
         */
        var w = 5
        var top = BlockKind.GRASS
        var under = BlockKind.DIRT
        /**
         * Starts at 0 and only goes down. A pad of depth 3 or more at y 0 writes subsoil at y -2,
         * so minY reaches -2.
         */
        var minY = 0
        /**
         * Stays null until goalPad runs; build uses goal!!, so building without goalPad throws
         * NullPointerException.
         */
        var goal: Aabb? = null

        val cloudList = arrayListOf<Vec3>()
        val flowerList = arrayListOf<Vec3>()
        /**
         * Holds the shifted pad's centre column at surface height, so flowers never land on the
         * line a ZIG or BEAM route follows.
         */
        val path = hashSetOf<Long>() // side-path blocks, kept free of flowers

        /**
         * Every block write goes through here so that minY always tracks the lowest solid.
         */
        fun put(x: Int, wy: Int, wz: Int, k: BlockKind) {
            solids[Course.key(x, wy, wz)] = k; minY = minOf(minY, wy)
        }

        /**
         * Width 5 gives -2..2, width 3 gives -1..1 and width 1 gives 0..0. An even width such as 4
         * also gives -2..2, five columns.
         */
        fun halfOf(width: Int): IntRange { val half = width / 2; return -half..half }

        /**
         * Lays a pad `d` blocks deep after a `gap`, raised by `dy` and shifted
         * sideways by `dir`, and returns its z range. Inner blocks get a second
         * layer of subsoil.
         */
        fun pad(d: Int, gap: Int = 1, dy: Int = 0, width: Int = w, k: BlockKind = top, dir: Int = 0): IntRange {
            // gap and dy are applied before the range is taken, so the pad starts after the hole
            // and sits at the new height. gap 0 joins it to the previous piece.
            z += gap; y += dy
            val range = z until z + d
            for (wz in range) for (wx in halfOf(width)) {
                put(wx + dir, y, wz, k)
                put(wx + dir, y - 1, wz, under)
                // The third layer skips edge columns and the first and last rows. At width 3 and
                // depth 3 only the single middle block gets it; depth 2 or width 1 never does.
                if (kotlin.math.abs(wx) < width / 2 && wz > range.first && wz < range.last)
                    put(wx + dir, y - 2, wz, under)
            }
            // z is still the pad's first row here, so z + d / 2f is the pad's midpoint in depth (z
            // 6, d 3 gives 7.5). x is the centre of the shifted column.
            route += Waypoint(0.5f + dir, y + 1f, z + d / 2f)
            // Only the shifted centre column is marked; unshifted pads add nothing because flowers
            // already skips column 0.
            if (dir != 0) for (wz in range) path += Course.key(dir, y, wz)
            z += d
            return range
        }

        fun checkpoint(d: Int = 3, gap: Int = 1, dy: Int = 0) {
            // The checkpoint is an ordinary pad plus markers. The marker row wz is its middle: the
            // opening 5-deep pad at 0..4 gives wz 2.
            val rng = pad(d, gap, dy)
            val wz = rng.first + d / 2
            // Replaces the surface block at the centre of the middle row.
            put(0, y, wz, BlockKind.CHECK)
            // A two-block flag on the right edge
            decor[Course.key(halfOf(w).last, y + 1, wz)] = BlockKind.FLAG
            decor[Course.key(halfOf(w).last, y + 2, wz)] = BlockKind.FLAG
            checkpoints += Vec3(0.5f, y + 1f, wz + 0.5f)
            // pad has just appended the pad's midpoint waypoint, so lastIndex points at it.
            checkpointRoute += route.lastIndex // the checkpoint pad waypoint
        }

        /** A 6-deep pad with a wall of pole boxes and a threshold box before it. */
        fun gate(gap: Int = 1, dy: Int = 0) {
            // For a gate pad at z 14..19, wz is 17, so the pole wall covers z 17 to 18.
            val rng = pad(6, gap, dy)
            // Drops the midpoint waypoint pad just added (which sat at z first + 3.0) so the route
            // can pass the gate in two steps.
            route.removeAt(route.lastIndex) // replaced by the two waypoints below
            val wz = rng.first + 3
            val center = wz.toFloat()
            val poles = arrayListOf<Aabb>()
            // One unit box per column per height 1..3 above the deck: 9 boxes at width 3, 15 at
            // width 5.
            for (wx in halfOf(w)) for (h in 1..3) {
                poles += Aabb(wx.toFloat(), y + h.toFloat(), center,
                    wx + 1f, y + h + 1f, center + 1f)
            }
            // The threshold spans the full width, two blocks high, and runs from 1.6 before the
            // wall up to its front face.
            val threshold = Aabb(halfOf(w).first.toFloat(), y + 1f, center - 1.6f,
                halfOf(w).last + 1f, y + 3f, center)
            gates += Gate(gates.size, poles, threshold)
            route += Waypoint(0.5f, y + 1f, center - 0.8f)  // before the gate
            // Points 0.8 before the wall and 0.6 past its back face (center + 1), so consecutive
            // route points straddle the gate.
            route += Waypoint(0.5f, y + 1f, center + 1.6f)  // past the gate
        }

        /**
         * A platform that shuttles from `z` to `z+len-2`, followed by a
         * 4-deep landing pad.
         */
        fun ferry(len: Int, period: Float) {
            // No gap is added: the ferry's start z is the cursor, directly after the previous
            // piece.
            val zA = z
            // The two positions differ only in z, by len - 2. With zA 20 and len 6, the platform
            // shuttles between z 20 and z 24.
            movers += Mover(w, 1, 2,
                Vec3(halfOf(w).first.toFloat(), y.toFloat(), zA.toFloat()),
                Vec3(halfOf(w).first.toFloat(), y.toFloat(), (zA + len - 2).toFloat()),
                period, BlockKind.WOOD)
            // The boarding point is one block onto the ferry's start, and holdZ lies 0.9 before
            // zA, inside the last row of the previous pad.
            route += Waypoint(0.5f, y + 1f, zA + 1f, mover = movers.lastIndex, boardAtA = true,
                holdZ = zA - 0.9f)
            route += Waypoint(0.5f, y + 1f, zA + len - 1f, mover = movers.lastIndex, leaveAtB = true)
            // The cursor skips the whole ride, so z zA..zA+len-1 has no solid blocks. The landing
            // pad, with gap 0, starts at zA + len (z 26 in the example).
            z += len
            pad(4, gap = 0)
        }

        /**
         * An elevator that moves the deck `h` blocks (down when negative),
         * followed by a 4-deep landing pad at the new height.
         */
        fun lift(h: Int, period: Float) {
            // The lift keeps its depth and moves only in height, from y to y + h; a negative h
            // moves it down.
            val zA = z
            movers += Mover(w, 1, 2,
                Vec3(halfOf(w).first.toFloat(), y.toFloat(), zA.toFloat()),
                Vec3(halfOf(w).first.toFloat(), (y + h).toFloat(), zA.toFloat()),
                period, BlockKind.WOOD)
            route += Waypoint(0.5f, y + 1f, zA + 1f, mover = movers.lastIndex, boardAtA = true,
                holdZ = zA - 0.9f)
            // The leave point is at the lift's end height, directly above or below the boarding
            // point.
            route += Waypoint(0.5f, y + 1f + h, zA + 1f, mover = movers.lastIndex, leaveAtB = true)
            // The lift uses two rows of depth, then the landing pad's dy moves the cursor y to the
            // new height for every later piece.
            z += 2
            pad(4, gap = 0, dy = h)
        }

        /** A little tree: a trunk column and a leafy top */
        fun tree(wx: Int, wz: Int) {
            for (h in 1..2) decor[Course.key(wx, y + h, wz)] = BlockKind.WOOD
            for (dx in -1..1) for (dz in -1..1) for (h in 3..4)
                if (h == 3 || (dx == 0 && dz == 0))
                    decor[Course.key(wx + dx, y + h, wz + dz)] = BlockKind.LEAF
        }

        /** Scatters a deterministic sky over the course. */
        fun clouds() {
            // Seeded from the index, so clouds repeat exactly across builds; must run after the
            // script because it reads the final z.
            val rng = Random(index * 977)
            // Hand-written and fallback indexes get 14 clouds. Generated ones add one per 20
            // blocks of length, so z 200 gives 24.
            val n = if (index <= 15) 14 else 14 + z / 20
            repeat(n) {
                val side = if (rng.nextBoolean()) 1 else -1
                // nextInt's upper bound is exclusive: x is 9..25 on a random side, height 4..11,
                // and depth runs from 8 before the start to 9 past the end.
                cloudList += Vec3(side * rng.nextInt(9, 26).toFloat(),
                    rng.nextInt(4, 12).toFloat(), rng.nextInt(-8, z + 10).toFloat())
            }
        }

        /**
         * Scatters flowers on grass and sand away from the centre column and
         * the side paths, where the block above is free. Placement is a hash
         * of the block position, so every build gives the same flowers.
         */
        fun flowers() {
            for ((key, k) in solids) {
                if (k != BlockKind.GRASS && k != BlockKind.SAND) continue
                val wx = Course.kx(key); val wy = Course.ky(key); val wz = Course.kz(key)
                // Skips only column 0 and marked side-path cells; all other grass and sand columns
                // qualify.
                if (kotlin.math.abs(wx) < 1 || key in path) continue
                // A cell with a block or decoration directly above it, such as under a flag, gets
                // no flower.
                if (Course.key(wx, wy + 1, wz) in solids || Course.key(wx, wy + 1, wz) in decor) continue
                // Int multiplication wraps on overflow, so h can be negative; it depends only on
                // the block position.
                val h = (wx * 73856093) xor (wy * 19349663) xor (wz * 83492791)
                // ushr makes the shifted value non-negative, so the remainder is 0..2 and about
                // one cell in three passes.
                if (((h ushr 3) % 3) != 0) continue // a third of eligible cells bloom
                // h and 7 is 0..7, so the sideways jitter is (−3.5..3.5) × 0.05, within ±0.175 of
                // the block centre.
                flowerList += Vec3(wx + 0.5f + (((h and 7) - 3.5f) * 0.05f), wy + 1f, wz + 0.5f)
            }
        }

        /** The goal pad, its finish box and a flag pole. */
        fun goalPad() {
            // The goal pad is 5 deep with the default gap 1, and every surface block of it is
            // replaced by GOAL.
            val rng = pad(5)
            for (wx in halfOf(w)) for (wz in rng) put(wx, y, wz, BlockKind.GOAL)
            // The finish box runs from the second row to the far edge of the last row, two blocks
            // high. A pad at z 40..44 gives a box from z 41 to 45.
            goal = Aabb(halfOf(w).first.toFloat(), y + 1f, rng.first + 1f,
                halfOf(w).last + 1f, y + 1f + 2f, rng.last + 1f)
            // A wooden pole with a two-block flag
            for (h in 1..4) decor[Course.key(halfOf(w).last, y + h, rng.last)] = BlockKind.WOOD
            // The flag hangs one column inward from the pole top, at heights 3 and 4.
            decor[Course.key(halfOf(w).last - 1, y + 4, rng.last)] = BlockKind.FLAG
            decor[Course.key(halfOf(w).last - 1, y + 3, rng.last)] = BlockKind.FLAG
        }

        fun build(name: String): Course {
            // Both run after the script: clouds needs the final z, and flowers needs every solid
            // and decoration already placed.
            clouds(); flowers()
            // Spawn at the first checkpoint
            val spawn = checkpoints.first().copy()
            return Course(index, name, solids, decor, movers, gates, checkpoints, spawn,
                goal!!, route, checkpointRoute, minY, z, cloudList, flowerList)
        }
    }

    /**
     * Linear congruential generator on Int. The multiply and add wrap modulo 2^32; next takes bits
     * 16..30 (0..32767) and reduces them modulo k. k must be positive: next(0) throws
     * ArithmeticException, and next(1) is always 0.
     */
    private class Dice(seed: Int) {
        /**
         * The state advances on every next call and is shared by all draws for one generated
         * course.
         */
        private var s = seed
        /** A value in 0 until k from a small linear congruential generator. */
        fun next(k: Int): Int { s = s * 1103515245 + 12345; return (s ushr 16 and 0x7fff) % k }
    }
}
