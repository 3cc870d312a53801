/*
 * Spells whole numbers in French words and formats digit strings and decimals given in
 * thousandths. of splits a number into millions, thousands and units and spells each group with
 * below1000, which passes the last two digits to below100; the flag z lets a bare "cent" or
 * "vingt" take its plural s, and is false only for the thousands group.
 */
package fr.solnenor.ecole

/** Les nombres EN LETTRES, en français standard
 *  (70 = soixante-dix, 80 = quatre-vingts). */
object Words {
    private val units = listOf("zéro", "un", "deux", "trois", "quatre", "cinq", "six", "sept",
        "huit", "neuf", "dix", "onze", "douze", "treize", "quatorze", "quinze", "seize",
        "dix-sept", "dix-huit", "dix-neuf")
    private val tens = listOf("", "dix", "vingt", "trente", "quarante", "cinquante", "soixante")

    private fun below100(n: Int, z: Boolean): String = when {
        n < 20 -> units[n]
        n / 10 <= 6 -> if (n % 10 == 0) tens[n / 10]
            else if (n % 10 == 1) "${tens[n / 10]} et un"
            else "${tens[n / 10]}-${units[n % 10]}"
        // Seventies reuse the teens: 72 gives "soixante-" plus units[12], that is
        // "soixante-douze".
        n / 10 == 7 -> if (n % 10 == 1) "soixante et onze" else "soixante-${units[10 + n % 10]}"
        // 80 with z gives "quatre-vingts", and "quatre-vingt" in the thousands group, as in 80000
        // giving "quatre-vingt mille".
        n / 10 == 8 -> if (n % 10 == 0) { if (z) "quatre-vingts" else "quatre-vingt" }
            else "quatre-vingt-${units[n % 10]}"
        else -> "quatre-vingt-${units[10 + n % 10]}"
    }

    private fun below1000(n: Int, z: Boolean): String {
        if (n < 100) return below100(n, z)
        val c = n / 100; val rest = n % 100
        val cent = when {
            c == 1 -> "cent"
            // 200 with z gives "deux cents", but "deux cent mille" in the thousands group.
            rest == 0 && z -> "${units[c]} cents"
            else -> "${units[c]} cent"
        }
        return if (rest == 0) cent else "$cent ${below100(rest, z)}"
    }

    /** Un entier 0..999 999 999 en lettres. */
    fun of(n: Int): String {
        require(n in 0..999_999_999)
        if (n == 0) return "zéro"
        val millions = n / 1_000_000
        val milliers = (n / 1000) % 1000
        val unites = n % 1000
        val mots = mutableListOf<String>()
        if (millions > 0) mots += "${below1000(millions, true)} million" + if (millions > 1) "s" else ""
        // Exactly one thousand is "mille" alone, never "un mille".
        if (milliers > 0) mots += if (milliers == 1) "mille" else "${below1000(milliers, false)} mille"
        if (unites > 0) mots += below1000(unites, true)
        return mots.joinToString(" ")
    }

    /** Les chiffres groupés par milliers avec une espace insécable :
     *  « 997 630 » pour 997630. */
    fun digits(n: Int): String {
        // Reversing first makes the groups start from the right: 997630 becomes "036799", chunked
        // as "036" and "799", and is then reversed back.
        return n.toString().reversed().chunked(3).joinToString("\u00A0").reversed()
    }

    /** Un nombre en millièmes écrit en décimal : 9600 donne « 9,6 ».
     *  Les zéros de fin tombent, les milliers restent groupés et le signe
     *  moins est typographique. */
    fun dec(th: Int): String {
        val signe = if (th < 0) "\u2212" else ""
        val a = kotlin.math.abs(th)
        // 9600 gives 600, padded to "600" and trimmed to "6"; 50 gives "050", trimmed to "05".
        val centieme = (a % 1000).toString().padStart(3, '0').trimEnd('0')
        val entier = digits(a / 1000)
        return signe + if (centieme.isEmpty()) entier else "$entier,$centieme"
    }
}
