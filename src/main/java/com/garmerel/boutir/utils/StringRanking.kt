package com.garmerel.boutir.utils

/**
 * Makes rank strings that sort by plain string comparison, so an item can get a rank between two
 * others without renumbering the rest. Ranks are written with the characters from minChar to
 * maxChar (inclusive), read as digits of a fraction in base (maxChar - minChar + 1); a rank never
 * ends in minChar, since nothing could then be placed between it and its prefix.
 *
 * For example with StringRanking("!", "~"): initial() is "P", between("A", "C") is "B",
 * between("A", "B") is "AP", after("y") is "yP" (still below "z") and before("P") is "8".
 */
class StringRanking(minChar: String, maxChar: String) {

    private val min: Char = minChar.firstOrNull() ?: '0'
    private val max: Char = maxChar.firstOrNull()?.takeIf { it > min } ?: (min + 1)
    private val base = max - min + 1

    /**
     * The first rank of an empty list: the middle digit.
     */
    fun initial(): String = digit(base / 2).toString()

    /**
     * A rank just above rank: above it, and below every rank greater than it that does not start
     * with it, so an item moved up gets no higher than the item that was next above.
     */
    fun after(rank: String): String {
        if (rank.isEmpty()) return initial()
        return rank + digit(base / 2)
    }

    /**
     * A rank below rank, about halfway down to the lowest possible one. rank itself when nothing
     * sorts below it (it is empty or only minChar).
     */
    fun before(rank: String): String {
        val upper = normalize(rank)
        if (upper.isEmpty()) return rank
        val result = midpoint("", upper)
        return if (result < rank) result else rank
    }

    /**
     * A rank strictly between the two, in either order. For equal ranks, or when nothing fits
     * between them, the result is after(lower), which sorts above lower.
     */
    fun between(rank1: String, rank2: String): String {
        val lower = minOf(rank1, rank2)
        val upper = maxOf(rank1, rank2)
        if (lower == upper) return after(lower)

        val a = normalize(lower)
        val b = normalize(upper)
        if (a < b) {
            val result = midpoint(a, b)
            if (result > lower && result < upper) return result
        }
        return after(lower)
    }

    private fun digit(value: Int): Char = min + value

    private fun digitOf(c: Char): Int = (c.coerceIn(min, max) - min)

    /**
     * Characters outside the alphabet are clamped into it and trailing minChar digits dropped.
     */
    private fun normalize(rank: String): String =
        rank.map { it.coerceIn(min, max) }.joinToString("").trimEnd(min)

    /**
     * The shortest-ish string strictly between a and b, where a < b, neither ends in minChar,
     * and a null b stands for "above everything".
     */
    private fun midpoint(a: String, b: String?): String {
        if (b != null) {
            // Keep the common prefix; a missing digit of a counts as minChar.
            var n = 0
            while (n < b.length && digitOf(a.getOrElse(n) { min }) == digitOf(b[n])) {
                n++
            }
            if (n > 0) {
                return b.substring(0, n) + midpoint(if (n < a.length) a.substring(n) else "", b.substring(n))
            }
        }
        val digitA = if (a.isEmpty()) 0 else digitOf(a[0])
        val digitB = if (b == null) base else digitOf(b[0])
        if (digitB - digitA > 1) {
            return digit((digitA + digitB) / 2).toString()
        }
        // The first digits are consecutive.
        if (b != null && b.length > 1) {
            return b.substring(0, 1)
        }
        return digit(digitA).toString() + midpoint(if (a.isEmpty()) "" else a.substring(1), null)
    }
}
