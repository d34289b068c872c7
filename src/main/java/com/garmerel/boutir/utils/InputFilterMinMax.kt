package com.garmerel.boutir.utils

import android.text.InputFilter
import android.text.Spanned

/**
 * Accepts an edit only if the whole text after it is empty or a whole number from min to max,
 * e.g. with (1, 100) typing "5" then "0" gives "50", but a further "0" (500) or a leading "0" is
 * dropped. An emptied field is allowed, so callers still check for blank input.
 */
class InputFilterMinMax(min: Int, max: Int) : InputFilter {

    private val min = minOf(min, max)
    private val max = maxOf(min, max)

    override fun filter(
        source: CharSequence,
        start: Int,
        end: Int,
        dest: Spanned,
        dstart: Int,
        dend: Int
    ): CharSequence? {
        val result = StringBuilder(dest)
            .replace(dstart, dend, source.subSequence(start, end).toString())
            .toString()
        if (result.isEmpty()) {
            return null
        }
        val value = result.toIntOrNull()
        // null keeps the edit as typed; "" rejects it and leaves the text unchanged.
        return if (value != null && value in min..max) null else ""
    }
}
