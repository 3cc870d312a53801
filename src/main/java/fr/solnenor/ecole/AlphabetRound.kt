package fr.solnenor.ecole

import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlin.random.Random

/** Un mot en cours de composition : l'ordre des tuiles est tiré une fois et ne
 *  change plus ensuite. */
class AlphabetRound(val word: String, distractors: Int, seed: Int) {
    class Tile(val id: Int, val letter: String)

    val letters = word.map { it.toString() }
    val slots: SnapshotStateList<String?> = mutableStateListOf<String?>().apply { repeat(letters.size) { add(null) } }
    val used = mutableStateListOf<Int>()
    val tiles: List<Tile>

    init {
        val rng = Random(seed)
        val pool = ("abcdefghijlmnoprstuv").map { it.toString() }
        // Distractors never share a letter with the word, so only word tiles can fill a slot. A
        // short pool yields fewer distractors than asked.
        val extra = pool.filter { it !in letters }.shuffled(rng).take(distractors)
        // Tile ids are positions in letters + extra taken before shuffling, so repeated letters
        // still get distinct ids, and ids below letters.size are the word's own letters.
        tiles = (letters + extra).mapIndexed { i, l -> Tile(i, l) }.shuffled(rng)
    }

    val done get() = slots.all { it != null }

    /** Place une tuile si elle correspond à la lettre de CE slot, sinon refuse. */
    fun place(tileId: Int, slot: Int?): Boolean {
        val t = tiles.firstOrNull { it.id == tileId } ?: return false
        // Checking used stops one tile from filling two slots.
        if (slot == null || slot !in slots.indices || slots[slot] != null || tileId in used) return false
        if (letters[slot] != t.letter) return false   // pas la bonne : ça ne correspond pas
        slots[slot] = t.letter; used.add(tileId); return true
    }

    /** Premier slot encore vide qui attend la lettre de cette tuile. */
    fun slotFor(tileId: Int): Int? {
        val t = tiles.firstOrNull { it.id == tileId } ?: return null
        // With a repeated letter, the leftmost empty matching slot wins.
        return (letters.indices).firstOrNull { slots[it] == null && letters[it] == t.letter }
    }
}
