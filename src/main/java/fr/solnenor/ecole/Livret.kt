package fr.solnenor.ecole

/** Le « compte sur livret » fictif : 5 % par semaine, plafonné. */
object Livret {
    const val CAP = 300
    const val RATE_PCT = 5       // % par semaine
    const val REAL_RATE = "1,7 %"
    const val REAL_SINCE = "1er août 2026"
    const val REAL_SOURCE = "service-public.fr"

    /**
     * Formats a cent count with a comma: 1234 gives "12,34", 5 gives "0,05".
     */
    fun cents(c: Int) = "${c / 100},${"%02d".format(c % 100)}"

    /**
     * Solde projeté des [weeks] prochaines semaines : la première semaine rapporte
     * sur [base], les suivantes sur le solde atteint ; les centimes sont reportés.
     */
    fun project(balance: Int, base: Int, cents: Int, weeks: Int): List<Int> {
        val out = ArrayList<Int>(weeks)
        var b = balance
        var cur = base
        var cts = cents
        repeat(weeks) {
            // Leftover cents carry over. A base of 150 at 5 % gives 750 cents, so 7 is added and
            // 50 is kept for next week.
            val total = cts + cur * RATE_PCT
            b += total / 100
            cts = total % 100
            out.add(b)
            cur = b
        }
        return out
    }
}
