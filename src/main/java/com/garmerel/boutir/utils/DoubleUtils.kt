/*
 * Extension helpers that format doubles as trimmed or two-decimal strings and round them away from
 * zero to whole numbers.
 */
package com.garmerel.boutir.utils

import java.math.BigDecimal
import java.math.RoundingMode
import java.text.DecimalFormat
import java.text.NumberFormat
import java.util.Locale

/**
 * double to string
 * */
fun Double.subZeroAndDot(): String {
    // Optional digits drop trailing zeros and the dot: 12.50 gives "12.5", 3.0 gives "3".
    val formatter = DecimalFormat("###################.###########")
    return formatter.format(this)
}

/**
 * format price
 * */
val Double.formattedPrice: String
    get() {
        // Locale.US fixes the dot and comma grouping: 1234.5 gives "1,234.50".
        val nf = NumberFormat.getNumberInstance(Locale.US)
        nf.maximumFractionDigits = 2
        nf.minimumFractionDigits = 2
        return nf.format(this)
    }

/**
 * round away from zero to a whole-number double
 * */
val Double.bigDecimalNotDot: Double
    get() {
        // UP rounds away from zero: 2.1 gives 3.0, -2.1 gives -3.0.
        return BigDecimal(this).setScale(0, RoundingMode.UP).toDouble()
    }


/**
 * double to Int(0)
 * */
val Double.bigDecimalInt: Int
    get() {
        return BigDecimal(this).setScale(0, RoundingMode.UP).toInt()
    }
