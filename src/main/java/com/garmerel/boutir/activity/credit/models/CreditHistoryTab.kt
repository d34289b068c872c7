package com.garmerel.boutir.activity.credit.models

import com.garmerel.boutir.utils.dateZeroTime
import com.garmerel.boutir.utils.getToday
import com.garmerel.boutir.utils.onLess

/**
 * Each constant's index equals its ordinal, 0 through 3.
 */
enum class CreditHistoryTab(val index: Int) {
    all(0),
    oneDay(1),
    seven(2),
    twentyEight(3);

    // Start of the tab's period at midnight; the end is left open
    fun getDayToTimeInterval(): Pair<Long?, Long?> {
        return when (this) {
            // The all tab has no lower bound, so both ends are null.
            all -> Pair(null, null)
            oneDay -> Pair(getToday().dateZeroTime, null)
            seven -> Pair(getToday().onLess(-6).dateZeroTime, null)
            twentyEight -> Pair(getToday().onLess(-27).dateZeroTime, null)
        }
    }
}
