package com.garmerel.boutir.utils

import android.util.Patterns

object ValidationUtils {

    /**
     * A plain decimal, optionally signed: "12", "-3", "0.5", ".5" and "5." pass; "", "1e3",
     * "NaN", "Infinity" and "1,000" do not, although toDouble accepts some of them.
     */
    private val NUMBER_REGEX = "^[+-]?(\\d+\\.?\\d*|\\.\\d+)\$".toRegex()

    /**
     * Null, empty or malformed addresses are invalid; callers trim first.
     */
    fun isEmail(email: CharSequence?): Boolean {
        if (email.isNullOrEmpty()) return false
        return Patterns.EMAIL_ADDRESS.matcher(email).matches()
    }

    fun isNumber(number: CharSequence?): Boolean {
        if (number.isNullOrEmpty()) return false
        return NUMBER_REGEX.matches(number)
    }
}
