/*
 * Builds three short chimes as 16-bit mono PCM WAV bytes, writes them to the app cache and loads
 * them into one SoundPool, so good, bad and win play them by index. init must run before any sound
 * can play, because play does nothing while pool is null. The on flag mutes sounds without
 * unloading them.
 */
package fr.solnenor.ecole

import android.content.Context
import android.media.AudioAttributes
import android.media.SoundPool
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.exp
import kotlin.math.min
import kotlin.math.sin

/** Petits sons synthétisés (des WAV générés à la volée, écrits dans le cache), joués par un pool :
 *  feu de joie, pouet rigolo, mini-fanfare. */
object Sfx {
    private var pool: SoundPool? = null
    /**
     * The slot order follows the list order in init, so indices 0, 1 and 2 are juste, faux and
     * bravo.
     */
    private val ids = IntArray(3)   // [juste, faux, bravo]
    var on = true

    fun init(ctx: Context, enabled: Boolean) {
        on = enabled
        // A later init call only updates on, so the pool is built once.
        if (pool != null) return
        // Any failure is swallowed here, which leaves pool null and every sound silent.
        runCatching {
            val p = SoundPool.Builder().setMaxStreams(2).setAudioAttributes(
                AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_GAME)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build()
            ).build()
            val dir = File(ctx.cacheDir, "sons").apply { mkdirs() }
            listOf(
                "juste" to wav(listOf(880.0 to 90, 1318.5 to 220), 0.30),
                "faux" to wav(listOf(233.1 to 130, 196.0 to 240), 0.22),     // pouet grave
                "bravo" to wav(listOf(523.3 to 110, 659.3 to 110, 784.0 to 110, 1046.5 to 380), 0.30),
            ).forEachIndexed { i, (name, data) ->
                val f = File(dir, "$name.wav")
                // Réécrit le fichier s'il manque ou n'a pas la taille attendue
                if (!f.exists() || f.length() != data.size.toLong()) f.writeBytes(data)
                ids[i] = p.load(f.absolutePath, 1)
            }
            // pool is set only after all three loads, so a failure midway leaves it null.
            pool = p
        }
    }

    private fun play(i: Int) { if (on) runCatching { pool?.play(ids[i], 1f, 1f, 1, 0, 1f) } }
    fun good() = play(0)
    fun bad() = play(1)
    fun win() = play(2)

    /** Synthèse additive : sinus + harmonique, avec attaque courte et décroissance exponentielle. */
    fun wav(notes: List<Pair<Double, Int>>, volume: Double, rate: Int = 22050): ByteArray {
        val pcm = ByteArrayOutputStream()
        notes.forEach { (freq, ms) ->
            val n = ms * rate / 1000
            for (i in 0 until n) {
                val t = i.toDouble() / rate
                // Linear ramp over the first 8 ms, which is 176 samples at 22050 Hz, times an
                // exponential decay that reaches e^-3.2 at the note's end; for example, a 90 ms
                // note has n = 1984 samples.
                val env = min(1.0, i / (rate * 0.008)) * exp(i * -3.2 / n)
                // Fundamental plus its octave at 0.28, divided by 1.28 so the peak stays within
                // ±1.
                val s = (sin(2 * Math.PI * freq * t) + sin(4 * Math.PI * freq * t) * 0.28) / 1.28
                val v = (s * env * volume * 32767).toInt().coerceIn(-32768, 32767)
                // Writes the sample as little-endian 16-bit, low byte first.
                pcm.write(v and 0xFF); pcm.write((v shr 8) and 0xFF)
            }
        }
        val data = pcm.toByteArray()
        val h = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN)
        // The 44-byte header gives a RIFF size of data plus 36, then a 16-byte fmt chunk: PCM
        // format 1, mono, the sample rate, a byte rate of rate*2, block align 2 and 16 bits.
        h.put("RIFF".toByteArray()).putInt(data.size + 36).put("WAVE".toByteArray())
            .put("fmt ".toByteArray()).putInt(16).putShort(1).putShort(1).putInt(rate)
            .putInt(rate * 2).putShort(2).putShort(16).put("data".toByteArray()).putInt(data.size)
        return h.array() + data
    }
}
