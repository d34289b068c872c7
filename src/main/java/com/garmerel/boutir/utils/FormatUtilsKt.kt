/*
 * Extension properties and functions that turn numbers and dates into display text and day counts.
 * Prices use the US number format with exactly two decimals. Dates use the medium date style in
 * LanguageUtil's locale. The day-difference helpers divide a millisecond gap by one day, and then
 * either truncate, round up or keep the fraction.
 */
@file:JvmName("FormatUtilsKt")

package com.garmerel.boutir.utils

import android.text.format.DateUtils
import com.garmerel.boutir.R
import com.garmerel.boutir.app.App
import java.text.NumberFormat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

val String.formattedPrice: String
    get() = NumberFormat.getNumberInstance(Locale.US).run {
        maximumFractionDigits = 2
        minimumFractionDigits = 2
        // Text that cannot be parsed formats as 0.00, and 1234.5 gives 1,234.50.
        return@run format(this@formattedPrice.toDoubleOrNull() ?: 0.0)
    }

val Float.formattedPrice: String
    get() = NumberFormat.getNumberInstance(Locale.US).run {
        maximumFractionDigits = 2
        minimumFractionDigits = 2
        return@run format(this@formattedPrice.toDouble())
    }

val Int.formattedPrice: String
    get() = NumberFormat.getNumberInstance(Locale.US).run {
        maximumFractionDigits = 2
        minimumFractionDigits = 2
        return@run format(this@formattedPrice.toDouble())
    }

val Long.toDate: Date
    get() {
        return Date(this)
    }

fun Long.differentDays(endDate: Long): Int {
    val startTime = this

    // Integer division truncates toward zero, so a 36-hour gap gives 1. The result is negative
    // when endDate is later.
    return ((startTime - endDate) / (1000 * 60 * 60 * 24)).toInt()
}

fun Date.differentDays(endDate: Date): Int = this.time.differentDays(endDate.time)

val Date.formattedDateString: String
    get() {
        return SimpleDateFormat.getDateInstance(SimpleDateFormat.MEDIUM, LanguageUtil.locale).format(this)
    }

val Date.formattedDateStringDateOnly: String
    get() {
        return SimpleDateFormat.getDateInstance(SimpleDateFormat.MEDIUM, LanguageUtil.locale).format(this)
    }

val Date.formattedElapsedDays: String
    get() {
        val application = App.me
        val context = application.contextWithLocale
        val now = Date()
        val diffInMs = now.time - this.time
        val diffInDays = diffInMs / DateUtils.DAY_IN_MILLIS

        // Yesterday is detected by moving this date forward one day and checking whether it then
        // falls on today. Older dates show the number of whole elapsed 24-hour periods.
        val str = when {
            DateUtils.isToday(this.time) -> context.getString(R.string.TXT_APP_Today)
            DateUtils.isToday(this.time + DateUtils.DAY_IN_MILLIS) -> context.getString(R.string.TXT_APP_Yesterday)
            else -> "$diffInDays " + context.getString(R.string.TXT_APP_Days_Ago)
        }

        return str
    }


fun Long.differentDaysInclusive(endDate: Long): Int {
    val dayInMs: Double = (1000 * 60 * 60 * 24).toDouble()
    val startTime = this

    // Rounds the gap up and counts both ends: a 36-hour gap gives ceil(1.5) + 1 = 3, and a zero
    // gap gives 1.
    return Math.ceil((startTime - endDate) / dayInMs).toInt() + 1
}

infix fun Long.differentDay(endDate: Long): Double {
    val startTime = this

    // Keeps the fraction, so a 36-hour gap gives 1.5.
    return (startTime - endDate) / (1000 * 60 * 60 * 24).toDouble()
}
