package com.garmerel.boutir.utils

import com.garmerel.boutir.app.App
import java.math.RoundingMode
import java.text.NumberFormat
import java.util.Currency
import java.util.Locale

/**
 * Formats an amount for display after a currency code, e.g. "HKD " + getFormattedPrice(1234.5)
 * shows "HKD 1,234.50". Grouping is "," and the decimal point "." whatever the app language.
 *
 * The number of decimals follows the store's currency (a CurrencyType code such as "HKD"): two
 * for most currencies, none for those without minor units such as KRW (1234.5 gives "1,235").
 * Without a store account, two are shown.
 */
fun getFormattedPrice(price: Double): String {
    val digits = priceFractionDigits(storeCurrency())
    val formatter = NumberFormat.getNumberInstance(Locale.US)
    formatter.minimumFractionDigits = digits
    formatter.maximumFractionDigits = digits
    formatter.roundingMode = RoundingMode.HALF_UP
    return formatter.format(price)
}

fun getFormattedPrice(price: Float): String = getFormattedPrice(price.toDouble())

fun getFormattedPrice(price: Int): String = getFormattedPrice(price.toDouble())

fun getFormattedPrice(price: Long): String = getFormattedPrice(price.toDouble())

/**
 * A string that is not a number, such as "" or "abc", is shown as zero. Grouping commas in it are
 * ignored, so "1,234.5" reads as 1234.5.
 */
fun getFormattedPrice(price: String): String =
    getFormattedPrice(price.replace(",", "").trim().toDoubleOrNull() ?: 0.0)

private fun storeCurrency(): String? =
    try {
        App.me.account?.currency
    } catch (e: UninitializedPropertyAccessException) {
        // No App yet, as in plain JVM code; the default of two decimals applies.
        null
    }

private fun priceFractionDigits(currency: String?): Int {
    if (currency.isNullOrBlank()) return 2
    return try {
        val digits = Currency.getInstance(currency.trim().uppercase(Locale.US)).defaultFractionDigits
        // Pseudo-currencies report -1.
        if (digits < 0) 2 else digits
    } catch (e: IllegalArgumentException) {
        2
    }
}
