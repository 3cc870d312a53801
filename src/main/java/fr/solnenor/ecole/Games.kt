/*
 * Builds the logic games section: a menu, a Sudoku on 4×4 or 6×6 grids, a "what comes next"
 * sequence quiz, and a memory card game. Each game reads its difficulty from the store by calling
 * skill with a game key. When a game ends it calls report with that key and a success flag, then
 * earn. Puzzle content comes from the generators makeSudoku and makeSeq, which the screens call
 * again for each new grid or question. The sequence and memory screens wrap their state in
 * key(round), so incrementing round discards every remembered value and starts a fresh game at the
 * level read at that moment.
 */
package fr.solnenor.ecole

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import kotlin.random.Random

@Composable
fun LogicMenu(kid: Kid, go: (Dest)->Unit, back: ()->Unit) {
    val store = LocalStore.current
    // The value is read but not used, which ties this composable to store.version so the menu
    // recomposes whenever that state changes.
    store.version.intValue
    Screen("Jeux de logique", kid, back) { pad ->
        BoxWithConstraints(Modifier.padding(pad).padding(horizontal = 20.dp)) {
            LogicMenuGrid(store, kid, go)
        }
    }
}

// --- SUDOKU ---
fun makeSudoku(level: Int): SudokuGrid {
    // Levels up to 3 give a 4×4 grid of 2×2 boxes. Higher levels give a 6×6 grid of boxes two rows
    // tall and three columns wide.
    val (n, br, bc) = if (level <= 3) Triple(4, 2, 2) else Triple(6, 2, 3)
    // The blank count grows with level. On 4×4 it is 6 at level 1 and 10 at level 3. On 6×6 it is
    // 10 at level 4 and 22 at level 8, and it is capped at 24 from level 9 on.
    val blanks = when (n) { 4 -> 4 + level * 2; else -> minOf(10 + (level - 4) * 3, 24) }
    // rows shuffled within shuffled bands, columns within shuffled stacks
    val rb = (0 until n / br).shuffled().flatMap { b -> (0 until br).shuffled().map { b * br + it } }
    // Columns are permuted the same way, by stacks. Moving whole bands or stacks, or lines within
    // one, keeps every row, column and box valid.
    val cb = (0 until n / bc).shuffled().flatMap { b -> (0 until bc).shuffled().map { b * bc + it } }
    val base = (0 until n).shuffled()
    // Row r and column c are the permuted indices, and (r % br * bc + r / br + c) % n picks a
    // pattern value that base then relabels. For 4×4 with no permutation the rows read 0123, 2301,
    // 1230, 3012, so each 2×2 box holds all four values.
    val sol = IntArray(n * n) { i -> base[(rb[i / n] % br * bc + rb[i / n] / br + cb[i % n]) % n] }
    // Every cell starts as given, then blanks distinct random cells are cleared.
    val given = BooleanArray(n * n) { true }
    (0 until n * n).shuffled().take(blanks).forEach { given[it] = false }
    return SudokuGrid(n, br, bc, sol, given)
}

@Composable
fun SudokuScreen(kid: Kid, back: () -> Unit) {
    val store = LocalStore.current
    // This value is not remembered, so the title follows the current skill on every recomposition,
    // while the grid built from it stays in gridState until a new one is requested.
    val level = store.skill(kid, "sudoku")
    // The grid is held as a State object so that conflict can read the current grid through it.
    val gridState = remember { mutableStateOf(makeSudoku(level)) }
    var grid by gridState
    // cells, sel and won are keyed on grid, so assigning a new grid resets the board to its givens
    // and clears the selection and the win flag. A cell holds a symbol index from 0 to n-1, or -1
    // when empty.
    val cells = remember(grid) { mutableStateListOf<Int>().apply { addAll(List(grid.n * grid.n) { i -> if (grid.given[i]) grid.solution[i] else -1 }) } }
    var sel by remember(grid) { mutableIntStateOf(-1) }
    var won by remember(grid) { mutableStateOf(false) }
    val n = grid.n
    // Young children on a 4×4 grid see fruit emoji. Otherwise index v is shown as the digit v+1.
    val syms = if (n == 4 && kid.young) listOf("🍎", "🍌", "🍇", "🍓") else (1..n).map { it.toString() }

    fun conflict(i: Int): Boolean = conflict(cells, n, gridState, i)
    // The effect restarts on every change to the cell contents. A win needs every cell filled with
    // no conflict anywhere, so any valid filling wins, even one that differs from grid.solution.
    // The won flag prevents a second report for the same grid.
    LaunchedEffect(cells.toList()) {
        if (!won && cells.all { it >= 0 } && (0 until n * n).none { conflict(it) }) { won = true; store.report(kid, "sudoku", true); store.earn(kid, 2) }
    }
    Screen("Sudoku · niveau $level", kid, back) { pad ->
        BoxWithConstraints(Modifier.padding(pad).fillMaxSize().padding(20.dp)) {
            // The board side is the smaller of the width and the height minus 110dp, which leaves
            // room below for the spacer and the keypad.
            val cs = minOf(maxWidth, maxHeight - 110.dp)
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                Column(Modifier.clip(RoundedCornerShape(6.dp)).border(BorderStroke(2.dp, Pal.ink), RoundedCornerShape(6.dp)).width(cs).background(Color.White)) {
                  for (i in 0 until n) {
                    Row(Modifier.height(cs / n)) {
                      for (j in 0 until n) {
                        // Only player-entered cells are marked bad. Given cells keep their normal
                        // colour even when they clash with an entry.
                        val idx = i * n + j; val g = grid.given[idx]; val bad = !g && conflict(idx)
                        val sb = Modifier.fillMaxHeight().weight(1f)
                        Box(sb.background(when { idx == sel -> Pal.pile; g -> Pal.desk; else -> Color.White })
                            .border(0.5.dp, Color(0xFFBBBBBB))
                            .clickable(enabled = !g && !won) { sel = idx }, contentAlignment = Alignment.Center) {
                            // The font is half a cell high. With a 300dp board and n = 6, the text
                            // is 25sp.
                            if (cells[idx] >= 0) Text(syms[cells[idx]], fontSize = (cs.value / n * 0.5f).sp,
                                fontWeight = if (g) FontWeight.ExtraBold else FontWeight.Bold,
                                color = when { bad -> Pal.bad; g -> Pal.ink; else -> Pal.mathC })
                        }
                      }
                    }
                  }
                }
                Spacer(Modifier.height(12.dp))
                // The new grid reads skill again, so a level change caused by the report takes
                // effect here. Because grid changes, cells, sel and won all reset.
                if (won) BigButton("Bravo ! Nouvelle grille ➜", onClick = { grid = makeSudoku(store.skill(kid, "sudoku")) })
                else Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    // Each button writes its symbol index into the selected cell and does nothing
                    // while sel is -1. The selection stays, so the same cell can be overwritten.
                    syms.forEachIndexed { v, s -> BigButton(s, Modifier.size(56.dp), color = Pal.logic, onClick = { if (sel >= 0) cells[sel] = v }) }
                    BigButton("⌫", Modifier.size(56.dp), color = Color(0xFF888888), onClick = { if (sel >= 0) cells[sel] = -1 })
                }
            }
        }
    }
}

/**
 * Returns true when cell i shares its value with another cell in the same row, column or box, and
 * false for an empty cell. The box origin rounds the row and column down to the box size. On 6×6
 * with 2×3 boxes, i = 17 is row 2, column 5, so its box spans rows 2–3 and columns 3–5.
 */
internal fun conflict(cells: List<Int>, n: Int, gridState: State<SudokuGrid>, i: Int): Boolean {
    val grid = gridState.value
    val v = cells[i]; if (v < 0) return false
    val r = i / n; val c = i % n
    // One loop checks the row, skipping column c, and the column, skipping row r.
    for (k in 0 until n) { if (k != c && cells[r * n + k] == v) return true; if (k != r && cells[k * n + c] == v) return true }
    val br = r / grid.br * grid.br; val bc = c / grid.bc * grid.bc
    for (rr in br until br + grid.br) for (cc in bc until bc + grid.bc) {
        if ((rr != r || cc != c) && cells[rr * n + cc] == v) return true
    }
    return false
}

// --- SUITES ---
fun makeSeq(level: Int, young: Boolean): Seq {
    val r = Random
    // Young children up to level 3 get emoji patterns. Level 1 repeats AB, level 2 ABC, and level
    // 3 AAB.
    if (young && level <= 3) {
        val pool = listOf("🔴", "🔵", "🟡", "🟢", "⭐", "🌸", "🐱", "🍎").shuffled()
        // The pattern starts at a random offset and runs to seven items. With AB and offset 1 the
        // indices read B A B A B A B, so six are shown and the answer is B.
        val pat = when (level) { 1 -> listOf(0, 1); 2 -> listOf(0, 1, 2); else -> listOf(0, 0, 1) }
            .let { base -> val off = r.nextInt(base.size); (0 until 7).map { pool[base[(it + off) % base.size]] } }
        val ans = pat.last()
        // The patterns use only pool[0..2]. The first four pool entries minus the answer always
        // leave three symbols, and the first two become distractors.
        val distract = (pool.take(4)).filter { it != ans }.take(2)
        return Seq(pat.dropLast(1), ans, (listOf(ans) + distract).shuffled(), "Cherche le motif qui se répète.")
    }
    // Young children continue from level - 3, so their level 4 matches level 1 for older children.
    // The rule number is clamped to 1..7.
    val lvl = if (young) level - 3 else level
    val (seq, hint) = when (lvl.coerceIn(1, 7)) {
        // Every rule yields six terms, and the sixth is the answer. For adding, a=3 and b=4 give
        // 3, 7, 11, 15, 19, 23.
        1 -> { val a = r.nextInt(1, 10); val b = r.nextInt(2, 6); (0 until 6).map { a + b * it } to "On ajoute $b à chaque fois." }
        // The start is 6b plus 0..9, so the last term is at least b: b=3, s=20 gives 20, 17, 14,
        // 11, 8, 5.
        2 -> { val b = r.nextInt(2, 6); val s = b * 6 + r.nextInt(0, 10); (0 until 6).map { s - b * it } to "On enlève $b à chaque fois." }
        // Shifting left doubles each term: a=3 gives 3, 6, 12, 24, 48, 96.
        3 -> { val a = r.nextInt(1, 4); (0 until 6).map { a shl it } to "On double à chaque fois." }
        // The steps alternate +b, then -c: start 5, b=4, c=2 gives 5, 9, 7, 11, 9, 13.
        4 -> { val b = r.nextInt(2, 6); val c = r.nextInt(1, 4); val l = mutableListOf(r.nextInt(1, 10)); for (i in 0 until 5) l.add(l.last() + if (i % 2 == 0) b else -c); l to "On ajoute $b, puis on enlève $c." }
        // The differences grow by one each step: start 2 gives 2, 3, 5, 8, 12, 17.
        5 -> { val l = mutableListOf(r.nextInt(1, 6)); for (i in 0 until 5) l.add(l.last() + i + 1); l to "On ajoute 1, puis 2, puis 3…" }
        // Each term is the sum of the previous two, starting from 1 and x: x=2 gives 1, 2, 3, 5,
        // 8, 13.
        6 -> { val l = mutableListOf(1, r.nextInt(1, 4)); for (i in 0 until 4) l.add(l.last() + l[l.size - 2]); l to "Chaque nombre est la somme des deux précédents." }
        else -> (1..6).map { it * it } to "Ce sont les carrés : 1×1, 2×2, 3×3…"
    }
    val ans = seq.last()
    // The candidates are the answer ±1 and ±2, plus the answer advanced by the last difference (at
    // least 1) plus one. Negative values and the answer itself are dropped. For an answer of 23
    // with a difference of 4 they are 24, 22, 25, 21, 28, and two are picked at random.
    val distract = listOf(ans + 1, ans - 1, ans + 2, ans - 2, ans + (seq[5] - seq[4]).coerceAtLeast(1) + 1).filter { it != ans && it >= 0 }
        .distinct().shuffled().take(2)
    return Seq(seq.dropLast(1).map { it.toString() }, ans.toString(), (distract.map { it.toString() } + ans.toString()).shuffled(), hint)
}

@Composable
fun SequenceScreen(kid: Kid, back: () -> Unit) {
    val store = LocalStore.current
    var round by remember { mutableIntStateOf(0) }
    key(round) {
        // The level stays fixed for all five questions and is re-read only when a new round
        // starts.
        val level = remember { store.skill(kid, "suite") }
        var q by remember { mutableIntStateOf(0) }; var good by remember { mutableIntStateOf(0) }
        var seq by remember { mutableStateOf(makeSeq(level, kid.young)) }
        var picked by remember { mutableStateOf<String?>(null) }
        Screen("Suites logiques · niveau $level", kid, back) { pad ->
            Column(Modifier.padding(pad).fillMaxSize().padding(24.dp).verticalScroll(rememberScrollState()),
                horizontalAlignment = Alignment.CenterHorizontally) {
                if (q >= 5) {
                    val won = good >= 4
                    // The effect fires once when the summary enters composition, so each game is
                    // reported and rewarded a single time: 3 for four or more correct answers,
                    // otherwise 1.
                    LaunchedEffect(Unit) { store.report(kid, "suite", won); store.earn(kid, if (won) 3 else 1, false) }
                    Text(if (won) "🏆" else "💪", fontSize = 72.sp)
                    Text("$good sur 5", fontSize = 32.sp, fontWeight = FontWeight.ExtraBold)
                    Text(if (won) "Bravo, ton cerveau chauffe !" else "Continue, tu progresses à chaque partie.",
                        fontSize = 20.sp, color = Pal.soft)
                    Spacer(Modifier.height(24.dp))
                    BigButton("Nouvelle partie ➜") { round++ }
                } else {
                    Text("Question ${q + 1} sur 5", color = Pal.soft)
                    Spacer(Modifier.height(12.dp))
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text("Qu'est-ce qui vient ensuite ?", fontSize = 26.sp, fontWeight = FontWeight.Bold)
                        ConsigneButton(kid, "Qu'est-ce qui vient ensuite ?", q)
                    }
                    Spacer(Modifier.height(24.dp))
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                        seq.shown.forEach { Text(it, fontSize = 36.sp, fontWeight = FontWeight.Bold); Text(",", fontSize = 30.sp, color = Pal.soft) }
                        Box(Modifier.size(64.dp).clip(RoundedCornerShape(14.dp)).border(3.dp, Pal.logic, RoundedCornerShape(14.dp)),
                            contentAlignment = Alignment.Center) { Text(picked ?: "?", fontSize = 32.sp, fontWeight = FontWeight.Bold) }
                    }
                    Spacer(Modifier.height(28.dp))
                    Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                        seq.choices.forEach { c ->
                            val bg = when { picked == null -> Pal.logic; c == seq.answer -> Pal.good; c == picked -> Pal.bad; else -> Color(0xFFB9BCCB) }
                            BigButton(c, Modifier.widthIn(min = 100.dp), color = bg) {
                                // Only the first tap counts until Suivant clears picked.
                                if (picked == null) { picked = c; if (c == seq.answer) { good++; Fx.party() } }
                            }
                        }
                    }
                    if (picked != null) {
                        Spacer(Modifier.height(20.dp))
                        Text(if (picked == seq.answer) cheer() else "La réponse était ${seq.answer}.", fontSize = 24.sp,
                            fontWeight = FontWeight.ExtraBold, color = if (picked == seq.answer) Pal.good else Pal.bad)
                        Text(seq.hint, fontSize = 19.sp)
                        Spacer(Modifier.height(16.dp))
                        BigButton("Suivant ➜") { q++; picked = null; seq = makeSeq(level, kid.young) }
                    }
                }
            }
        }
    }
}

// --- MÉMOIRE ---
@Composable
fun MemoryScreen(kid: Kid, back: () -> Unit) {
    val store = LocalStore.current
    var round by remember { mutableIntStateOf(0) }
    key(round) {
        val level = remember { store.skill(kid, "memory") }
        // The pair counts for levels 1 to 8 are 3, 4, 6, 8, 10, 12, 12, 12, with the level clamped
        // into that range.
        val pairs = listOf(3, 4, 6, 8, 10, 12, 12, 12)[level.coerceIn(1, 8) - 1]
        val pool = listOf("🪐", "🌍", "🚀", "🌙", "⭐", "☄️", "🦁", "🐘", "🦒", "🐬", "🦋", "🐢", "🌵", "🍄", "⚽", "🎨")
        // Each chosen emoji appears twice, and the deck is then shuffled. Cards are identified by
        // their index in the deck.
        val deck = remember { (pool.shuffled().take(pairs) * 2).shuffled() }
        // Holds the indices of the cards face up in the current attempt, at most two.
        val open = remember { mutableStateListOf<Int>() }
        val found = remember { mutableStateListOf<Int>() }
        var moves by remember { mutableIntStateOf(0) }
        val won = found.size == deck.size
        // With two cards up, the effect counts a move. A match moves both cards to found. A
        // mismatch waits 900 ms so both stay visible, then hides them.
        LaunchedEffect(open.toList()) {
            if (open.size == 2) {
                moves++
                if (deck[open[0]] == deck[open[1]]) found.addAll(open) else delay(900)
                open.clear()
            }
        }
        // While won is false the effect does nothing. When won turns true, the game counts as
        // passed within pairs*2 + 2 moves, which is 14 moves for 6 pairs.
        LaunchedEffect(won) { if (won) { store.report(kid, "memory", moves <= pairs * 2 + 2); store.earn(kid, 1) } }
        Screen("Mémoire · niveau $level", kid, back) { pad ->
            Column(Modifier.padding(pad).fillMaxSize().padding(20.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(if (won) "Bravo, tout est trouvé en $moves coups ! 🎉" else "Retrouve les paires. Coups : $moves",
                        fontSize = 20.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
                    if (!won) ConsigneButton(kid, "Retrouve les paires.")
                }
                Spacer(Modifier.height(12.dp))
                // 12 cards give a 4×3 grid, 16 give 8×2, 20 give 5×4, and 24 fall through to 6×4.
                val cols = when (deck.size) { 6 -> 3; 8 -> 4; 12 -> 4; 16 -> 8; 20 -> 5; else -> 6 }
                val rows = (deck.size + cols - 1) / cols
                Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.Center) {
                    // The aspect ratio is cols/rows and is fitted to the height constraint first,
                    // so all the square cards fit without scrolling.
                    LazyVerticalGrid(GridCells.Fixed(cols), Modifier.aspectRatio(cols.toFloat() / rows, true),
                        verticalArrangement = Arrangement.spacedBy(10.dp), horizontalArrangement = Arrangement.spacedBy(10.dp),
                        userScrollEnabled = false) {
                        items(deck.size) { i ->
                            val show = i in open || i in found
                            Box(Modifier.aspectRatio(1f).clickable {
                                // Taps are ignored while two cards are up (including during the
                                // mismatch delay), on a card that is already open, and on a
                                // matched card.
                                if (open.size < 2 && i !in open && i !in found) open.add(i)
                            }, contentAlignment = Alignment.Center) {
                                Text(if (show) deck[i] else "?", fontSize = 28.sp)
                            }
                        }
                    }
                }
                if (won) BigButton("Nouvelle partie ➜", Modifier.fillMaxWidth()) { round++ }
            }
        }
    }
}

/**
 * Concatenates k copies of the list in order. A k of zero or less gives an empty list.
 */
private operator fun <T> List<T>.times(k: Int): List<T> { val r = ArrayList<T>(); repeat(k) { r.addAll(this) }; return r }
